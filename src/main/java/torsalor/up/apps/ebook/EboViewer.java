/*
 * Shows an ebook full-screen as a dialog, taking it from a local file or from a downloaded, cached
 * copy. start() parses on a worker thread, then branches on the book's password type: a static
 * password prompt, a device-bound dynamic password prompt, or straight decoding. Each branch
 * decodes data off the UI thread and then builds the viewer on it. The viewer sizes the page to
 * the chosen orientation and overlays a bottom menu toggled by touch and keys. Dismissing it frees
 * the page view and parser and restores the screen orientation.
 */
package torsalor.up.apps.ebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.ebook.DrawableLine;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class EboViewer extends Dialog {
	
	private final Context mContext;
	private final TorsalorScreen mScreen;
	private final String mOriginalScreenOrientation;
	
	public final EBookView pageView;
	public final EBookMenu menuBar;
	
	@SuppressLint("DefaultLocale")
	public static void view(final Browser browser, final User user, String path) {
		if (path == null) return;
		// The scheme is matched case-insensitively; the original path is passed on unchanged.
		if (path.toLowerCase().startsWith("file://")) {
			start(browser, user, path);
		} else if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
			// A cache=false query parameter forces a new download instead of reusing the cached
			// copy.
			boolean forceDownload = (path.toLowerCase().contains("?cache=false") || path.toLowerCase().contains("&cache=false"));
			Storage.saveCacheAndRun(browser, path, forceDownload, new Utilities.CacheRunnable() {
				@Override
				public void run(final String eboPath) {
					((Activity) browser.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							start(browser, user, eboPath);						
						}
					});
				}
			}, user.id);
		} else {
			browser.application.error("Invalid scheme!");
		}
	}
	
	static void start(final Browser browser, final User user, final String eboPath) {
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				final EboParser parser = new EboParser(browser).parse(eboPath);
				browser.progressDialog.hide();
				// A static prompt is used only when the stored password is 32 characters long,
				// matching an MD5 hex digest. Any other type-1 book falls through to direct
				// decoding.
				if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
					((Activity) parser.browser.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password), parser, user);
							user.reportAppRun("ebo:" + parser.argu.eboId);
						}
					});
				} else if (parser.argu.passwordType == 2) {
					((Activity) parser.browser.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startWithDynamicPassword(parser, user);
							user.reportAppRun("ebo:" + parser.argu.eboId);
						}
					});
				} else {
					// No password is needed here, so decoding runs on this worker thread and only
					// the viewer is built on the UI thread.
					parser.browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
					parser.decodeData();
					((Activity) parser.browser.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parser.browser.progressDialog.hide();
							new EboViewer(parser, user);
							user.reportAppRun("ebo:" + parser.argu.eboId);
						}
					});
				}
			}
		}.start();
	}
	
	static void startWithDynamicPassword(final EboParser parser, final User user) {
		final TelephonyManager telephonyManager = (TelephonyManager) parser.browser.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId;
		// A null device ID is replaced by a fixed placeholder, so the derived password remains
		// computable.
		if (telephonyManager.getDeviceId() == null) {
			deviceId = "deviceId";
		} else {
			deviceId = telephonyManager.getDeviceId();
		}
		String dynamicPassword = Utilities.md5(deviceId + user.name + parser.argu.eboId, true);
		// Keeps the first three and last three hex characters. For a digest "a1b2…e9f0" this gives
		// "a1be9f" and the expected password is that six-character string. Its MD5 is stored for
		// the prompt to compare against.
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
		parser.argu.password = Utilities.md5(dynamicPassword, true);
		
		// Query URL carrying the user, device and book identifiers, handed to the prompt together
		// with the expected hash.
		final String url = "http://up3.example/ebo/dynamicPassword.php?" + user.getUrlGetArgu() + "&device=" + deviceId + "&ebo=" + parser.argu.eboId + "&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
		
		// The runnable runs once the prompt accepts; decryption here uses the plain index key,
		// since only type 1 mixes in typed input.
		DynamicPasswordPrompt prompt = new DynamicPasswordPrompt(parser.browser, parser.argu.password, url, new Runnable() {
			@Override
			public void run() {
				parser.browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				new Thread() {
					@Override
					public void run() {
						parser.decodeData();
						((Activity) user.mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								parser.browser.progressDialog.hide();
								new EboViewer(parser, user);
							}
						});
					}
				}.start();
			}
		});
		prompt.show();
	}
	
	static void startWithStaticPassword(String text, final EboParser parser, final User user) {
		Resources r = parser.browser.getContext().getResources();
		
		new SingleLinePromptDialog(parser.browser.getContext(), r.getDrawable(R.drawable.attention), TorsalorLanguage.TITLE_ALERT, text, "", InputType.TYPE_CLASS_TEXT, new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
			@Override
			public void run(String answer) {
				// The typed text is hashed and compared with the stored digest; only a match is
				// kept as the key input.
				String pass = Utilities.md5(answer, true);
				if (pass.equals(parser.argu.password)) {
					parser.staticPasswordInput = answer;
					parser.browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
					new Thread() {
						@Override
						public void run() {
							parser.decodeData();
							((Activity) user.mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									parser.browser.progressDialog.hide();
									new EboViewer(parser, user);
								}
							});
						}
					}.start();
				} else {
					// A wrong answer opens a new prompt with the error text, so the reader can
					// retry until correct or until the dialog is left.
					startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password_error), parser, user);
				}
			}
		});
	}
	
	EboViewer(final EboParser eboParser, final User user) {
		super(eboParser.browser.getContext(), android.R.style.Theme_Panel);
		
		mContext = eboParser.browser.getContext();
		mScreen = (TorsalorScreen) eboParser.browser.interfaceList.get(eboParser.browser.application.resources.prefix + "Screen");
		// Saved so the default orientation case and the dismiss listener can use and restore it.
		mOriginalScreenOrientation = mScreen.screenOrientation;
		
		int realWidth = mScreen.getScreenWidth();
		// Height excludes the notice bar. On a 1080×1920 screen with a 72-pixel bar and density
		// scale 3, portrait gives 360×616 page units.
		int realHeight = mScreen.getScreenHeight() - mScreen.getNoticeBarHeight();
		int width;
		int height;
		try {
			// 0 forces landscape, 1 forces portrait, and any other value keeps the current
			// orientation with matching width and height.
			switch (eboParser.argu.orientation) {
			case 0:
				mScreen.setScreenOrientation("landscape");
				width = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
				height = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
				break;
			case 1:
				mScreen.setScreenOrientation("portrait");
				width = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
				height = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
				break;
			default:
				if ("portrait".equals(mOriginalScreenOrientation)) {
					width = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
					height = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
				} else {
					width = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
					height = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
				}
			}
		} catch (Exception e) {
			eboParser.browser.exception(this.getClass().getName(), e);
			if ("portrait".equals(mOriginalScreenOrientation)) {
				width = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
				height = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
			} else {
				width = (int) (Math.max(realWidth, realHeight) / mScreen.getScreenDensityScale());
				height = (int) (Math.min(realWidth, realHeight) / mScreen.getScreenDensityScale());
			}
		}
		
		FrameLayout mLayout = new FrameLayout(mContext) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// A press within 100 pixels of the bottom edge, away from both side corners, opens
				// the menu and consumes the touch. A press higher up hides an open menu but still
				// reaches the page.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (event.getY() > getHeight() - 100) {
						if (!isMenuShowing()) {
							if (event.getX() < getWidth() - 100 && event.getX() > 100) {
								showMenu();
								return true;
							}
						}
					} else {
						if (isMenuShowing()) {
							hideMenu();
						}
					}
				}
				return false;
			}
		};
		
		mLayout.setBackgroundColor(Color.BLACK);
		// The same margin on all sides, with 20 added to the first value and 5 to the third.
		final String padding = (eboParser.argu.pagemargin + 20) + " " + eboParser.argu.pagemargin + " " + (eboParser.argu.pagemargin + 5) + " " + eboParser.argu.pagemargin;
		pageView = new EBookView(eboParser.browser, user, this.getClass().getName(), "width:" + width + ";height:" + height + ";color:" + eboParser.argu.fontcolor + ";font-size:" + eboParser.argu.fontsize + ";label-padding:" + padding + ";label:" + eboParser.argu.headertext + ";", eboParser.argu.tryFlip, new DrawableLine.DrawableGetter() {
			@Override
			public Drawable run(String path) {
				return eboParser.getDrawable(path);
			}
		}, eboParser.pageBack, eboParser.background);		
		mLayout.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		LinearLayout menuCover = new LinearLayout(mContext);
		menuCover.setBackgroundColor(Color.TRANSPARENT);
		menuCover.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity pins the menu bar to the screen's lower edge inside the full-size cover
		// layer.
		menuCover.setGravity(Gravity.BOTTOM);
		
		menuBar = new EBookMenu(pageView, new Runnable() {
			@Override
			public void run() {
				hideMenu();
			}
		}, eboParser.argu.menubg);
		menuBar.setVisibility(View.GONE);
		menuCover.addView(menuBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) UpActivity.scale(55)));
		mLayout.addView(menuCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		final Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		// Cleanup happens on every dismissal, releasing the view and archive and restoring
		// orientation.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				pageView.destroy();
				eboParser.destroy();
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});
		
		setContentView(mLayout);
		// The window is shown before its attributes are replaced so that it fills the screen.
		show();		
		
		final WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wlp.windowAnimations = android.R.style.Animation_Dialog;
		wlp.alpha = 1;
		wlp.gravity = Gravity.CENTER;
		wlp.width = LinearLayout.LayoutParams.FILL_PARENT;
		wlp.height = LinearLayout.LayoutParams.FILL_PARENT;
		window.setAttributes(wlp);
		
		try {
			// Text is loaded at the book's start index only when decoding produced it; load errors
			// appear as a toast.
			if (eboParser.argu.eboData != null) pageView.load(eboParser.argu.eboData, eboParser.argu.startIndex);
		} catch (Exception e) {
			eboParser.browser.application.toast(e.getLocalizedMessage());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the menu first and exits only if the menu is already hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (isMenuShowing()) {
        		this.hideMenu();
        	} else {
        		pageView.destroy();
            	this.dismiss();
        	}
        } else {
        	// Any other key opens the menu. Every key is consumed, so none reach the default
        	// dialog handling.
        	if (!isMenuShowing()) {
        		showMenu();
        	}
        }
        return true;
    }
	
	public boolean isMenuShowing() {
		return menuBar.getVisibility() == View.VISIBLE;
	}
	
	public void showMenu() {
		menuBar.setVisibility(View.VISIBLE);
	}
	
	public void hideMenu() {
		menuBar.setVisibility(View.GONE);
	}

}
