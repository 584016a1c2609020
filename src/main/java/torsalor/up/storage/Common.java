/*
 * Keeps small named records in the general table: each row is a text key with twelve text slots a
 * to l. Callers decide what the slots hold. update replaces the row for the key, query loads it,
 * and getAll rebuilds one Common per stored row.
 */
package torsalor.up.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import torsalor.up.user.User;

public class Common extends DatabaseInterface {
	
	public static String TABLE = "general";
	/**
	 * key is the primary key, so there is one row per key. The column order matches the VALUES
	 * list and the cursor indexes 1 to 12.
	 */
	public static String COLUMNS = "key TEXT PRIMARY KEY,a TEXT,b TEXT,c TEXT,d TEXT,e TEXT,f TEXT,g TEXT,h TEXT,i TEXT,j TEXT,k TEXT,l TEXT";
	
	public final User user;
	public final String key;
	/**
	 * Slots start as empty strings, and a query that finds no row leaves them that way.
	 */
	public String a = "";
	public String b = "";
	public String c = "";
	public String d = "";
	public String e = "";
	public String f = "";
	public String g = "";
	public String h = "";
	public String i = "";
	public String j = "";
	public String k = "";
	public String l = "";
	
	public Common(User _user, String _key) {
		user = _user;
		key = _key;
	}
	
	@Override
	public boolean add() {
		return update();
	}
	
	@Override
	public boolean update() {
		// Starts true; only the catch turns it false.
		boolean rtn = true;
		try {
			SQLiteDatabase db = user.getDatabase();
			// The delete comes before the insert, so a second write of the same key replaces the
			// row instead of clashing with the primary key.
			String sql = "DELETE FROM " + TABLE + " WHERE key=?;";
			db.execSQL(sql, new Object[] { String.valueOf(key) });
			sql = "INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
			// String.valueOf writes a null key or slot as the text null.
			db.execSQL(sql, new Object[] { String.valueOf(key),
					String.valueOf(a),
					String.valueOf(b),
					String.valueOf(c),
					String.valueOf(d),
					String.valueOf(this.e),
					String.valueOf(f),
					String.valueOf(g),
					String.valueOf(h),
					String.valueOf(i),
					String.valueOf(j),
					String.valueOf(k),
					String.valueOf(l) });
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
			rtn = false;
		}
		return rtn;
	}
	
	@Override
	public void remove() {
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "DELETE FROM " + TABLE + " WHERE key=?;";
			db.execSQL(sql, new Object[] { String.valueOf(key) });
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	@Override
	public void query() {
		// A null key returns at once, leaving the slots as they are.
		if (key == null) return;
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + " WHERE key=? limit 1;";
			Cursor cur = db.rawQuery(sql, new String[] { key });
			if (cur.getCount() == 0) { cur.close(); db.close(); return; }
			cur.moveToFirst();
			a = cur.getString(1);
			b = cur.getString(2);
			c = cur.getString(3);
			d = cur.getString(4);
			// this.e names the field; the catch clause below declares its own e.
			this.e = cur.getString(5);
			f = cur.getString(6);
			g = cur.getString(7);
			h = cur.getString(8);
			i = cur.getString(9);
			j = cur.getString(10);
			k = cur.getString(11);
			l = cur.getString(12);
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
	 * Every row as a new Common carrying its stored key. A failure logs and returns the rows read
	 * so far.
	 */
	@Override
	public ArrayList<DatabaseInterface> getAll() {
		final ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + ";";
			Cursor cur = db.rawQuery(sql, null);
			for (int index = 0; index < cur.getCount(); index++) {
				cur.moveToPosition(index);
				Common general = new Common(user, cur.getString(0));
				general.a = cur.getString(1);
				general.b = cur.getString(2);
				general.c = cur.getString(3);
				general.d = cur.getString(4);
				general.e = cur.getString(5);
				general.f = cur.getString(6);
				general.g = cur.getString(7);
				general.h = cur.getString(8);
				general.i = cur.getString(9);
				general.j = cur.getString(10);
				general.k = cur.getString(11);
				general.l = cur.getString(12);
				rtn.add(general);
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".getAll", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
}
