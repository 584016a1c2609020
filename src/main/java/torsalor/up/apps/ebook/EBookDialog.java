/*
 * Shows a full-screen reader dialog that sets the screen orientation from the arguments, lays a
 * page view under a hidden bottom menu bar, and loads the book text into the page. The constructor
 * works out the page width and height in density-independent units from the screen size less the
 * notice bar. It passes them to the page view in a style string, together with colours, font size,
 * margins and header text. It then shows the dialog and fetches the content. On dismiss, the page
 * view is destroyed and the orientation saved at construction is restored.
 */
package torsalor.up.apps.ebook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.device.TorsalorScreen;
import torsalor.up.UpActivity;
import torsalor.up.user.User;

public class EBookDialog extends Dialog {

	public final EBookView pageView;
	public final EBookMenu menuBar;

	private final Browser mBrowser;
	private final Context mContext;

	private final TorsalorScreen mScreen;
	/**
	 * Captured before any orientation change so that the dismiss listener can put it back.
	 */
	private final String mOriginalScreenOrientation;

	public EBookDialog(final Browser browser, final User user, final EBookArguments argu) {
		super(browser.getContext(), android.R.style.Theme_Panel);
		mBrowser = browser;
		mContext = browser.getContext();
		mScreen = (TorsalorScreen) browser.interfaceList.get(browser.application.resources.prefix + "Screen");
		mOriginalScreenOrientation = mScreen.screenOrientation;

		int w, h;
		int width = mScreen.getScreenWidth();
		// The notice bar is subtracted so that the page fits the area below it.
		int height = mScreen.getScreenHeight() - mScreen.getNoticeBarHeight();
		try {
			// A value of 0 forces landscape and gives w the longer side. A value of 1 forces
			// portrait and gives w the shorter side. For example, with width 1080, a height of
			// 1920 minus a 60 bar giving 1860, and scale 3, landscape gives w=620 and h=360.
			switch (argu.orientation) {
			case 0:
				mScreen.setScreenOrientation("landscape");
				w = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
				h = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
				break;
			case 1:
				mScreen.setScreenOrientation("portrait");
				w = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
				h = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
				break;
			// Any other value leaves the orientation alone and sizes the page to match it. Every
			// orientation string other than "portrait" is treated as landscape.
			default:
				if ("portrait".equals(mOriginalScreenOrientation)) {
					w = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
					h = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
				} else {
					w = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
					h = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
				}
			}
		} catch (final Exception e) {
			browser.exception(getClass().getName(), e);
			if ("portrait".equals(mOriginalScreenOrientation)) {
				w = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
				h = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
			} else {
				w = (int) (Math.max(width, height) / mScreen.getScreenDensityScale());
				h = (int) (Math.min(width, height) / mScreen.getScreenDensityScale());
			}
		}

		final FrameLayout mLayout = new FrameLayout(mContext) {
			// A touch near the bottom edge opens the menu; a touch elsewhere closes it.
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					// The bottom band is 100 raw pixels, with no density scaling. Returning true
					// takes the down gesture away from the page only when it opens the menu. A
					// touch in the band within 100 pixels of either side passes through. Touches
					// above the band return false, so the page still gets them after the menu
					// hides.
					if (ev.getY() > getHeight() - 100) {
						if (!isMenuShowing() && ev.getX() < getWidth() - 100 && ev.getX() > 100) {
							showMenu();
							return true;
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

		// Each background falls back to plain white when getDrawable cannot load it.
		final Drawable pageBack = getDrawable(argu.pageback);
		final Drawable background = getDrawable(argu.background);

		String margin = (argu.pagemargin + 20) + " " + argu.pagemargin + " " + (argu.pagemargin + 5) + " " + argu.pagemargin;
		// The style string carries the computed w and h plus the colours, font size, a four-value
		// label-padding built from pagemargin, and the header label.
		pageView = new EBookView(browser, user, getClass().getName(),
				"width:" + w + ";height:" + h + ";" + "background-color:" + argu.pageback + ";" + "label-background-color:" + argu.background + ";" + "color:" + argu.fontcolor + ";" + "font-size:" + argu.fontsize + ";" + "label-padding:" + margin + ";" + "label:" + argu.headertext + ";",
				argu.tryFlip, null, pageBack, background);
		mLayout.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		// A transparent full-size overlay with bottom gravity pins the menu bar to the lower edge
		// above the page.
		final LinearLayout menuCover = new LinearLayout(mContext);
		menuCover.setBackgroundColor(Color.TRANSPARENT);
		menuCover.setOrientation(LinearLayout.VERTICAL);
		menuCover.setGravity(Gravity.BOTTOM);
		// The runnable lets menu actions close the menu through the same hideMenu used here.
		menuBar = new EBookMenu(pageView, new Runnable() {
			@Override
			public void run() {
				hideMenu();
			}
		}, argu.menubg);
		// The menu bar's visibility is the only menu state. isMenuShowing, showMenu and hideMenu
		// all read or write it.
		menuBar.setVisibility(View.GONE);
		menuCover.addView(menuBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UpActivity.scale(55)));
		mLayout.addView(menuCover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final Window window = this.getWindow();
		// Android requires window features to be requested before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		// Back does not cancel the dialog on its own; onKeyDown decides what it does.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				pageView.destroy();
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});

		this.setContentView(mLayout);
		this.show();

		// The window is stretched to full size and fully opaque once the dialog is shown.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1f;
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);

		try {
			// The URL is resolved to absolute and read with the given encoding. A null result
			// leaves the page empty. Any exception is shown as a toast while the dialog stays
			// open.
			final String data = browser.urlListeners.getContentWithEncoding(browser.urlListeners.getAbsoluteUrl(argu.url), argu.encoding);
			if (data != null) {
				pageView.load(data, argu.startIndex);
			}
		} catch (Exception e) {
			browser.application.toast(e.getLocalizedMessage());
		}
	}

	private Drawable getDrawable(String path) {
		Drawable result = new ColorDrawable(Color.WHITE);
		final String check = path.toLowerCase().trim();
		if (check.startsWith("file:///android_asset/")) {
			result = TorsalorDrawable.getDrawable(mBrowser, path, result);
		} else if (check.startsWith("file://")) {
			final Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(path, 720);
			if (bitmap != null) {
				result = new BitmapDrawable(bitmap);
			}
		} else {
			result = TorsalorDrawable.getDrawable(mBrowser, path, result);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMenuShowing()) {
				hideMenu();
			} else {
				pageView.destroy();
				this.dismiss();
			}
		} else if (!isMenuShowing()) {
			showMenu();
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
