package torsalor.up.apps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.mobstat.StatService;
import com.mapabc.mapapi.MapActivity;

import java.io.File;

import torsalor.activity.TorsalorActivityInit;
import torsalor.core.application.TorsalorApplication;
import torsalor.core.application.TorsalorConfiguration;
import torsalor.core.browser.Browser;
import torsalor.core.browser.TorsalorUrl;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.lang.TorsalorLanguageInterface;
import torsalor.core.layout.Layout;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class AppActivity extends MapActivity {

	/* ====== Static ====== */
	private static int runningApp = 0;

	public static int countRunningApp() {
		return runningApp;
	}

	public static void start(Context context, String url) {
		final Intent i = new Intent();
		i.setClass(context, AppActivity.class);
		i.setData(Uri.parse(url.replace("torsalor://", "http://")));
		context.startActivity(i);
	}

	public static void bringToFront(Context context) {
		// With no live instance nothing is started, so this never creates a fresh, empty app
		// window.
		if (runningApp != 0) {
			final Intent i = new Intent();
			i.setClass(context, AppActivity.class);
			// REORDER_TO_FRONT brings an existing instance to the top of its task instead of
			// creating a new one; the intent carries no data, so if it reaches onNewIntent,
			// loadUrl returns at once.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		}
	}

	/* ====== Main ====== */
	public static final String MENU_UPAPP = "upapp_menu";

	protected User user;
	protected Layout layout;
	/**
	 * Last seen orientation, kept so onConfigurationChanged fires its event only on a real change.
	 */
	protected int orientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user = new User(this);

		orientation = getResources().getConfiguration().orientation;

		TorsalorLanguageInterface.init(this);

		layout = new Layout(this);
		setContentView(layout);
		layout.browser.getSettings().setUserAgentString(TorsalorApplication.getUserAgent(this));
		layout.browser.allowErrorDialog = false;

		layout.browser.garbageCollector.setAutoCollectorCycle(30000);

		layout.browser.function.confirmOnQuit = false;

		TorsalorActivityInit.initBasicUrlListener(layout.browser);
		TorsalorActivityInit.initMenu(layout.browser);
		TorsalorActivityInit.initPredefinedJavaScriptInterface(layout.browser);
		TorsalorActivityInit.initDefaultJavaScriptInterface(layout);
		TorsalorActivityInit.initLayoutJavaScriptInterface(layout);

		layout.browser.urlListeners.add(new UrlListener("file://") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				boolean addToHistory = true;
				// Asset URLs and paths that do not name an existing regular file keep the default
				// of true.
				if (!url.startsWith("file:///android_asset/")) {
					final File file = new File(Uri.parse(url).getPath());
					final String fileName = file.getName().toLowerCase();
					if (file.exists() && file.isFile()) {
						// Images are matched by lowercased extension, so "/sdcard/Pic.JPG" becomes
						// "pic.jpg" and stays out of history.
						if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png") || fileName.endsWith(".gif")) {
							addToHistory = false;
						} else {
							final ExtensionListener fileListener = TorsalorUrl.getExtensionByUrl(browser, url);
							// Any other file stays out of history unless an extension listener
							// handles it locally and itself asks for history.
							if (fileListener != null && fileListener.shouldProcessLocal()) {
								addToHistory = fileListener.shouldAddToHistory(url);
							} else {
								addToHistory = false;
							}
						}
					}
				}
				return addToHistory;
			}

			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Private storage paths and bundled asset URLs are refused with an inline message
				// instead of being opened.
				if (Storage.isPrivatePath(context, url) || url.startsWith("file:///android_asset/")) {
					browser.progressDialog.hide();
					browser.function.loadHTMLWithoutHistory("Invalid path.");
				} else {
					final File file = new File(Uri.parse(url).getPath());
					if (file.exists() && file.isFile() && file.canRead()) {
						final String path = file.getAbsolutePath();
						final ExtensionListener fileListener = TorsalorUrl.getExtensionByUrl(browser, path);
						// Locally handled types render inside the browser; anything else is handed
						// to another app through ACTION_VIEW with a MIME type derived from the
						// URL.
						if (fileListener != null && fileListener.shouldProcessLocal()) {
							fileListener.run(context, browser, url);
						} else {
							try {
								final Intent i = new Intent();
								i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								// NEW_TASK lets startActivity succeed even when the given context
								// is not an Activity.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setAction(Intent.ACTION_VIEW);
								i.setDataAndType(Uri.parse(url), Utilities.getMime(url));
								context.startActivity(i);
							} catch (final Exception ex) {
								browser.application.error(browser.getContext().getString(R.string.error_filenotfound));
							}
						}
					} else {
						// Missing, unreadable or non-regular files show the file-not-found page
						// without adding to history.
						browser.progressDialog.hide();
						browser.function.loadHTMLWithoutHistory(TorsalorUrl.ERROR_FILE_NOT_FOUND);
					}
				}
			}
		});

		layout.browser.interfaceList.add(new TorsalorUpForApp(layout.browser, user));

		layout.browser.initIntent = getIntent();
		// The counter is raised before loading, so it already includes this instance while the
		// first page loads.
		runningApp++;
		loadUrl(layout.browser.initIntent);
	}

	/**
	 * Returns without change for a null intent or blank data. Each other call adds another
	 * TorsalorScreen to the interface list and restyles the browser and both bars before loading.
	 */
	private void loadUrl(final Intent intent) {
		if (intent != null) {
			final String url = intent.getDataString();
			if (url == null || url.trim().equals("")) {
				return;
			}
			final AppActivityArguments argu = new AppActivityArguments(url);
			// Amending interfaces
			final TorsalorScreen screen = new TorsalorScreen(layout);
			screen.setScreenOrientation(argu.orientation);
			screen.setFullScreen(argu.fullscreen);
			layout.browser.interfaceList.add(screen);
			// With both flags true the style string is
			// "browser-progress-dialog:visible;browser-zoom-button:visible;".
			layout.browser.setStyle(
					(argu.browserprogressdialog ? "browser-progress-dialog:visible;" : "browser-progress-dialog:hidden;")
							+ (argu.browserzoombutton ? "browser-zoom-button:visible;" : "browser-zoom-button:hidden;"));
			if (argu.titlebar) {
				layout.titleBar.setStyle("visibility:visible;");
			} else {
				layout.titleBar.setStyle("visibility:hidden;");
			}
			if (argu.statusbar) {
				layout.statusBar.setStyle("visibility:visible;");
			} else {
				layout.statusBar.setStyle("visibility:hidden;");
			}
			// Permission Dialog
			if (argu.permissions == null || argu.permissions.size() == 0) {
				layout.browser.function.load(url);
			} else if (PermissionDialog.isAdded(this, user, url)
					|| url.startsWith("http://www.vendor.example/") || url.startsWith("http://up.vendor.example/")) {
				PermissionDialog.initRiskyJavaScriptInterface(layout, argu.permissions);
				layout.browser.function.load(url);
			} else {
				// Every occurrence of the text "url" in the message is replaced by the address.
				final String title = getString(R.string.app_msg_permissions).replace("url", url);
				// The first Runnable runs when the user accepts, adding the risky interfaces and
				// loading; the second runs on refusal and quits the application.
				new PermissionDialog(layout.browser, argu.permissions, title, new Runnable() {
					@Override
					public void run() {
						PermissionDialog.initRiskyJavaScriptInterface(layout, argu.permissions);
						layout.browser.function.load(url);
					}
				}, new Runnable() {
					@Override
					public void run() {
						layout.browser.application.quit();
					}
				});
			}
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Reuses this instance for a new URL; the setup in onCreate is not repeated.
		loadUrl(intent);
	}

	@Override
	protected final void onPause() {
		super.onPause();
		if (layout != null) {
			layout.browser.pauseListeners.run();
			// The statistics service is paused and resumed only when the browser's resources
			// enable it.
			if (layout.browser.application.resources.baiduStatistic) {
				StatService.onPause(this);
			}
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (layout != null) {
			layout.browser.resumeListeners.run();
			if (layout.browser.application.resources.baiduStatistic) {
				StatService.onResume(this);
			}
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			TorsalorActivityInit.clearInterfaceMemory(layout.browser);
			layout.browser.onDestroy();
		}
		// The counter drops even when layout was never set, keeping it in step with the increment
		// in onCreate.
		runningApp--;
		System.gc();
	}

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (layout != null) {
			layout.browser.activityResult.run(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// For example, turning from portrait to landscape sends onScreenOrientationChanged with
		// the string TorsalorConfiguration gives for the new value.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			if (layout != null) {
				layout.browser.eventList.run("onScreenOrientationChanged", new String[] { TorsalorConfiguration.getOrientation(orientation) });
			}
		}
	}

	// ========== Options Menu ==========

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		// Errors while composing the menu are ignored, and true is still returned so the menu is
		// shown.
		try {
			if (layout != null) {
				layout.browser.menu.composeOptionsMenu(menu);
			}
		} catch (final Exception e) {
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		try {
			if (layout != null) {
				layout.browser.menu.clickOptionsMenu(item);
			}
		} catch (final Exception e) {
			Log.e("AppActivity", "Options menu action failed", e);
		}
		// Returning false reports the item as not consumed, so the framework goes on with its
		// normal handling.
		return false;
	}

	@Override
	public final void onOptionsMenuClosed(final Menu menu) {
		try {
			if (layout != null) {
				layout.browser.menu.isOptionsMenuOpen = false;
			}
		} catch (final Exception e) {
		}
	}

	// ========== Intercept Keys ==========

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The six listed keys, Back included, go to the browser's own handler; any other key falls
		// straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else {
			return super.onKeyDown(keyCode, event);
		}
		if (layout == null) {
			return super.onKeyDown(keyCode, event);
		} else {
			return layout.browser.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	// ========== Memory Warning ==========
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (layout != null) {
			// On a low-memory warning the browser's garbage collector is asked to free what it
			// holds.
			layout.browser.garbageCollector.freeMemory();
		}
	}
}
