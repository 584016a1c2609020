/*
 * Stores a user's browser favourites as rows of the favorite table in that user's SQLite database.
 * Every write first deletes rows with the same url, so the url works as the key. The static
 * helpers turn a web app, an installed Android app or a local file into a dark-grey snapshot with
 * the icon centred on it. They save that image to a per-url path and then write the row through
 * update. The instance methods load, delete, clear and list rows, each opening the database from
 * the user and closing it before returning.
 */
package torsalor.up.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.core.utilities.Utilities;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileView;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.user.User;

public class BrowserFavorite extends DatabaseInterface {
	
	/**
	 * Snapshot canvas size in pixels: 240 by 160 units, each passed through UpActivity.scale.
	 */
	public static final int SNAPSHOT_WIDTH = (int) UpActivity.scale(240.0f);
	public static final int SNAPSHOT_HEIGHT = (int) UpActivity.scale(160.0f);
	
	/**
	 * Side of the square that every icon is stretched into when it is drawn on the snapshot.
	 */
	public static final int ICON_SIZE = (int) UpActivity.scale(144.0f);
	
	public static String TABLE = "favorite";
	/**
	 * This column order is what update's VALUES list and the cursor indexes 0 to 4 in query and
	 * getAll rely on.
	 */
	public static String COLUMNS = "position int,fgroup int,title TEXT,icon TEXT,url TEXT";
	
	public final User user;
	
	/**
	 * -1 is what the static add helper stores for both position and fgroup.
	 */
	public int position = -1;
	public int fgroup = -1;
	public String title = null;
	public String icon = null;
	public String url = null;
	
	/**
	 * Writes the icon bitmap to the path Storage gives for this user and url, then stores a row
	 * with position and fgroup -1. The bitmap is recycled only when saving succeeds. A null path
	 * returns without a log entry, and a failed save logs and writes no row.
	 */
	public static void add(User user, String title, String url, Bitmap icon) {
		final String iconPath = Storage.getFavoriteIconPath(user.mContext, user.id, url);
		if (iconPath != null) {
			if (ImageViewer.saveBitmap(icon, iconPath)) {
				icon.recycle();
				BrowserFavorite favorite = new BrowserFavorite(user, -1, -1, title, url, iconPath);
				favorite.update();
			} else {
				Storage.log("UpFavorite.add", 1, "Save bitmap failed.", user.id);
			}
		}
	}
	
	public BrowserFavorite(User user, int position, int fgroup, String title, String url, String icon) {
		this.user = user;
		this.position = position;
		this.fgroup = fgroup;
		this.title = title;
		this.icon = icon;
		if (url.endsWith("#nodelete")) {
			this.url = url.substring(0, url.length() - 9);
		} else {
			this.url = url;
		}
	}
	
	/**
	 * Empty record for query or getAll to fill in.
	 */
	public BrowserFavorite(User _user) {
		user = _user;
	}
	
	@Override
	public boolean add() {
		return update();
	}
	
