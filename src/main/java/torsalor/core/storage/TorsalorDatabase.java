/*
 * Opens SQLite files named by a path or URL and renders query results as a black HTML page with
 * one table, whose header row holds the column names. Instance methods bind the static ones to
 * this browser; the one-argument queryForHTML uses private.db in the app's private_databases
 * directory, which clearAllPrivateDatabases empties. queryForHTML opens the database, runs the
 * query, escapes each name and value, and closes cursor and database in a finally block.
 */
package torsalor.core.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

// SQLite files for pages, with query results rendered as an HTML table.
public class TorsalorDatabase extends JavascriptObject {

	/**
	 * Begins with a space and ends with ">", so appending it after "<th" or "<td" completes the
	 * opening tag.
	 */
	private static final String CELL = " style='border:1px solid #333333;padding:4px;word-break:break-all;vertical-align:top;'>";

	public TorsalorDatabase(Browser browser) {
		super(browser, "Database");
	}

	public SQLiteDatabase getDatabase(String dbPath) {
		return getDatabase(mBrowser, dbPath);
	}

	// Runs sql on the pages' private database.
	public String queryForHTML(String sql) {
		return queryForHTML(mBrowser, sql, new File(getPrivateDir(), "private.db").getAbsolutePath());
	}

	public String queryForHTML(String sql, String dbPath) {
		return queryForHTML(mBrowser, sql, dbPath);
	}

	public void clearAllPrivateDatabases() {
		final File[] files = getPrivateDir().listFiles();
		if (files != null) for (File file : files) TorsalorFile.delete(file);
	}

	private File getPrivateDir() {
		return mBrowser.getContext().getDir("private_databases", Context.MODE_PRIVATE);
	}

	// Opens the database file at a path or url like database:///sdcard/a.db, creating a missing one; null on failure.
	public static SQLiteDatabase getDatabase(Browser browser, String dbPath) {
		if (dbPath == null || dbPath.trim().length() == 0) return null;
		final File file = new File(dbPath.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", ""));
		try {
			// An existing file opens as it is: no android_metadata table is added, and a damaged file is not wiped.
			if (file.exists()) return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
				@Override
				public void onCorruption(SQLiteDatabase db) {}
			});
			// A missing file is created here.
			return SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (Exception e) {
			// Open errors are reported to the browser under prefix + "Database" and turn into
			// null.
			browser.exception(browser.application.resources.prefix + "Database", e);
			return null;
		}
	}

	// Runs sql on the database and returns the result as an HTML page.
	public static String queryForHTML(Browser browser, String sql, String dbPath) {
		final StringBuilder sb = new StringBuilder("<HTML><HEAD><TITLE>").append(html(sql)).append("</TITLE></HEAD>");
		sb.append("<BODY style='margin:0px;background-color:black;color:white;'>");
		final SQLiteDatabase db = getDatabase(browser, dbPath);
		// The failure page still carries the escaped sql as its title.
		if (db == null) return sb.append("Can not open database: ").append(html(dbPath)).append("</BODY></HTML>").toString();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			sb.append("<table style='font-size:14px;color:white;border-collapse:collapse;'><tr>");
			for (String name : cursor.getColumnNames()) sb.append("<th").append(CELL).append(html(name)).append("</th>");
			sb.append("</tr>");
			while (cursor.moveToNext()) {
				sb.append("<tr>");
				for (int i = 0; i < cursor.getColumnCount(); i++) sb.append("<td").append(CELL).append(cell(cursor, i)).append("</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");
		} catch (Exception e) {
			// On an error the message is appended after whatever part of the table was already
			// built.
			sb.append(html(e.getLocalizedMessage()));
		} finally {
			if (cursor != null) cursor.close();
			db.close();
		}
		return sb.append("</BODY></HTML>").toString();
	}

	private static String cell(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			// NULL and BLOB values show as italic placeholders, e.g. a 16-byte blob shows "BLOB
			// (16 bytes)"; other types go through getString, which gives numbers as text.
			return "<i>NULL</i>";
		case Cursor.FIELD_TYPE_BLOB:
			return "<i>BLOB (" + cursor.getBlob(i).length + " bytes)</i>";
		default:
			return html(cursor.getString(i));
		}
	}

	private static String html(String s) {
		if (s == null) return "";
		// & is replaced first so the entities added after it aren't escaped again; a<b becomes
		// a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
