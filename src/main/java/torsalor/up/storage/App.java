package torsalor.up.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivityArguments;
import torsalor.up.apps.AppMenuItem;
import torsalor.up.apps.AppPosition;
import torsalor.up.apps.PermissionDialog;
import torsalor.up.user.User;

public class App extends DatabaseInterface {
	
    public static String NATIVE_SCHEME = "package://";
    
	public static String TABLE = "app";
	/**
	 * The column order here must match the positional INSERT VALUES lists in update and the cursor
	 * indices 0 to 9 in query and getAll; reordering one means changing all three.
	 */
	public static String COLUMNS = "_id int PRIMARY KEY,frame int,row int,column int,name TEXT,url TEXT,icon TEXT,add_date long,run_times int,last_run long";
	
	public final User user;
	public App(User user) { this.user = user; }
	
	/**
	 * -1 marks an app not yet stored: update inserts it and assigns a new id, and remove does
	 * nothing.
	 */
	public int _id = -1;
	public int frame = 0;
	public int row = 0;
	public int column = 0;
	public String name = null;
	public String url = null;
	public String icon = null;
	/**
	 * -1 means unset; the static add methods set add_date to System.currentTimeMillis() before
	 * inserting.
	 */
	public long add_date = -1;
	public int run_times = 0;
	public long last_run = -1;
	
	@Override
	public boolean add() { return update(); }
	
	@Override
	public boolean update() {
		boolean rtn = false;
		// name, url and icon must all be non-null; otherwise nothing is written, the failure is
		// logged and false is returned.
		if ((name != null) && (url != null) && (icon != null)) {
			rtn = true;
			SQLiteDatabase db = user.getDatabase();
			if (_id == -1) {
				try {
					// The new id is one past the largest stored id, for example 8 when the highest
					// existing _id is 7.
					Cursor cursor = db.rawQuery("SELECT max(_id) from " + TABLE + ";", null);
					cursor.moveToFirst();
					_id = cursor.getInt(0) + 1;
					// The text fields are bound as parameters, while the numeric fields are
					// concatenated into the SQL.
					db.execSQL("INSERT INTO " + TABLE + " VALUES (" + _id + "," + frame + "," + row + "," + column + ",?,?,?," + add_date + "," + run_times + "," + last_run +");", new Object[] { name, url, icon });				
					cursor.close();
				} catch (Exception e) {
					rtn = false;
					Storage.log("App.update", 1, "Insert:" + e.getLocalizedMessage(), user.id);
				}
			} else {
				try {
					// Saving an existing app deletes its row and inserts a fresh one with the same
					// _id, so every column is replaced by the current field values.
					db.execSQL("DELETE FROM " + TABLE + " WHERE _id=" + _id + ";");
					db.execSQL("INSERT INTO " + TABLE + " VALUES (" + _id + "," + frame + "," + row + "," + column + ",?,?,?," + add_date + "," + run_times + "," + last_run +");", new Object[] { name, url, icon });				
				} catch (Exception e) {
					rtn = false;
					Storage.log("App.update", 1, "Update:" + e.getLocalizedMessage(), user.id);
				}
			}		
			// The database is closed after either branch; rtn stays true unless one of the
			// statements threw.
			db.close();
		} else {
			Storage.log("App.update", 1, "Can't save the app: null.", user.id);
		}
		return rtn;
	}
	
