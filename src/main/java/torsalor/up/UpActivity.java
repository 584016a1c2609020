/*
 * Runs the app's single main screen: it checks that external storage is mounted, records screen
 * size and density in static fields, builds an UpLayout and then either starts straight away or
 * shows a login dialog. After that, key presses, new intents, lifecycle calls, activity results,
 * orientation changes and low-memory warnings are passed to the layout's current browser. Nearly
 * every handler first checks that the layout and its browser exist, because both stay null if
 * storage was missing. Incoming intents either load a URL, open an app page, or build a share
 * request that is handed to ShareList on the UI thread.
 */
package torsalor.up;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import java.util.ArrayList;

import torsalor.core.application.TorsalorConfiguration;
import torsalor.core.browser.TorsalorUrl;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.lang.TorsalorLanguageInterface;
import torsalor.up.apps.AppActivity;
import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.LoginDialog;
import torsalor.up.user.ProfileDialog;

public class UpActivity extends Activity {

	/**
	 * Last orientation seen, kept statically so onConfigurationChanged can tell whether it really
	 * changed.
	 */
	public static int orientation;

	public static final String ACTION_APP_OPEN = "torsalor.up.apps.OPEN";
	public static final String EXTRA_APP_OPEN_MODE = "openmode";
	public static final String ACTION_APP_SHARE = "torsalor.up.apps.SHARE";
	public static final String EXTRA_APP_SHARE_MODE = "sharemode";
	public static final String EXTRA_APP_SHARE_TO = "shareto";
	public static final String EXTRA_APP_SHARE_MESSAGE = "sharemessage";
	public static final String EXTRA_APP_SHARE_LINK = "sharelink";
	public static final String EXTRA_APP_SHARE_TITLE = "sharetitle";
	public static final String EXTRA_APP_SHARE_ICON = "shareicon";
	/**
	 * Share modes read from EXTRA_APP_SHARE_MODE; NONE is the default when the extra is absent and
	 * leads to no sharing.
	 */
	public static int SHARE_MODE_NONE = -1;
	public static int SHARE_MODE_USER = 0;
	public static int SHARE_MODE_MESSAGE = 1;
	public static int SHARE_MODE_LINK = 2;
	public static int SHARE_MODE_APP = 3;
	public static int OPEN_MODE_NONE = 0;
	public static int OPEN_MODE_GOBACK = 1;

	/**
	 * Reference density that scale() measures against; screenDensity keeps this value until
	 * onCreate reads the real metrics.
	 */
	private static float DEFAULT_SCREENDENSITY = 1.5F;
	public static float screenDensity = DEFAULT_SCREENDENSITY;

	/**
	 * Converts a size designed for 1.5 density to the current screen, e.g. at density 3.0 a value
	 * of 10 becomes 3.0 / 1.5 * 10 = 20.
	 */
	public static float scale(float number) {
		return screenDensity / DEFAULT_SCREENDENSITY * number;
	}

	public static int screenWidth = 320;
	public static int screenHeight = 480;
	protected UpLayout layout;
	/**
	 * Set only when Back goes down in this activity, so a Back release whose press began elsewhere
	 * is ignored in onKeyUp.
	 */
	private boolean downHere = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		UpActivity.orientation = this.getResources().getConfiguration().orientation;

		final DisplayMetrics DISPLAY = this.getResources().getDisplayMetrics();
		UpActivity.screenDensity = DISPLAY.density;
		UpActivity.screenWidth = DISPLAY.widthPixels;
		UpActivity.screenHeight = DISPLAY.heightPixels;

