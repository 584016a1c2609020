/*
 * Holds databases that page code opens under string ids, one per id, opening them through
 * TorsalorDatabase.getDatabase.
 */
package torsalor.core.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

// Databases that pages open by id.
public class TorsalorCursor extends JavascriptObject {

	protected HashMap<String, SQLiteDatabase> dbs = new HashMap<String, SQLiteDatabase>();

	public TorsalorCursor(Browser browser) {
		super(browser, "Cursor");
	}

	public boolean openDB(String id, String dbPath) {
		// Closes any database already held under id first, so reopening an id never leaves the old
		// handle open; on failure the id ends up with no entry.
		closeDB(id);
		final SQLiteDatabase db = TorsalorDatabase.getDatabase(mBrowser, dbPath);
		if (db != null) dbs.put(id, db);
		return db != null;
	}

	public void closeDB(String id) {
		final SQLiteDatabase db = dbs.remove(id);
		if (db != null) db.close();
	}
}