	@Override
	public void remove() {
		if (_id >= 0) {
			try {
				SQLiteDatabase db = user.getDatabase();
				db.execSQL("DELETE FROM " + TABLE + " WHERE _id=" + _id + ";");
				db.close();
			} catch (Exception e) {
				Storage.log(this.getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
			}
		}
	}
	
	@Override
	public void query() {
		try {
			SQLiteDatabase db = user.getDatabase();
			// Fields are overwritten only when a row with this _id exists; otherwise the object
			// keeps its current values.
			Cursor cursor = db.rawQuery("SELECT * from " + TABLE + " WHERE _id=" + _id + " limit 1;", null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				_id = cursor.getInt(0);
				frame = cursor.getInt(1);
				row = cursor.getInt(2);
				column = cursor.getInt(3);
				name = cursor.getString(4);
				url = cursor.getString(5);
				icon = cursor.getString(6);
				add_date = cursor.getLong(7);
				run_times = cursor.getInt(8);
				last_run = cursor.getLong(9);
			}
			cursor.close();
			db.close();
		} catch (Exception e) { Storage.log(this.getClass().getName() + ".query", 1, e.getLocalizedMessage(), user.id);}
	}
	
	@Override
	public void clear() {
		try {
			SQLiteDatabase db = user.getDatabase();
			// Deletes every stored app in this user's table, not just this object's row.
			db.execSQL("DELETE FROM " + TABLE + ";");
			db.close();
		} catch (Exception e) { Storage.log(this.getClass().getName() + ".clear", 1, e.getLocalizedMessage(), user.id);}
	}
	
	@Override
	public ArrayList<DatabaseInterface> getAll() {
		ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			SQLiteDatabase db = user.getDatabase();
			// Rows with a negative frame are left out here, and therefore also from getArray.
			Cursor cursor = db.rawQuery("SELECT * from " + TABLE + " WHERE frame>=0;", null);
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				App app = new App(user);
				app._id = cursor.getInt(0);
				app.frame = cursor.getInt(1);
				app.row = cursor.getInt(2);
				app.column = cursor.getInt(3);
				app.name = cursor.getString(4);
				app.url = cursor.getString(5);
				app.icon = cursor.getString(6);
				app.add_date = cursor.getLong(7);
				app.run_times = cursor.getInt(8);
				app.last_run = cursor.getLong(9);
				rtn.add(app);
			}
			cursor.close();
			db.close();
		} catch (Exception err) {
			Storage.log("App.getAll", 1, err.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
	public App[] getArray() {
		ArrayList<DatabaseInterface> rtn = getAll();
		App[] rtnArray = new App[rtn.size()];
		for (int i = 0; i < rtn.size(); i++) rtnArray[i] = (App)rtn.get(i);
		// Sorting compares frame only. Arrays.sort on objects is stable, so apps in the same frame
		// keep the order the query returned.
		Arrays.sort(rtnArray,new ComparatorForApp());
		return rtnArray;
	}
	
	public static class ComparatorForApp implements Comparator<App> {
		public int compare(App app1, App app2) {
			// Reduces the frame difference to -1, 0 or 1; frames 2 and 5 give -3 and so -1.
			long difference = app1.frame - app2.frame;
			return difference > 0 ? 1 : (difference == 0 ? 0 : -1);
		}
		@Override
		public boolean equals(Object object) { return true; }
	}
	
	public static App getApp(User user, int frame, int row, int column, String name, String icon, String url) {
		// Out-of-grid values are clamped to 0 for a 3-row by 4-column grid, so row 5 becomes 0;
		// frame is passed through unchecked.
		if (row < 0 || row >= 3) row = 0;
		if (column < 0 || column >= 4) column = 0;
		App app = new App(user);
		app.frame = frame;
		app.row = row;
		app.column = column;
		app.name = name;
		app.url = url;
		app.icon = icon;
		return app;
	}
	
	public static void add(final UpLayout layout, final int frame, int row, int column, final String name, final String icon, final String url) {
		try {
			Browser mBrowser = layout.getBrowser();
			final Context mContext = layout.getContext();
			// Unlike getApp, this path rejects a position outside the 3 by 4 grid with an error
			// instead of clamping it.
			if (row < 0 || row >= 3 || column < 0 || column >= 4) {
				layout.getBrowser().application.error("Illegal position.");
				return;
			}
			
			//Download icon
			String newIcon = icon;
			if (newIcon.toLowerCase().startsWith("http://") || newIcon.toLowerCase().startsWith("https://")) {
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.url = newIcon;
				// The local name is the url's md5 plus an extension. The extension is taken from
				// the last dot only when that dot follows the last slash: ".../icon.png" keeps
				// ".png", while ".../v1.2/icon" gets none.
				downloadFile.path = Storage.getAppIconPath(layout.user.id) + "/" + Utilities.md5(newIcon,true) + newIcon.substring(newIcon.lastIndexOf(".") > newIcon.lastIndexOf("/") ? newIcon.lastIndexOf(".") : newIcon.length());
				String rtn = TorsalorDownload.syncDownload(mBrowser,downloadFile,false,true);
				// A non-empty result from syncDownload is shown as the error and stops the add;
				// otherwise the local path replaces the remote url.
				if (!rtn.equals("")) { layout.getBrowser().application.error(rtn); return; }
				newIcon = downloadFile.path;
			}
			
			//Get position
			App[] apps = layout.menu.getApps();
			AppPosition position = new AppPosition(frame,row,column);
			// When AppPosition.find reports the requested slot against the current apps, the
			// position is replaced by AppPosition.find(apps); a null result aborts.
			if (AppPosition.find(apps,position) != null) position = AppPosition.find(apps);
			if (position == null) { layout.getBrowser().application.error("Null position!"); return; }
			final int newFrame = position.frame;
			final int newRow = position.row;
			final int newColumn = position.column;
			
			//Add to database
			final String appIcon = newIcon;
			// Holds the insert and the menu refresh so they can run at once or later from the
			// permission dialog.
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						final App app = App.getApp(layout.user,newFrame,newRow,newColumn,name,appIcon,url);
						app.add_date = System.currentTimeMillis();
						app.add();
						
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() { try {
								// The frame's menu index is looked up before the menu is reloaded,
								// and that index is reopened afterwards.
								int index = layout.menu.getIndexByFrame(newFrame);
                                AppMenuItem appItem = layout.menu.getItemInCurrentView(newRow, newColumn);
                                // If the target cell is visible, the icon is animated into it and
                                // the menu is reloaded in the animation's callback; otherwise the
                                // menu is reloaded at once.
                                if (appItem != null) {
                                    layout.setMenuHeight(layout.getMaxMenuHeight());
                                    Drawable icon = TorsalorDrawable.getDrawable(mContext,null,app.icon);
                                    Runnable runnable = new Runnable() {
                                        public void run() {
                                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                                // The reload after the animation is posted with
                                                // runOnUiThread, and any exception in it is
                                                // swallowed.
                                                public void run() { try {
                                                    layout.menu.load();
                                                    layout.menu.showMenu(index);
                                                } catch (Exception err) { }}
                                            });
                                        }
                                    };
                                    appItem.animate(icon,app.name,runnable);
                                } else {
                                    layout.menu.load();
                                    layout.menu.showMenu(index);
                                    layout.setMenuHeight(layout.getMaxMenuHeight());
                                }
							} catch (Exception err) { Storage.log("App.add", 2, err.getLocalizedMessage(), layout.user.id); }}
						});
					} catch (Exception err) { layout.getBrowser().application.error(err.getLocalizedMessage());}
				}
			};
			
			//Permissions
			if (url.toLowerCase().startsWith("torsalor:")) {
				// For "torsalor:" urls, AppActivityArguments supplies the permission list. With no
				// permissions the insert runs directly; otherwise the dialog title replaces the
				// literal "url" in the resource string with the url, and the runnable is handed to
				// the dialog.
				AppActivityArguments argu = new AppActivityArguments(url);
				if (argu.permissions == null || argu.permissions.size() == 0) {
					runnable.run();
				} else {
					String title = mContext.getString(R.string.app_msg_permissions);
					title = title.replace("url", url);
					new PermissionDialog(mBrowser, argu.permissions, title, runnable, null);
				}
			} else {
				runnable.run();
			}
			
		} catch (Exception error) { layout.getBrowser().application.error(error.getLocalizedMessage()); }
	}
	
	/**
	 * Same download, placement and permission flow as add, but without a layout. The preferred
	 * slot is frame 0, row 0, column 0, the apps are read straight from the database, and success
	 * ends with an alert instead of a menu refresh.
	 */
	public static void addFromApp(final Browser browser,final User user, final String name, final String icon, final String url) {
		final Context mContext = browser.getContext();
		try {
			
			//Download to local file
			String newIcon = icon;
			if (newIcon.toLowerCase().startsWith("http://") || newIcon.toLowerCase().startsWith("https://")) {
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.url = newIcon;
				downloadFile.path = Storage.getAppIconPath(user.id) + "/" + Utilities.md5(newIcon,true) + newIcon.substring(newIcon.lastIndexOf(".") > newIcon.lastIndexOf("/") ? newIcon.lastIndexOf(".") : newIcon.length());
				String rtn = TorsalorDownload.syncDownload(browser,downloadFile,false,true);
				if (!rtn.equals("")) { browser.application.error(rtn); return; }
				newIcon = downloadFile.path;
			}
			
			//Get position
			App[] apps = new App(user).getArray();
			AppPosition position = new AppPosition(0,0,0);
			if (AppPosition.find(apps,position) != null) position = AppPosition.find(apps);
			if (position == null) { browser.application.error("Null position!"); return; }
			final int newFrame = position.frame;
			final int newRow = position.row;
			final int newColumn = position.column;
			
			//Add to database
			final String appIcon = newIcon;
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						App app = App.getApp(user,newFrame,newRow,newColumn,name,appIcon,url);
						app.add_date = System.currentTimeMillis();
						app.add();						
						browser.application.alert(mContext.getString(R.string.app_added));
					} catch (Exception err) { browser.application.error(err.getLocalizedMessage());}
				}
			};
			
			//Permissions
			if (url.toLowerCase().startsWith("torsalor:")) {
				AppActivityArguments argu = new AppActivityArguments(url);
				if (argu.permissions == null || argu.permissions.size() == 0) {
					runnable.run();
				} else {
					String title = mContext.getString(R.string.app_msg_permissions);
					title = title.replace("url", url);
					new PermissionDialog(browser, argu.permissions, title, runnable, null);
				}
			} else {
				runnable.run();
			}
			
		} catch (Exception error) { browser.application.error(error.getLocalizedMessage());}
	}
	
	/**
	 * Urls without NATIVE_SCHEME are ignored without any message.
	 */
	public static void startNativeApp(final Context context, final String packageUrl) {
		if (packageUrl.startsWith(NATIVE_SCHEME)) {
	        String packageName = packageUrl.substring(NATIVE_SCHEME.length());
	        // The phone package opens the dialer with an empty "tel:" number rather than a launch
	        // intent.
	        if (packageName.equals("com.android.phone")) {
	        	Intent i = new Intent();
	        	i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	        	// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an
	        	// Activity.
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.setAction(Intent.ACTION_DIAL);
	            i.setData(Uri.parse("tel:"));
	            context.startActivity(i);
	        } else if (packageName.startsWith("com.android.contacts")) {
	        	Intent i = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",Uri.parse("tel:"));
	        	i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
	        } else {
	        	PackageManager pm = context.getPackageManager();
				try { 
					// getLaunchIntentForPackage returns null when the package has no launchable
					// activity, which leads to a toast instead of a launch.
					Intent intent = pm.getLaunchIntentForPackage(packageName);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else {
						Toast.makeText(context,context.getString(R.string.msg_null_intent),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception err) { 
					// Launch failures are reported to the user as a short toast with the exception
					// message.
					Toast.makeText(context,err.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
				}
	        }
		}
	}

}
