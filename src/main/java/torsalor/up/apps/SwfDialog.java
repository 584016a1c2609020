/*
 * Plays an SWF movie either in a full-screen dialog that hosts a child Browser or inline in the
 * calling browser, chosen by query parameters on the movie URL. play checks that Flash is ready
 * and parses the URL into SwfArguments. It then either caches the file and builds a SwfDialog on
 * the UI thread, or builds an embed page on a background thread and loads it without history. The
 * dialog constructor switches the screen orientation, shows itself, loads the embed page and calls
 * setControl to attach an on-screen keyboard, touch ball or tilt sensor, possibly after asking the
 * user. Its dismiss listener tears those controls down and restores the saved orientation.
 */
package torsalor.up.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.flash.TorsalorFlash;
import torsalor.keyboard.KeyboardParameters;
import torsalor.keyboard.TorsalorKeyboard;
import torsalor.keyboard.TorsalorSensorBoard;
import torsalor.keyboard.TorsalorTouchBall;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * Acts as the BrowserParent of its child browser: getParentId returns the id given at
 * construction, and doCancel dismisses the dialog, which runs the cleanup listener.
 */
public class SwfDialog extends Dialog implements BrowserParent {

	public static String KEY_THEME = "file:///android_asset/keyboard";
	public static String KEY_ANCHOR = "file:///android_asset/stick.png";
	public static String TOUCHBALL_BACKGROUND = "file:///android_asset/touchBallPad.png";
	public static String TOUCHBALL = "file:///android_asset/touchBall.png";
	public static String TOUCHBALL_PAD = "";
	/**
	 * Each control is created only by setControl; null means it is not in use, which is why
	 * onDismiss checks each one before tearing it down.
	 */
	private TorsalorKeyboard keyboard = null;
	private TorsalorTouchBall touchBall = null;
	private TorsalorSensorBoard sensor = null;
	
	private final String mId;
	private final TorsalorScreen mScreen;
	/**
	 * Saved before the orientation switch below so onDismiss can put the screen back as it was.
	 */
	private final String mOriginalScreenOrientation;
	private final FrameLayout mLayout;
	private final Browser mChildBrowser;