	@Override
	public boolean update() {
		boolean rtn = false;
		if (url == null) return false;
		title = (title == null) ? Uri.parse(url).getHost() : title;
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "DELETE FROM " + TABLE + " WHERE url=?;";
			db.execSQL(sql, new Object[] { url });
			sql = "INSERT INTO " + TABLE + " VALUES (?,?,?,?,?);";
			// String.valueOf stores a null icon as the text null rather than as SQL NULL.
			db.execSQL(sql, new Object[] { position, fgroup, String.valueOf(title), String.valueOf(icon), url });
			db.close();
			rtn = true;
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
			rtn = false;
		}
		return rtn;
	}
	
	@Override
	public void remove() {
		final String url0 = (url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
		final String url1 = Uri.decode(url0);
		try {
			SQLiteDatabase db = user.getDatabase();
			// Each delete has its own catch, so a failure on one spelling still lets the others
			// run.
			try {
				String sql = "DELETE FROM " + TABLE + " WHERE url=?;";
				db.execSQL(sql, new Object[] { url });
			} catch (Exception e) { }
			try {
				String sql = "DELETE FROM " + TABLE + " WHERE url=?;";
				db.execSQL(sql, new Object[] { url0 });
			} catch (Exception e) { }
			try {
				String sql = "DELETE FROM " + TABLE + " WHERE url=?;";
				db.execSQL(sql, new Object[] { url1 });
			} catch (Exception e) { }
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Loads the first row whose url matches. With no match the fields keep their values, which is
	 * how getTitle returns null.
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
			position = cur.getInt(0);
			fgroup = cur.getInt(1);
			title = cur.getString(2);
			icon = cur.getString(3);
			url = cur.getString(4);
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
	 * Every row in the order SQLite returns them, each as a new BrowserFavorite sharing this user.
	 * A failure logs and returns the rows read so far.
	 */
	@Override
	public ArrayList<DatabaseInterface> getAll() {
		final ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			SQLiteDatabase db = user.getDatabase();
			String sql = "SELECT * from " + TABLE + ";";
			Cursor cur = db.rawQuery(sql, null);
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				BrowserFavorite favorite = new BrowserFavorite(user);
				favorite.position = cur.getInt(0);
				favorite.fgroup = cur.getInt(1);
				favorite.title = cur.getString(2);
				favorite.icon = cur.getString(3);
				favorite.url = cur.getString(4);
				rtn.add(favorite);
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Storage.log(this.getClass().getName() + ".getAll", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
	/**
	 * The stored title of the favourite with this url, or null when there is none.
	 */
	public static String getTitle(Context context, String url) {
		final BrowserFavorite favorite = new BrowserFavorite(new User(context));
		favorite.url = url;
		favorite.query();
		return favorite.title;
	}
	
	public static void addAppToFavorite(UpLayout upLayout, App app) {
		addAppToFavorite(upLayout.getBrowser(), upLayout.user, app.name, app.url, app.icon);
	}
	
	/**
	 * Turns an app icon into a snapshot and adds it. An http or https icon is first downloaded
	 * synchronously, and a non-empty result string is shown as an error with nothing added. Any
	 * other value goes straight to TorsalorDrawable as the icon path.
	 */
	public static void addAppToFavorite(Browser browser, User user, String appName, String appUrl, String appIcon) {
		String iconPath = appIcon;
		if (appIcon.toLowerCase().startsWith("http://") ||
				appIcon.toLowerCase().startsWith("https://")) {
			final DownloadFile iconFile = new DownloadFile();
			iconFile.url = appIcon;
			iconFile.path = Storage.getAppIconPath(user.id) + "/" +
					Utilities.md5(appIcon, true) + appIcon.substring(appIcon.lastIndexOf(".") > appIcon.lastIndexOf("/") ? appIcon.lastIndexOf(".") : appIcon.length());
			final String result = TorsalorDownload.syncDownload(browser, iconFile, false, true);
			if (!result.equals("")) {
				browser.application.error(result);
				return;
			}
			iconPath = iconFile.path;
		}
		
		final Bitmap snapshot = Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(snapshot);
		final Drawable drawable = TorsalorDrawable.getDrawable(browser.getContext(), null, iconPath, null);
		final Bitmap oSnapshot = ((BitmapDrawable) drawable).getBitmap();
		canvas.drawColor(android.graphics.Color.DKGRAY);
		final Rect dst = new Rect();
		// Centres the icon square. With a scale of 1, top is (160-144)/2 = 8 and left is
		// (240-144)/2 = 48, so the icon spans 48..192 by 8..152. The source rect is the whole
		// icon, so a non-square icon is stretched to the square.
		dst.top = (snapshot.getHeight() - ICON_SIZE) / 2;
		dst.bottom = dst.top + ICON_SIZE;
		dst.left = (snapshot.getWidth() - ICON_SIZE) / 2;
		dst.right = dst.left + ICON_SIZE;
		canvas.drawBitmap(oSnapshot, new Rect(0, 0, oSnapshot.getWidth(), oSnapshot.getHeight()), dst, null);
		
		// On a successful save add has already recycled the snapshot; the call below frees it when
		// no save happened.
		add(user, appName, appUrl, snapshot);
		snapshot.recycle();
	}
	
	/**
	 * Builds a favourite for an installed app: its label is the title, App.NATIVE_SCHEME plus the
	 * package name is the url, and its launcher icon is centred on the snapshot. A null appInfo is
	 * ignored. Any exception is reported through the browser's application.error.
	 */
	public static void addNativeAppToFavorite(UpLayout upLayout, ApplicationInfo appInfo) {
		if (appInfo == null) return;
		try {
			final PackageManager pm = upLayout.getContext().getPackageManager();
			final String appName = appInfo.loadLabel(pm).toString();
			final String appUrl = App.NATIVE_SCHEME + appInfo.packageName;
			final Bitmap appIcon = ((BitmapDrawable) appInfo.loadIcon(pm)).getBitmap();
			
			final Bitmap snapshot = Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(snapshot);
			canvas.drawColor(android.graphics.Color.DKGRAY);
			final Rect dst = new Rect();
			dst.top = (snapshot.getHeight() - ICON_SIZE) / 2;
			dst.bottom = dst.top + ICON_SIZE;
			dst.left = (snapshot.getWidth() - ICON_SIZE) / 2;
			dst.right = dst.left + ICON_SIZE;
			canvas.drawBitmap(appIcon, new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight()), dst, null);
			
			add(upLayout.user, appName, appUrl, snapshot);
			snapshot.recycle();
		} catch (Exception e) {
			upLayout.getBrowser().application.error(e.getLocalizedMessage());
		}
	}
	
	public static void addFileToFavorite(UpLayout upLayout, File file) {
		if (file == null || !file.exists() || !file.canRead()) return;
		try {
			final String appName = file.getName();
			final String appUrl = "file://" + file.getAbsolutePath();
			final Bitmap appIcon = ((BitmapDrawable) FileView.getFileIcon(
					upLayout.getContext(), file, upLayout.getBrowser().mediaStore)).getBitmap();
			
			final Bitmap snapshot = Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(snapshot);
			canvas.drawColor(android.graphics.Color.DKGRAY);
			final Rect dst = new Rect();
			dst.top = (snapshot.getHeight() - ICON_SIZE) / 2;
			dst.bottom = dst.top + ICON_SIZE;
			dst.left = (snapshot.getWidth() - ICON_SIZE) / 2;
			dst.right = dst.left + ICON_SIZE;
			canvas.drawBitmap(appIcon, new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight()), dst, null);
			
			add(upLayout.user, appName, appUrl, snapshot);
			snapshot.recycle();
		} catch (Exception e) {
			upLayout.getBrowser().application.error(e.getLocalizedMessage());
		}	
	}
	
}
