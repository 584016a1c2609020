package torsalor.core.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

// Databases opened by id for pages; values are bound from a JSON array of arguments.
public class TorsalorCursor implements JavascriptInterface {

	protected Browser mBrowser;
	protected HashMap<String, SQLiteDatabase> dbs = new HashMap<String, SQLiteDatabase>();

	public TorsalorCursor(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "Cursor";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	public boolean openDB(String id, String dbPath) {
		closeDB(id);
		final SQLiteDatabase db = TorsalorDatabase.getDatabase(mBrowser, dbPath);
		if (db != null) dbs.put(id, db);
		return db != null;
	}

	public void closeDB(String id) {
		final SQLiteDatabase db = dbs.remove(id);
		if (db != null) db.close();
	}

	// Rows of a query as a JSON array of objects; args is a JSON array or empty.
	public String query(String id, String sql, String args) {
		final SQLiteDatabase db = get(id);
		if (db == null) return null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, toArgs(args));
			final JSONArray rows = new JSONArray();
			while (cursor.moveToNext()) {
				final JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), value(cursor, i));
				rows.put(row);
			}
			return rows.toString();
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public boolean execute(String id, String sql, String args) {
		final SQLiteDatabase db = get(id);
		if (db == null) return false;
		try {
			db.execSQL(sql, toArgs(args));
			return true;
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
			return false;
		}
	}

	private SQLiteDatabase get(String id) {
		final SQLiteDatabase db = dbs.get(id);
		if (db == null) mBrowser.exception(getInterfaceName(), "Database not open: " + id);
		return db;
	}

	private static String[] toArgs(String json) throws JSONException {
		if (json == null || json.trim().length() == 0) return new String[0];
		final JSONArray array = new JSONArray(json);
		final String[] rtn = new String[array.length()];
		for (int i = 0; i < rtn.length; i++) rtn[i] = array.isNull(i) ? null : array.get(i).toString();
		return rtn;
	}

	private static Object value(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			return JSONObject.NULL;
		case Cursor.FIELD_TYPE_INTEGER:
			return cursor.getLong(i);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(i);
		case Cursor.FIELD_TYPE_BLOB:
			return Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP);
		default:
			return cursor.getString(i);
		}
	}

}
