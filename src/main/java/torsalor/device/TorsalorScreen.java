/*
 * Serves screen queries and settings to a browser as a JavascriptInterface, working through the
 * context of the root view's view. Size and density come from that context's resources.
 * Orientation, full screen and the visible frame need the Activity, which getActivity() finds by
 * unwrapping the context, and those calls quietly do nothing when there is none. Child browsers
 * get a fresh instance on the same root view, and an inherited one also copies the last requested
 * orientation.
 */
package torsalor.device;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.RootViewInterface;

/**
 * Screen metrics, orientation and full screen of the Activity that holds a root view.
 */
public class TorsalorScreen implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Screen";

	private final RootViewInterface mRootView;

	/**
	 * The orientation last asked for: "portrait", "landscape" or "auto".
	 */
	public String screenOrientation = "auto";

	public TorsalorScreen(RootViewInterface rootView) {
		mRootView = rootView;
	}

	@Override
	public String getInterfaceName() {
		// The exposed name is the application's resources prefix followed by "Screen".
		return mRootView.getBrowser().application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		// Inheriting copies only the stored orientation string; getNewInterface leaves it at
		// "auto".
		final TorsalorScreen screen = new TorsalorScreen(mRootView);
		screen.screenOrientation = screenOrientation;
		return screen;
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorScreen(mRootView);
	}

	private Context getContext() {
		return mRootView.getView().getContext();
	}

	private Activity getActivity() {
		Context context = getContext();
		// Walks the chain of base contexts until it reaches an Activity; it returns null when the
		// chain ends without one.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public void setScreenOrientation(String orientation) {
		// Anything other than "portrait" or "landscape", including "auto" and null, lets the
		// system choose.
		int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if ("portrait".equalsIgnoreCase(orientation)) {
			requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("landscape".equalsIgnoreCase(orientation)) {
			requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		// The string is stored as given, so an unknown value is remembered even though it was
		// applied as unspecified.
		screenOrientation = orientation == null ? "auto" : orientation;
		final Activity activity = getActivity();
		if (activity != null) activity.setRequestedOrientation(requested);
	}

	public String getCurrentScreenOrientation() {
		// Any configuration that isn't landscape, including an undefined one, reports "portrait".
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}

	public void setFullScreen(boolean fullScreen) {
		final Activity activity = getActivity();
		if (activity == null) return;
		final Window window = activity.getWindow();
		if (fullScreen) {
			// The opposite flag is cleared first so the two flags never conflict.
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	public int getScreenWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}

	public float getScreenDensityScale() {
		return getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Height of the status bar in pixels; 0 while the window is full screen.
	 */
	public int getNoticeBarHeight() {
		// The order is: the full-screen flag, then the top of the visible frame, then the system
		// dimension. A frame top of 0, as before layout, falls through to that dimension.
		final Activity activity = getActivity();
		if (activity != null) {
			final Window window = activity.getWindow();
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) return 0;
			final Rect frame = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(frame);
			if (frame.top > 0) return frame.top;
		}
		// getIdentifier returns 0 when the resource isn't found, so the result is then 0.
		final int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
	}
}
