/*
 * Holds a user's profile fields and copies them to and from a SQL value list, SharedPreferences, a
 * Cursor row and a string map, each using the same sixteen fields. prepareDbString and set(Cursor,
 * int) use the same column order, sex first and last_login last, so a field added to one needs
 * adding to the other at the same place. It also derives age and star sign from the birthday text,
 * whole days since creation, and a relative last-login text.
 */
package torsalor.up.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.sql.Date;
import java.util.HashMap;

import torsalor.core.utilities.Utilities;
import torsalor.up.storage.Storage;
import torsalor.up.widget.Birthday;

public class Profile {
	
	public int sex = 0;
	
	public String birthday = "";
	public String country = "";
	public String city = "";
	public String slogan = "";
	public String photo = "";
	public String email = "";
	public String phone_number = "";
	public String im = "";
	
	public int grade = 1;
	public int score = 0;
	public int money = 0;
	public int property = 0;
	
	public String create_date = "";
	public int login_times = 0;
	public String last_login = "";
	
	// Doubles single quotes so a value cannot end its SQL string literal early.
	private static String quote(final String value) {
		return value == null ? "" : value.replace("'", "''");
	}
	
	/**
	 * Builds sixteen comma-separated values in the order set(Cursor, int) reads them: numbers
	 * bare, strings in single quotes, null strings as ''. For sex 1 and birthday 2000-01-01 the
	 * result starts 1,'2000-01-01',.
	 */
	public String prepareDbString() {
		final String rtn = sex + "," +
		"'" + quote(birthday) + "'," +
		"'" + quote(country) + "'," +
		"'" + quote(city) + "'," +
		"'" + quote(slogan) + "'," +
		"'" + quote(photo) + "'," +
		"'" + quote(email) + "'," +
		"'" + quote(phone_number) + "'," +
		"'" + quote(im) + "'," +
		grade + "," + score + "," + money + "," + property + "," +
		"'" + quote(create_date) + "'," +
		login_times + "," +
		"'" + quote(last_login) + "'";
		return rtn;
	}
	
	/**
	 * Writes under the same keys that set(SharedPreferences) reads; the caller still has to commit
	 * or apply the editor.
	 */
	public void preparePreference(final SharedPreferences.Editor editor) {
		editor.putInt("sex", sex);
		editor.putString("birthday", birthday);
		editor.putString("country", country);
		editor.putString("city", city);
		editor.putString("slogan", slogan);
		editor.putString("photo", photo);
		editor.putString("email", email);
		editor.putString("phone_number", phone_number);
		editor.putString("im", im);
		editor.putInt("grade", grade);
		editor.putInt("score", score);
		editor.putInt("money", money);
		editor.putInt("property", property);
		editor.putString("create_date", create_date);
		editor.putInt("login_times", login_times);
		editor.putString("last_login", last_login);
	}
	
	/**
	 * A missing string key leaves that field null rather than the empty string the field starts
	 * with; a missing grade becomes 1 and the other missing numbers 0.
	 */
	public void set(final SharedPreferences preference) {
		sex = preference.getInt("sex", 0);
		birthday = preference.getString("birthday", null);
		country = preference.getString("country", null);
		city = preference.getString("city", null);
		slogan = preference.getString("slogan", null);
		photo = preference.getString("photo", null);
		email = preference.getString("email", null);
		phone_number = preference.getString("phone_number", null);
		im = preference.getString("im", null);
		grade = preference.getInt("grade", 1);
		score = preference.getInt("score", 0);
		money = preference.getInt("money", 0);
		property = preference.getInt("property", 0);
		create_date = preference.getString("create_date", null);
		login_times = preference.getInt("login_times", 0);
		last_login = preference.getString("last_login", null);
	}
	
	/**
	 * firstPosition is the column index of sex; the next fifteen columns must follow
	 * prepareDbString's order.
	 */
	public void set(final Cursor cursor, final int firstPosition) {
		sex = cursor.getInt(firstPosition);
		birthday = cursor.getString(firstPosition + 1);
		country = cursor.getString(firstPosition + 2);
		city = cursor.getString(firstPosition + 3);
		slogan = cursor.getString(firstPosition + 4);
		photo = cursor.getString(firstPosition + 5);
		email = cursor.getString(firstPosition + 6);
		phone_number = cursor.getString(firstPosition + 7);
		im = cursor.getString(firstPosition + 8);
		grade = cursor.getInt(firstPosition + 9);
		score = cursor.getInt(firstPosition + 10);
		money = cursor.getInt(firstPosition + 11);
		property = cursor.getInt(firstPosition + 12);
		create_date = cursor.getString(firstPosition + 13);
		login_times = cursor.getInt(firstPosition + 14);
		last_login = cursor.getString(firstPosition + 15);
	}
	
	/**
	 * Numbers are parsed by Utilities.getInt with 1 for grade and 0 for the rest as fallback; a
	 * missing string key gives null from HashMap.get.
	 */
	public void set(final HashMap<String, String> map) {
		sex = Utilities.getInt(map.get("sex"), 0);
		birthday = map.get("birthday");
		country = map.get("country");
		city = map.get("city");
		slogan = map.get("slogan");
		photo = map.get("photo");
		email = map.get("email");
		phone_number = map.get("phone_number");
		im = map.get("im");
		grade = Utilities.getInt(map.get("grade"), 1);
		score = Utilities.getInt(map.get("score"), 0);
		money = Utilities.getInt(map.get("money"), 0);
		property = Utilities.getInt(map.get("property"), 0);
		create_date = map.get("create_date");
		login_times = Utilities.getInt(map.get("login_times"), 0);
		last_login = map.get("last_login");
	}
	
	public int getAge() {
		// Age and star sign both come from Birthday parsing the stored birthday text.
		Birthday date = new Birthday(birthday);
		return (date.getAge());
	}
	
	public String getStar() {
		Birthday date = new Birthday(birthday);
		return (date.getStar());
	}
	
	/**
	 * Returns whole days since account creation, never less than 1, or 0 when no creation date is
	 * known. Only the text before the first space is parsed, so "2010-05-01 12:00:00" is read as
	 * "2010-05-01". Any other date form makes Date.valueOf throw.
	 */
	public long getUpAge() {
		if ((create_date == null) || create_date.trim().equals("")) return 0;
		final Date date = Date.valueOf(create_date.split(" ")[0]);
		// getYear counts years from 1900, so a date in 1900 or earlier returns 1 without measuring
		// elapsed time.
		if (date.getYear() <= 0) return 1;
		// Milliseconds become whole days, rounded down: 172,800,000 ms / 1000 / 86,400 = 2.
		long age = (System.currentTimeMillis() - date.getTime()) / 1000 / (24 * 60 * 60);
		if (age < 1) age = 1;
		return age;
	}
	
	public String getLastTime(final Context context) {
		// Storage.string2Before turns the stored last-login text into the text shown to the user.
		return Storage.string2Before(context, last_login);
	}
}