		// Without mounted external storage the app cannot run, so only a non-cancelable error
		// dialog is shown and its OK button finishes the activity; layout stays null.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setIcon(R.drawable.icon);
			dialog.setTitle(TorsalorLanguage.TITLE_ERROR);
			dialog.setMessage(this.getString(R.string.error_sdcard_notfound));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					UpActivity.this.finish();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		} else {
			TorsalorLanguageInterface.init(this);
			TorsalorUrl.ERROR_FILE_NOT_FOUND = this.getResources().getString(R.string.error_filenotfound);
			layout = new UpLayout(this);
			this.setContentView(layout);
			final Intent intent = this.getIntent();
			// The data URL of the launching intent, or null when there is none, is passed on to
			// UpStart or LoginDialog.
			final String url = ((intent == null) || (intent.getDataString() == null)) ? null : intent.getDataString();
			final String configString = Storage.getStartupUrl();
			UpStartupConfig startupCfg = null;
			if (configString == null) {
				startupCfg = new UpStartupConfig(configString);
			} else {
				startupCfg = new UpStartupConfig(configString);
				// A stored startup config without a URL is dropped, so the start path receives
				// null instead.
				if (startupCfg.url == null) {
					startupCfg = null;
				}
			}
			// Skips the login dialog only when the stored user is ready and has auto-login turned
			// on.
			if (layout.user.isReady() && layout.user.settings.isAutoLogin) {
				new UpStart(layout, url, startupCfg, null);
			} else {
				new LoginDialog(layout, url, startupCfg);
			}
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (layout == null) {
			return false;
		}
		if (layout.getBrowser() == null) {
			return false;
		}
		// Long Back asks to quit and long Menu opens the history page; true marks the long press
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			layout.confirmQuitUp();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			layout.getBrowser().function.load("torsalor:uphistory");
		} else {
			return false;
		}
		return true;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (layout == null) {
			return false;
		}
		if (layout.getBrowser() == null) {
			return false;
		}
		// startTracking is what lets the system deliver onKeyLongPress for Back and Menu;
		// returning true keeps the default handling from running on key down.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			downHere = true;
			event.startTracking();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (layout == null) {
			return false;
		}
		if (layout.getBrowser() == null) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (downHere) {
				downHere = false;
				// A tracked key whose long press was handled arrives canceled, so the short action
				// (go back, or show help for Menu) runs only on a plain press.
				if (!event.isCanceled()) {
					layout.goBack();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!event.isCanceled()) {
				new UpHelp(layout);
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (layout == null) {
			return;
		}
		if (layout.getBrowser() == null) {
			return;
		}
		final String action = intent.getAction();
		// With no action, or one that is neither open nor share, the intent's data URL, if any, is
		// loaded in the current browser.
		if ((action == null) || (!action.equalsIgnoreCase(UpActivity.ACTION_APP_OPEN)) && (!action.equalsIgnoreCase(UpActivity.ACTION_APP_SHARE))) {
			final String url = intent.getDataString();
			if (url != null) {
				this.layout.getBrowser().function.load(url);
			}
		} else if (action.equalsIgnoreCase(UpActivity.ACTION_APP_OPEN)) {
			final int openMode = intent.getIntExtra(UpActivity.EXTRA_APP_OPEN_MODE, UpActivity.OPEN_MODE_NONE);
			final String url = intent.getDataString();
			if (url == null) {
				return;
			}
			// OPEN_MODE_NONE loads the URL in place; GOBACK opens profile or friends dialogs for
			// those two special URLs, and otherwise loads the URL in a new layer whose close
			// callback brings the calling app's activity back to front.
			if (openMode == UpActivity.OPEN_MODE_NONE) {
				layout.getBrowser().function.load(url);
			} else if (openMode == UpActivity.OPEN_MODE_GOBACK) {
				if (url.equalsIgnoreCase("torsalor:upprofile")) {
					new ProfileDialog(layout);
				} else if (url.equalsIgnoreCase("torsalor:upfriends")) {
					new FriendManager(layout);
				} else {
					layout.addLayer(new Runnable() {
						@Override
						public void run() {
							AppActivity.bringToFront(UpActivity.this);
						}
					}).browser.function.load(url);
				}
			}
		} else {
			final int shareMode = intent.getIntExtra(UpActivity.EXTRA_APP_SHARE_MODE, UpActivity.SHARE_MODE_NONE);
			final String toId = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_TO);
			ArrayList<Friend> friends = null;
			// A target id turns into a one-element friend list; query() runs before the list is
			// built.
			if (toId != null) {
				final Friend myFriend = new Friend(layout.user);
				myFriend.id = toId;
				myFriend.query();
				friends = new ArrayList<Friend>();
				friends.add(myFriend);
			}
			ShareContent content = null;
			if (shareMode == UpActivity.SHARE_MODE_MESSAGE) {
				final String message = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_MESSAGE);
				content = new ShareContent(layout.user, message, null);
			} else if (shareMode == UpActivity.SHARE_MODE_LINK) {
				final String link = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_LINK);
				final String title = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_TITLE);
				final String icon = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_ICON);
				content = new ShareContent(layout.user);
				content.attachments.add(new ShareAttachment(layout.user, ShareAttachment.TYPE_LINK, link, title, icon));
			} else if (shareMode == UpActivity.SHARE_MODE_APP) {
				final String link = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_LINK);
				final String title = intent.getStringExtra(UpActivity.EXTRA_APP_SHARE_TITLE);
				content = new ShareContent(layout.user);
				content.attachments.add(new ShareAttachment(layout.user, ShareAttachment.TYPE_APP, link, title, null));
			} else if (shareMode == UpActivity.SHARE_MODE_USER) {
				if (friends != null) {
					content = null;
				} else {
					return;
				}
			} else {
				return;
			}
			// Content without friends opens the general share flow, friends without content opens
			// a share list for that friend, and both together pre-fill the list with the content.
			if ((friends == null) && (content != null)) {
				final ShareContent postContent = content;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShareList.share(layout, postContent);
					}
				});
			} else if ((friends != null) && (content == null)) {
				final ArrayList<Friend> postFriends = friends;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ShareList(layout, postFriends, null);
					}
				});
			} else if ((friends != null) && (content != null)) {
				final ArrayList<Friend> postFriends = friends;
				final ShareContent postContent = content;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ShareList(layout, postFriends, postContent);
					}
				});
			} else {
				return;
			}
		}

		Storage.getStartupUrl();

	}

	@Override
	protected final void onPause() {
		super.onPause();
		if (layout == null) {
			return;
		}
		if (layout.getBrowser() == null) {
			return;
		}
		// Lets whatever registered with the browser react to the pause; onResume mirrors this with
		// the resume listeners.
		layout.getBrowser().pauseListeners.run();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (layout == null) {
			return;
		}
		if (layout.getBrowser() == null) {
			return;
		}
		layout.getBrowser().resumeListeners.run();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			// Destroy is passed to the layout even when no browser exists.
			layout.destroy();
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (layout == null) {
			return;
		}
		if (layout.getBrowser() == null) {
			return;
		}
		// Results from activities started by the browser go back through its activityResult
		// handler with the same request and result codes.
		layout.getBrowser().activityResult.run(requestCode, resultCode, data);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The event fires only on a real change, passing the new orientation as the string from
		// TorsalorConfiguration.getOrientation.
		if (UpActivity.orientation != newConfig.orientation) {
			UpActivity.orientation = newConfig.orientation;
			if (layout != null) {
				if (layout.getBrowser() != null) {
					layout.getBrowser().eventList.run("onScreenOrientationChanged", new String[] { TorsalorConfiguration.getOrientation(UpActivity.orientation) });
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (layout != null) {
			if (layout.getBrowser() != null) {
				layout.getBrowser().garbageCollector.freeMemory();
			}
		}
	}
}