	/**
	 * Shows itself before returning, so callers only construct it. The calling browser's
	 * interfaceList must hold a TorsalorScreen under the resources prefix plus "Screen", or the
	 * cast and the orientation calls fail.
	 */
	SwfDialog(final Browser browser, final String dialogId, final SwfArguments argu) {
		super(browser.getContext(), android.R.style.Theme_Panel);
		Context context = browser.getContext();
		mId = dialogId;
		
		mScreen = (TorsalorScreen)browser.interfaceList.get(browser.application.resources.prefix + "Screen");
		mOriginalScreenOrientation = mScreen.screenOrientation;
		try {
			// Orientation 0 means landscape and 1 means portrait; any other value leaves the
			// screen unchanged. A failure is reported through browser.exception and construction
			// carries on.
			switch (argu.orientation) {
			case 0:
				mScreen.setScreenOrientation("landscape");
				break;
			case 1:
				mScreen.setScreenOrientation("portrait");
				break;
			}
		} catch (Exception e) {
			browser.exception(this.getClass().getName(), e);
		}
		
		mLayout = new FrameLayout(context);
		mLayout.setBackgroundColor(Color.BLACK);

		// The dialog is passed as the child browser's parent, which ties its cancel and id
		// requests to this dialog.
		mChildBrowser = new Browser(context, browser, null, this);
		mChildBrowser.setStyle("background-color:transparent;");
		mChildBrowser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1f));
		mLayout.addView(mChildBrowser);

		final Window window = getWindow();
		// Window features must be requested before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets touches outside this window's area reach the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// The back key may close the dialog, but a stray touch outside it may not.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		
		// Order matters: the controls are removed before the child browser they draw into is
		// destroyed. Any failure is shown as a toast instead of being thrown.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					if (keyboard != null) keyboard.dismissAll();
					if (touchBall != null) touchBall.dismiss();
					if (sensor != null) sensor.stop();
					mChildBrowser.destroy();
		    		mScreen.setScreenOrientation(mOriginalScreenOrientation);
				} catch (Exception e) {
					browser.application.toast(e.getLocalizedMessage());
				}
			}
		});
		
        this.setContentView(mLayout);
		this.show();

        // The size and gravity are applied after show() so the window fills the whole screen.
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1f;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
		
		// Full-screen page that embeds the Flash movie
		if ((argu.url != null) && (!argu.url.trim().equals(""))) {
			// The URL is HTML-encoded in both the title and the embed src, so quotes in it cannot
			// end the attribute early.
			String code = "<HTML><HEAD><TITLE>" + TextUtils.htmlEncode(argu.url) + "</TITLE></HEAD>"
			+ "<BODY bgcolor='#000000' align='center' style='margin:0px;' "
			+ "onbeforeonload='document.body.innerHTML='';'>" + "<div>";
			code += "<embed src='" + TextUtils.htmlEncode(argu.url) + "'";
			code += " width='100%' height='100%' scale='exactfit' salign='t'"
					+ " quality='low'"
					+ " type='application/x-shockwave-flash'";
			code += " pluginspage='https://www.macromedia.com/"
					+ "shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash'";
			code += " fullScreenOnSelection='false' allowscriptaccess='always'"
					+ " menu='true' play='true'>";
			code += "</embed>" + "</div></BODY></HTML>";
			mChildBrowser.function.loadHTML(code);
		}
		
		// In choose mode the user is asked only when sensor keys exist. Otherwise it falls back to
		// the keyboard if keyboard keys exist, else to no control, which still shows any other
		// keys.
		if (argu.swfControl == SwfArguments.CONTROL_CHOOSE) {
			if (argu.keysForSensor != null) {
				final Activity activity = (Activity)context;
				// The context must be an Activity, because the chooser is built and shown on its
				// UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(activity).create();
						dialog.setIcon(R.drawable.icon);
				        dialog.setTitle(R.string.app_swf_control_title);
				        dialog.setMessage(getContext().getString(R.string.app_swf_control_message));
				        // Consumes only the search key so it cannot act on the chooser. The
				        // chooser is also not cancelable, so one of its buttons must be pressed.
				        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
								return (arg1 == KeyEvent.KEYCODE_SEARCH);
							}
				        });
				        // The keyboard button is offered only when keyboard keys are given; the
				        // touch ball and sensor buttons are always offered.
				        if (!(argu.keysForKeyboard == null)) {
					        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					        		getContext().getString(R.string.app_swf_control_keyboard),
					        		new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Each button writes the choice back into argu before
											// calling setControl, which reads it.
											argu.swfControl = SwfArguments.CONTROL_KEYBOARD;
											setControl(argu);
											dialog.dismiss();
										}
					        });
				        }
				        
				        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				        		getContext().getString(R.string.app_swf_control_touchball),
				        		new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										argu.swfControl = SwfArguments.CONTROL_TOUCHBALL;
										setControl(argu);
										dialog.dismiss();
									}
				        });
				        
				        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				        		getContext().getString(R.string.app_swf_control_sensor),
				        		new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										argu.swfControl = SwfArguments.CONTROL_SENSOR;
										setControl(argu);
										dialog.dismiss();
									}
				        });
				        
				        dialog.setCancelable(false);
				        dialog.show();
					}
				});
			} else if (argu.keysForKeyboard != null) {
				argu.swfControl = SwfArguments.CONTROL_KEYBOARD;
				setControl(argu);
			} else {
				argu.swfControl = SwfArguments.CONTROL_NONE;
				setControl(argu);
			}
		} else {
			setControl(argu);
		}
	}
	/**
	 * Centres controls across the long edge of the screen. For example, on 800x480 the 112-wide
	 * direction keyboard gets left = (800 - 112) / 2 = 344, and the 240-wide touch ball gets left
	 * = 280.
	 */
	private void setControl(SwfArguments argu) {
		int w = mScreen.getScreenWidth();
		int h = mScreen.getScreenHeight();
		
		if (argu.swfControl == SwfArguments.CONTROL_KEYBOARD) {
			if (argu.keysForKeyboard != null) {
				int left = Math.round((Math.max(w, h) - 112) / 2);
				keyboard = new TorsalorKeyboard(mChildBrowser);
				keyboard.show("direction", "top:0;left:" + left + ";" + "icon-url:" + KEY_ANCHOR + ";",
						argu.keysForKeyboard,
				        KEY_THEME
				);
				keyboard.getKeyboard("direction").setOnDismissListener(null);
			}
		} else if (argu.swfControl == SwfArguments.CONTROL_TOUCHBALL) {
			// Both the touch ball and the sensor need at least four comma-separated entries in
			// keysForSensor. With fewer, no control is made. The first four entries are parsed as
			// ints with 0 as the fallback argument.
			String[] keys = (argu.keysForSensor == null) ? null : argu.keysForSensor.split(",");
			if ((keys != null) && (keys.length > 3)) {
				int left = Math.round((Math.max(w, h) - 240) / 2);
				touchBall = new TorsalorTouchBall(mChildBrowser);
				touchBall.show(
						"top:0;left:" + left + ";" +
						"background-color:" + TOUCHBALL_BACKGROUND + ";",
		        		TOUCHBALL,
		        		TOUCHBALL_PAD,
		        		Utilities.getInt(keys[0], 0),
		        		Utilities.getInt(keys[1], 0),
		        		Utilities.getInt(keys[2], 0),
		        		Utilities.getInt(keys[3], 0),
		        		10
				);
				touchBall.getTouchBall().setOnDismissListener(null);
			}
		} else if (argu.swfControl == SwfArguments.CONTROL_SENSOR) {
			String[] keys = (argu.keysForSensor == null) ? null : argu.keysForSensor.split(",");
			if ((keys != null) && (keys.length > 3)) {
				sensor = new TorsalorSensorBoard(mChildBrowser);
				sensor.start(45,
						Utilities.getInt(keys[0], 0),
						Utilities.getInt(keys[1], 0),
						Utilities.getInt(keys[2], 0),
						Utilities.getInt(keys[3], 0));
			}
		}
		// The extra keys form a row along the bottom edge, 56 per key. For example, on 800x480
		// with a widest row of 5 keys: top = 480 - 56 = 424 and left = (800 - 280) / 2 = 260. An
		// existing keyboard instance is reused, with this row shown under the name "other".
		if (argu.otherKeys != null) {
			int top = Math.min(w, h) - 56;
			int left = Math.round((Math.max(w, h) - (argu.otherKeysWidth * 56)) / 2);
			if (keyboard == null) keyboard = new TorsalorKeyboard(mChildBrowser);
			keyboard.show("other", "top:" + top + ";left:" + left + ";" + "icon-url:" + KEY_ANCHOR + ";",
					argu.otherKeys,
			        KEY_THEME
			);
			keyboard.getKeyboard("other").setOnDismissListener(null);
		}
	}
	public Browser getBrowser() {
		return mChildBrowser;
	}
	@Override
	public String getParentId() {
		return mId;
	}
	/**
	 * Always true, so the child browser may always ask this dialog to close.
	 */
	@Override
	public boolean isCancelable() {
		return true;
	}
	@Override
	public void doCancel() {
		this.dismiss();
	}
	
	/**
	 * When Flash is not ready, the user is only asked to confirm loading a download page, and
	 * nothing is played.
	 */
	public static void play(final Browser browser, final String url) {
		if (!TorsalorFlash.isReady(browser.getContext())) {
			browser.application.confirm("Flash Player", browser.getContext().getString(R.string.help_flash),
					new Runnable() {
				@Override
				public void run() {
					browser.function.load("http://downloads.example/game/flashplayer/download.php");
				}
			});
		} else {
			final SwfArguments argu = new SwfArguments(url);
			
			// In new-window mode the movie is first saved to the cache. The callback gets the
			// local path and may run off the UI thread, so the dialog is built through
			// runOnUiThread with argu.url replaced by that path.
			if (argu.newWindow) {
				Storage.saveCacheAndRun(
						browser,
						url,
						false,
						new Utilities.CacheRunnable() {
							public void run(final String path) {
								((Activity)browser.getContext()).runOnUiThread(new Runnable() {
									public void run() {
										argu.url = path;
										new SwfDialog(browser, SwfDialog.class.getName(), argu);
									}
								});
							}
						},
						new User(browser.getContext()).id
				);
			} else {
				// In inline mode the page-start listeners run and a progress dialog shows. The
				// page is then built on a new thread; its embed src is the raw url, query string
				// included, not argu.url.
				browser.pageBeforeStartListeners.run(browser, url);
				browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				new Thread() {
					public void run() {
						String code = "<HTML><HEAD><TITLE>" + TextUtils.htmlEncode(url) + "</TITLE></HEAD>"
						+ "<BODY bgcolor='#000000' align='center' style='margin:0px;' "
						+ "onbeforeonload='document.body.innerHTML='';'>" + "<div>";
						code += "<embed src='" + TextUtils.htmlEncode(url) + "'";
						code += " width='100%' height='100%' scale='exactfit' salign='t'"
								+ " quality='low'"
								+ " type='application/x-shockwave-flash'";
						code += " pluginspage='https://www.macromedia.com/"
								+ "shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash'";
						code += " fullScreenOnSelection='false' allowscriptaccess='always'"
								+ " menu='true' play='true'>";
						code += "</embed>" + "</div></BODY></HTML>";
						browser.progressDialog.hide();
						browser.function.loadHTMLWithoutHistory(code);
					}
				}.start();
			}
		}
	}
	
	/**
	 * Playback options parsed from the movie URL's query string. Its defaults mean a landscape
	 * movie in the current browser with no control.
	 */
	public static class SwfArguments {
		public boolean newWindow = false;
		/**
		 * 0 is landscape and 1 is portrait, matching the switch in the SwfDialog constructor.
		 */
		public int orientation = 0;
		public static final int CONTROL_NONE = 0;
		public static final int CONTROL_KEYBOARD = 1;
		public static final int CONTROL_TOUCHBALL = 2;
		public static final int CONTROL_SENSOR = 3;
		public static final int CONTROL_CHOOSE = 4;
		public String url = "";
		public int swfControl = CONTROL_NONE;
		public String keysForSensor = null;
		public String keysForKeyboard = null;
		public String otherKeys = null;
		public int otherKeysWidth = 0;
		public SwfArguments() {
		}
		/**
		 * The cleaned URL is kept, but the options come from the raw one. For example,
		 * "a.swf?swfOrientation=portrait&swfControl=choose" gives orientation 1 and swfControl 4.
		 * A URL without "?" keeps every default.
		 */
		public SwfArguments(String url) {
			this.url = PageSaver.getCleanedUrl(url);
			HashMap<String, String> argus = getUrlArguments(url);
			if (argus == null) return;
			if (argus.containsKey("swfOrientation")) {
				if (argus.get("swfOrientation").equals("portrait")) {
					orientation = 1;
				}
			}
			if (argus.containsKey("swfWindow")) {
				if (argus.get("swfWindow").equals("new")) {
					newWindow = true;
				}
			}
			if (argus.containsKey("swfControl")) {
				String control = argus.get("swfControl");
				// Any unknown swfControl value falls back to no control.
				if (control.equals("keyboard")) swfControl = CONTROL_KEYBOARD;
				else if (control.equals("touchball")) swfControl = CONTROL_TOUCHBALL;
				else if (control.equals("sensor")) swfControl = CONTROL_SENSOR;
				else if (control.equals("choose")) swfControl = CONTROL_CHOOSE;
				else swfControl = CONTROL_NONE;
			}
			if (argus.containsKey("keysForSensor")) {
				keysForSensor = argus.get("keysForSensor");
			}
			if (argus.containsKey("keysForKeyboard")) {
				keysForKeyboard = argus.get("keysForKeyboard");
			}
			if (argus.containsKey("otherKeys")) {
				otherKeys = argus.get("otherKeys");
			}
			// otherKeysWidth becomes the key count of the longest row. When no row has keys,
			// otherKeys is cleared so setControl does not place an empty bottom row.
			ArrayList<ArrayList<Integer>> keys = KeyboardParameters.getKeys(otherKeys);
			if (keys != null) {
				for (int i = 0; i < keys.size(); i++) {
					if (keys.get(i) != null) {
						otherKeysWidth = Math.max(keys.get(i).size(), otherKeysWidth);
					}
				}
			}
			if (otherKeysWidth == 0) otherKeys = null;
		}
		/**
		 * Returns null when there is no "?"; otherwise the text after the first "?" is split into
		 * pairs on "&" and "=".
		 */
		public static HashMap<String, String> getUrlArguments(final String url) {
			if (!url.contains("?")) return null;
			return Utilities.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
		}
	}
	
}
