/*
 * A cursor interface that refuses database paths that are null, blank, inside the app's private
 * storage, or start with the application's resource prefix, reporting them to the browser as an
 * exception.
 */
package torsalor.up.javascriptinterface;

import android.database.sqlite.SQLiteDatabase;

import torsalor.core.browser.Browser;
import torsalor.core.storage.TorsalorCursor;
import torsalor.core.storage.TorsalorDatabase;
import torsalor.up.storage.Storage;

public class UpCursor extends TorsalorCursor {

	public UpCursor(Browser browser) {
		super(browser);
	}

	@Override
	public boolean openDB(String id, String dbPath) {
		boolean result = false;
		if (Storage.isPrivatePath(mBrowser.getContext(), dbPath) || (dbPath == null) || dbPath.trim().equals("") || dbPath.startsWith(mBrowser.application.resources.prefix)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
		} else {
			// Reusing an id closes the database already open under it, so each id keeps at most
			// one open handle.
			if (dbs.containsKey(id)) {
				closeDB(id);
			}
			// A failed open or a null database leaves the result false and the id unmapped.
			try {
				final SQLiteDatabase db = TorsalorDatabase.getDatabase(mBrowser, dbPath);
				if (db != null) {
					dbs.put(id, db);
					result = true;
				}
			} catch (Exception e) {}
		}
		return result;
	}

}
