/*
 * Four mutable static int amounts, each starting at 10 and assignable from anywhere.
 */
package torsalor.up.user;

public class Money {
	
	public static int MONEY_PHOTO = 10;
	public static int MONEY_SLOGAN = 10;
	public static int MONEY_BIRTHDAY = 10;
	public static int MONEY_PHONENUMBER = 10;
	
}
