/*
 * A database interface that applies the same path rule before opening a database or running an
 * HTML query. A refused path raises a browser exception and returns null.
 */
package torsalor.up.javascriptinterface;

import android.database.sqlite.SQLiteDatabase;

import torsalor.core.browser.Browser;
import torsalor.core.storage.TorsalorDatabase;
import torsalor.up.storage.Storage;

public class UpDatabase extends TorsalorDatabase {

	public UpDatabase(Browser browser) {
		super(browser);
	}

	@Override
	public SQLiteDatabase getDatabase(String dbPath) {
		if (Storage.isPrivatePath(mBrowser.getContext(), dbPath)
			|| (dbPath == null)
			|| dbPath.trim().equals("")
			|| dbPath.startsWith(mBrowser.application.resources.prefix)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return null;
		} else {
			return getDatabase(mBrowser, dbPath);
		}
	}

	@Override
	public String queryForHTML(String sql) {
		// The form without a path always returns null, so pages must pass a database path to
		// query.
		return null;
	}

	@Override
	public String queryForHTML(String sql, String dbPath) {
		if (Storage.isPrivatePath(mBrowser.getContext(), dbPath)
			|| (dbPath == null)
			|| dbPath.trim().equals("")
			|| dbPath.startsWith(mBrowser.application.resources.prefix)) {
			mBrowser.exception(getInterfaceName(), "Invalid path.");
			return null;
		} else {
			return queryForHTML(mBrowser, sql, dbPath);
		}
	}

	/**
	 * Overridden as a no-op, so no databases are cleared.
	 */
	@Override
	public void clearAllPrivateDatabases() {}

}
