/*
 * Records visited pages in the user's history table, one row per url, holding the time of the last
 * visit and a visit count. save writes the row and hands the page snapshot to Storage. update
 * keeps the count by reading the old row, deleting it and inserting a fresh one. getAll returns
 * the most recent visits first, capped at a fixed number.
 */
package torsalor.up.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

import torsalor.up.user.User;

public class BrowserHistory extends DatabaseInterface {
	
	/**
	 * Largest number of rows getAll returns.
	 */
	public static final int NUMBERS_OF = 100;
	
	public static String TABLE = "history";
	/**
	 * This column order matches update's VALUES list and the cursor indexes 0 to 5 in query and
	 * getAll.
	 */
	public static String COLUMNS = "url TEXT,title TEXT,timestamp long,date TEXT,time TEXT,times int";
	
	public final User user;

	public String url = null;
	public String title = null;
	public long timestamp = -1;
	public String date = null;
	public String time = null;
	public int times = 0;
	
	public BrowserHistory(User _user) {
		user = _user;
	}
	
	/**
	 * Stores the visit and then the snapshot, and recycles the bitmap whatever update returned, so
	 * the caller must not use it afterwards.
	 */
	public void save(String _url, String _title, Bitmap bitmap) {
		url = _url;
		title = _title;
		update();
		Storage.saveSnapshot(user.mContext, url, bitmap, user.id);
		bitmap.recycle();
	}
	
	@Override
	public boolean add() {
		return update();
	}
	
	@Override
	public boolean update() {
		boolean rtn = false;
		if (url == null) return false;
		// Only http, https and torsalor URLs are recorded, matched case-insensitively. Any other URL
		// returns false without touching the table.
		if (!url.toLowerCase().startsWith("http://") &&
			!url.toLowerCase().startsWith("https://") &&
			!url.toLowerCase().startsWith("torsalor://")) return false;
		// A missing title is stored as an empty string.
		title = (title == null) ? "" : title;
		final long t = System.currentTimeMillis();
		// java.sql.Date and Time print the same instant as yyyy-mm-dd and hh:mm:ss, kept as text
		// next to the millisecond timestamp.
		final String d = new Date(t).toString();
		final String s = new Time(t).toString();
		try {
			int t0 = 1;
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + " WHERE url=? limit 1;";
			Cursor cur = db.rawQuery(sql, new String[] { url });
			// A first visit gets times 1. A url already stored with times 3 is deleted and
			// reinserted with times 4 and the new timestamp.
			if (cur.getCount() == 0) {
				t0 = 1;
			} else {
				cur.moveToFirst();
				t0 = cur.getInt(5) + 1;
				sql = "DELETE FROM " + TABLE + " WHERE url=?;";
				db.execSQL(sql, new Object[] { url });
			}
			sql = "INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?);";
			db.execSQL(sql, new Object[] { url, title, t, d, s, t0 });
			cur.close();
			db.close();
			rtn = true;
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
			rtn = false;
		}
		return rtn;
	}
	
	/**
	 * Deletes every row for this url; a null url is sent as the text null.
	 */
	@Override
	public void remove() {
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "DELETE FROM " + TABLE + " WHERE url=?;";
			db.execSQL(sql, new Object[] { String.valueOf(url) });
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Fills the fields from the stored row for url; with no row they are left unchanged.
	 */
	@Override
	public void query() {
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + " WHERE url=? limit 1;";
			Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(url) });
			if (cur.getCount() == 0) {
				cur.close();
				db.close();
				return;
			}
			cur.moveToFirst();
			url = cur.getString(0);
			title = cur.getString(1);
			timestamp = cur.getLong(2);
			date = cur.getString(3);
			time = cur.getString(4);
			times = cur.getInt(5);
			cur.close();
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".query", 1, e.getLocalizedMessage(), user.id);
		}	
	}
	
	@Override
	public void clear() {
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "DELETE FROM " + TABLE + ";";
			db.execSQL(sql);
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".clear", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Returns up to NUMBERS_OF rows, newest timestamp first. A failure logs and returns the rows
	 * read so far.
	 */
	@Override
	public ArrayList<DatabaseInterface> getAll() {
		final ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + " order by timestamp DESC limit " + NUMBERS_OF + ";";
			Cursor cur = db.rawQuery(sql, null);
			if (cur.getCount() > 0) {
				for (int i = 0; i < cur.getCount(); i++) {
					cur.moveToPosition(i);
					BrowserHistory history = new BrowserHistory(user);
					history.url = cur.getString(0);
					history.title = cur.getString(1);
					history.timestamp = cur.getLong(2);
					history.date = cur.getString(3);
					history.time = cur.getString(4);
					history.times = cur.getInt(5);
					rtn.add(history);
				}
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".getAll", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
}
