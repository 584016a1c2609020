package torsalor.up.user;

/**
 * Score added to the local profile the first time each field is filled in.
 */
public class Bonus {
	
	public static final int SCORE_PHOTO = 10;
	public static final int SCORE_SLOGAN = 10;
	public static final int SCORE_PHONENUMBER = 10;
	
}
