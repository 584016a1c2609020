/*
 * Keeps the signed-in account: id, name, password, profile fields and a downloaded home page,
 * persisted in a private SharedPreferences file and reloaded by the constructor. Login,
 * registration and syncs post a delayed task on a new Handler, so they must be called from a
 * thread with a Looper; that task starts a worker thread which fetches a server reply and hands it
 * to mapping. mapping parses the reply, adopts the returned id, saves everything, and may start a
 * home page download or an upgrade notification; an empty result means success. Callbacks reach
 * the UI thread by casting the Context to Activity, so the Context must be one. The home page
 * falls back to the bundled asset page until a downloaded file passes its MD5 check.
 */
package torsalor.up.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Common;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class User {
	
	/**
	 * Preference file read by the constructor and rewritten by save.
	 */
	private static final String PREFREENCE_NAME = "upuser";
	
	public final Context mContext;
	
	public String id = null;
	public String name = null;
	public String password = null;
	
	public final Profile profile;
	
	public UpSettings settings;
	
	/**
	 * homeVersion and homeMd5 describe the downloaded home page file; home is what is actually
	 * shown, either that file's path or the asset fallback.
	 */
	private int homeVersion;
	private String homeMd5;
	public String home;
	
	/**
	 * Any exception while reading stops loading and leaves later fields at their defaults;
	 * settings is built last so it sees whatever was loaded.
	 */
	public User(Context context) {
		mContext = context;
		profile = new Profile();
		try {
			final SharedPreferences preference = mContext.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);
			id = preference.getString("id", null);
			name = preference.getString("name", null);
			password = preference.getString("password", null);
			homeVersion = preference.getInt("homeVersion", 0);
			homeMd5 = preference.getString("homeMd5", null);
			// Must follow reading id, because the home file path is derived from the id; a missing
			// or corrupt file starts a download here.
			home = getHome(homeVersion, homeMd5);
			profile.set(preference);
		} catch (Exception e) {
			Storage.log("UpUser.save", 2, e.getLocalizedMessage(), id);
		}
		settings = new UpSettings(this);
	}
	
	/**
	 * Opens a per-user database, e.g. id "42" gives "up42.db", and creates any missing table on
	 * every call. Returns null without a context or id. If one CREATE throws, it is logged, the
	 * remaining ones are skipped and the handle is still returned.
	 */
	public SQLiteDatabase getDatabase() {
		if ((mContext == null) || (id == null)) return null;
		final SQLiteDatabase db = mContext.openOrCreateDatabase("up" + id + ".db", Context.MODE_PRIVATE, null);
		if (db == null) {
			Storage.log("User.getDatabase", 1, "Can't open database.", id);
		} else {
			try {
				db.execSQL("CREATE TABLE if not exists " + Common.TABLE + " (" + Common.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + BrowserHistory.TABLE + " (" + BrowserHistory.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + BrowserFavorite.TABLE + " (" + BrowserFavorite.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + Friend.TABLE + " (" + Friend.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + ShareContent.TABLE + " (" + ShareContent.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + ShareAttachment.TABLE + " (" + ShareAttachment.COLUMNS + ");");
				db.execSQL("CREATE TABLE if not exists " + App.TABLE + " (" + App.COLUMNS + ");");
			} catch (Exception e) {
				Storage.log("User.getDatabase", 1, e.getLocalizedMessage(), id);
			}
		}
		return db;
	}
	
	/**
	 * All three credentials must be non-null and contain something besides whitespace.
	 */
	public boolean isReady() {
		return (id != null) && !id.trim().equals("") &&
		(name != null) && !name.trim().equals("") &&
		(password != null) && !password.trim().equals("");
	}
	
	public void save() {
		try {
			final SharedPreferences preference = mContext.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preference.edit();
			// Clearing first means only the keys written below survive the commit.
			editor.clear();
			editor.putString("id", id);
			editor.putString("name", name);
			editor.putString("password", password);
			editor.putInt("homeVersion", homeVersion);
			editor.putString("homeMd5", homeMd5);
			profile.preparePreference(editor);
			// commit writes synchronously; a false result is only logged.
			if (!editor.commit()) {
				Storage.log("UpUser.save", 1, "Commit failed: " + name, id);
			}
		} catch (Exception e) {
			Storage.log("UpUser.save", 2, e.getLocalizedMessage(), id);
		}
	}
	
	/**
	 * Returns "" on success. A null network reply becomes the weak-network message. A reply
	 * without an id key is returned with a space appended, and one with a blank id is returned
	 * unchanged. E.g. "id=42;homeVersion=3;version=7" sets id 42, stores the submitted
	 * credentials, saves, and may download home version 3 and notify of version 7.
	 */
	private String mapping(final String url, final String submitName, final String submitPassword) {
		String rtn = Utilities.getContent(mContext, url, new LogListeners.LogListener() {
			public void run(Context mContext, Browser mBrowser, int mCode, String mSummary) {
				Storage.log("User.mapping", mCode, mSummary, id);
			}
		} , "UTF-8");
		
		if (rtn == null) {
			rtn = TorsalorLanguage.MESSAGE_WEAK_NETWORK;
		} else {
			final HashMap<String, String> map = Utilities.string2map(rtn, ";", "=", false);
			if ((map != null) && map.containsKey("id")) {
				final String theId = map.get("id");
				if ((theId != null) && !theId.trim().equals("")) {
					final boolean changed = !theId.equals(id);
					id = theId;
					name = submitName;
					password = submitPassword;
					// The home path depends on the id, so it is recomputed only when the id
					// changed.
					if (changed) home = getHome(homeVersion, homeMd5);
					profile.set(map);
					save();
					settings = new UpSettings(this);
					
					// A download starts only for a positive version different from the current
					// one; homeVersion itself changes only after that download succeeds.
					if (map.containsKey("homeVersion")) {
						final int newVersion = Utilities.getInt(map.get("homeVersion"), 0);
						if ((newVersion > 0) && (newVersion != homeVersion)) {
							downloadHome(newVersion);
						}
					}
					
					if (map.containsKey("version")) {
						try {
							// Defaults to -1 so a missing or unparsable value skips the check; any
							// failure reading package info is ignored.
							final int version = Utilities.getInt(map.get("version"), -1);
							if (version > 0) {
								final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
								final int currentVersion = packageInfo.versionCode;
								if (version > currentVersion) {
									final String nTicker = mContext.getString(R.string.version_found_title);
									final String nTitle = nTicker;
									final String nMessage = mContext.getString(R.string.version_found_help);
									final String clickUrl = "http://up.appserver.example/version/upgrade.php";
									final boolean ringtone = true;
									// The current time in milliseconds, cast to int, serves as the
									// notification id.
									TorsalorNotification.show(
										mContext,
										(int) System.currentTimeMillis(),
										R.drawable.icon,
										nTicker,
										nTitle,
										nMessage,
										clickUrl,
										true,
										ringtone
									);
								}
							}
						} catch (Exception e) {
						}
					}
					
					// The empty string is the success signal checked by login, register and
					// syncUserData.
					rtn = "";
				}
			} else {
				rtn += " ";
			}
		}
		return rtn;
	}
	
	public String getUrlGetArgu() {
		return "id=" + id + "&name=" + name + "&password=" + password;
	}
	
	/**
	 * Offline check against the cached credentials. On a match it counts the login, saves, and
	 * schedules a server sync of the new count.
	 */
	public boolean checkLocal(String inputName, String inputPassword) {
		if ((name != null) && name.equals(inputName) && (password != null) && password.equals(inputPassword)) {
			profile.login_times += 1;
			save();
			syncLoginTimes();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * After a 100 ms delay, runs the request on a worker thread; success and fail are both posted
	 * to the UI thread.
	 */
	public void login(final String inputName, final String inputPassword, final Runnable success, final OnServerReturn fail) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final String url = "http://up3.appserver.example/user/login.php?name=" + inputName + "&password=" + inputPassword;
						final String rtn = mapping(url, inputName, inputPassword);
						if ((rtn != null) && rtn.equals("")) {
							if (success != null) ((Activity) mContext).runOnUiThread(success);
						} else {
							if (fail != null) ((Activity) mContext).runOnUiThread(new Runnable() {
								public void run() {
									fail.run(rtn);
								}
							});
						}
					}
				}.start();
			}
		}, 100);
	}
	
	/**
	 * Same flow as login, but failures are also logged.
	 */
	public void register(final String inputName, final String inputPassword, final Runnable success, final OnServerReturn fail) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final String url = "http://up3.appserver.example/user/register.php?name=" + inputName + "&password=" + inputPassword;
						final String rtn = mapping(url, inputName, inputPassword);
						if ((rtn != null) && rtn.equals("")) {
							if (success != null) ((Activity) mContext).runOnUiThread(success);
						} else {
							Storage.log("UpUser.register", 0, "Error: " + rtn, id);
							if (fail != null) ((Activity) mContext).runOnUiThread(new Runnable() {
								public void run() {
									fail.run(rtn);
								}
							});
						}
					}
				}.start();
			}
		}, 100);
	}
	
	/**
	 * Sends only the login counter, with no callbacks.
	 */
	public void syncLoginTimes() {
		final String argu = "login_times=" + profile.login_times;
		syncUserData(argu, null, null);
	}
	
	public void syncProfile() {
		syncProfile(null, null);
	}
	
	public void syncProfile(Runnable runnable, OnServerReturn fail) {
		// birthday is escaped once and the remaining text fields twice; sex is sent as is.
		final String argu = "sex=" + profile.sex +
		"&birthday=" + Escape.escape(profile.birthday) +
		"&country=" + Escape.escape(Escape.escape(profile.country)) +
		"&city=" + Escape.escape(Escape.escape(profile.city)) +
		"&slogan=" + Escape.escape(Escape.escape(profile.slogan)) +
		"&email=" + Escape.escape(Escape.escape(profile.email)) +
		"&phone_number=" + Escape.escape(Escape.escape(profile.phone_number)) +
		"&im=" + Escape.escape(Escape.escape(profile.im));
		syncUserData(argu, runnable, fail);
	}
	
	public void reportAppRun(final String appUrl) {
		if ((appUrl == null) || appUrl.trim().equals("") || appUrl.toLowerCase().trim().startsWith("file://")) return;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final String url = "http://up.appserver.example/apps/statistics.php?userid=" + id + "&username=" + name + "&type=apprun&url=" + Escape.escape(appUrl);
						// Bypasses mapping, so the reply never changes user state; only "_OK_"
						// counts as accepted, and anything else is logged.
						final String rtn = Utilities.getContent(mContext, url, new LogListeners.LogListener() {
							public void run(Context mContext, Browser mBrowser, int mCode, String mSummary) {
								Storage.log("User.reportAppRun", mCode, mSummary, id);
							}
						} , "UTF-8");
						if ((rtn == null) || !rtn.equals("_OK_")) {
							Storage.log("User.reportAppRun", 0, url + "/" + appUrl + " return: " + (rtn == null ? "Null return." : rtn), id);
						}
					}
				}.start();
			}
		}, 1000);
	}
	
	/**
	 * Credentials are read from the fields when the thread runs, a second after the call, and
	 * passed back to mapping, so a successful reply stores them again.
	 */
	public void syncUserData(final String argu, final Runnable runnable, final OnServerReturn fail) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final String url = "http://up3.appserver.example/user/sync.php?id=" + id + "&name=" + name + "&password=" + password + "&" + argu;
						final String rtn = mapping(url, name, password);
						
						if ((rtn != null) && rtn.equals("")) {
							if (runnable != null) ((Activity) mContext).runOnUiThread(runnable);
						} else {
							Storage.log("UpUser.sync", 0, rtn, id);
							// Unlike in login and register, fail runs here on the worker thread.
							if (fail != null) fail.run(rtn);
						}
					}
				}.start();
			}
		}, 1000);
	}
	
	/**
	 * Left-pads with zeros to ten characters, e.g. "42" becomes "0000000042"; longer ids are
	 * unchanged and a null id gives "--".
	 */
	public String getFormattedId() {
		if (id == null) return "--";
		String rtn = id;
		while (rtn.length() < 10) {
			rtn = "0" + rtn;
		}
		return rtn;
	}
	
	public Drawable getPic() {
		return mContext.getResources().getDrawable(R.drawable.man);
	}
	
	/**
	 * E.g. root R, package P and version 3 give "R/P_3.html"; null when no root is available.
	 */
	private String getHomePath(int version) {
		final String root = Storage.getUpRootInSdCard(id);
		return (root != null) ? root + "/" + mContext.getPackageName() + "_" + version + ".html" : null;
	}
	
	/**
	 * Returns the asset page when there is no root. It also does so when the file is missing or
	 * unreadable, or its MD5 differs from the stored one; in those cases it first starts a
	 * download of that version.
	 */
	private String getHome(int version, String md5) {
		final String path = getHomePath(version);
		if (path == null) {
			return "file:///android_asset/index.html";
		} else {
			final File file = new File(Uri.parse(path).getPath());
			if (!file.exists() || !file.canRead()) {
				Storage.log("User.getHome", 2, "Specified version " + version + " doesn't exist.", id);
				downloadHome(version);
				return "file:///android_asset/index.html";
			} else {
				final String md = Utilities.md5file(path);
				if ((md == null) || !md.equals(md5)) {
					Storage.log("User.getHome", 2, "Specified version " + version + " verification error.", id);
					downloadHome(version);
					return "file:///android_asset/index.html";
				}
			}
		}
		return path;
	}
	
	/**
	 * Downloads from a fixed upgrade URL keyed by package name, not by version, into the path for
	 * the given version. Only a successful download updates homeVersion, homeMd5 and home and
	 * saves them, from the worker thread; failures and exceptions leave state unchanged.
	 */
	private void downloadHome(final int version) {
		final String localPath = getHomePath(version);
		if (localPath != null) {
			final String newVerisionUrl = "http://up.appserver.example/version/homeUpgrade.php?package=" + mContext.getPackageName();
			new Thread() {
				public void run() {
					try {
						// The path callbacks return null and remove does nothing; only log has an
						// effect.
						PageSaver pageSaver = new PageSaver(mContext, new PageSaver.PageSaveInterface() {
							public String getConfigPath(String url) {
								return null;
							}
							public String getHtmlPath(String url) {
								return null;
							}
							public String getNonHtmlPath(String url) {
								return null;
							}
							public String getFilesDir(String url) {
								return null;
							}
							public void remove(String url) {
							}
							public void log(String url, String func, String message) {
								Storage.log("User.downloadHomepage", 1, url + ":" + func + ":" + message, id);
							}
						});
						if (pageSaver.downloadDownloadable(newVerisionUrl, localPath)) {
							homeVersion = version;
							homeMd5 = Utilities.md5file(localPath);
							home = localPath;
							save();
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
	
	/**
	 * Receives the non-empty failure text from mapping: the weak-network message or the server's
	 * reply.
	 */
	public static abstract class OnServerReturn {
		public abstract void run(String str);
	}
	
}
