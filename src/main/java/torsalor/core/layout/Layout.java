/*
 * Builds the screen of an Activity as a vertical stack: a top strip, a middle row of left column,
 * browser area and right column, and a bottom strip. The constructor puts a BrowserDiv in the
 * browser area, with a cancelable parent whose cancel finishes the Activity. It adds a title bar
 * to the top strip and a status bar with a progress bar to the bottom one, and registers progress
 * and page-ready listeners on the browser to update them. addChild and removeChild place extra
 * views into these regions by name, and the style methods pass through to the BrowserDiv.
 */
package torsalor.core.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.core.browser.BrowserDiv;
import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.core.browser.clazz.PageReadyListeners;
import torsalor.core.browser.clazz.RootViewInterface;
import torsalor.core.style.StyleSheet;

/**
 * Root view of a stand-alone app Activity: title bar, the browser between left/right
 * columns, and a status bar with the loading progress. Cancelling the root browser
 * finishes the Activity.
 */
public class Layout extends FrameLayout implements RootViewInterface {

	/** A bar with one line of text and, for the status bar, a progress bar. */
	public static class Bar extends LinearLayout {

		private final TextView mText;
		/**
		 * Null for the title bar, which is built without progress; only the status bar's is set.
		 */
		private final ProgressBar mProgress;

		Bar(Context context, boolean withProgress) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Color.DKGRAY);
			// 4 dp converted to pixels and rounded; at density 2.0 this is 8 px on each side.
			final int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
			setPadding(padding, padding, padding, padding);
			mText = new TextView(context);
			mText.setTextColor(Color.WHITE);
			mText.setSingleLine(true);
			mText.setEllipsize(TextUtils.TruncateAt.END);
			// Zero width with weight 1: text and progress bar split the row equally when both
			// exist, and the text fills it alone otherwise.
			addView(mText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			if (withProgress) {
				mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				mProgress.setMax(100);
				addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			} else {
				mProgress = null;
			}
		}

		public void setStyle(String style) {
			// Each property is applied only when the parsed style contains it, so a style naming
			// only color leaves visibility and background as they are.
			final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
			if (s.get("visibility") != null) {
				setVisibility(s.getVisibility("visibility"));
			}
			if (s.get("background-color") != null) {
				setBackgroundColor(s.getColor("background-color", Color.TRANSPARENT));
			}
			if (s.get("color") != null) {
				mText.setTextColor(s.getColor("color", Color.TRANSPARENT));
			}
		}
	}

	public final Browser browser;
	public final Bar titleBar;
	public final Bar statusBar;

	private final BrowserDiv mBrowserDiv;
	/**
	 * The regions addChild and removeChild address by position name; center holds the BrowserDiv.
	 */
	private final LinearLayout top;
	private final LinearLayout middle;
	private final LinearLayout bottom;
	private final FrameLayout left;
	private final FrameLayout center;
	private final FrameLayout right;

	public Layout(final Activity activity) {
		super(activity);
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		top = new LinearLayout(activity);
		top.setOrientation(LinearLayout.VERTICAL);
		middle = new LinearLayout(activity);
		middle.setOrientation(LinearLayout.HORIZONTAL);
		bottom = new LinearLayout(activity);
		bottom.setOrientation(LinearLayout.VERTICAL);
		left = new FrameLayout(activity);
		center = new FrameLayout(activity);
		right = new FrameLayout(activity);

		middle.addView(left, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Zero width with weight 1, so the browser area gets whatever width the left and right
		// columns leave.
		middle.addView(center, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		middle.addView(right, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		layout.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1, so the middle row fills the height that the top and bottom
		// strips leave.
		layout.addView(middle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(bottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Time-based id returned by the BrowserParent below; the anonymous class captures this
		// final local.
		final String id = "id" + System.currentTimeMillis();
		mBrowserDiv = new BrowserDiv(activity, null, new BrowserParent() {
			@Override
			public String getParentId() {
				return id;
			}

			@Override
			public boolean isCancelable() {
				return true;
			}

			@Override
			public void doCancel() {
				// Cancelling the root browser closes the whole screen.
				activity.finish();
			}
		});
		// Assigned before the listeners below are registered on it.
		browser = mBrowserDiv.browser;
		center.addView(mBrowserDiv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		titleBar = new Bar(activity, false);
		// Shows the Activity title until the first page is ready.
		titleBar.mText.setText(activity.getTitle());
		top.addView(titleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		statusBar = new Bar(activity, true);
		bottom.addView(statusBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		browser.progressListeners.add(new LoadingProgressListeners.LoadingProgressListener() {
			@Override
			public void run(Context context, Browser b, int progress) {
				// statusBar was built with a progress bar, so mProgress is non-null here; progress
				// runs 0 to 100, matching setMax(100).
				statusBar.mProgress.setProgress(progress);
			}
		});
		browser.pageReadyListeners.add(new PageReadyListeners.PageReadyListener() {
			@Override
			public void run(Context context, Browser b, String url) {
				final String title = b.getTitle();
				// Falls back to the URL when the page has no title, e.g. an untitled page at
				// a.html shows "a.html" in both bars.
				titleBar.mText.setText(title == null || title.equals("") ? url : title);
				statusBar.mText.setText(url);
			}
		});
		// Gives the browser input focus once the view tree is assembled.
		browser.requestFocus();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public Browser getBrowser() {
		return browser;
	}

	@Override
	public Rect getRect() {
		final Rect rect = new Rect();
		// Fills rect with the window's visible display frame rather than this view's own bounds.
		getWindowVisibleDisplayFrame(rect);
		return rect;
	}

	// position: top, bottom, middle (honouring index; negative appends), left, browser, right or layout
	@Override
	public void addChild(String position, int index, View child) {
		// Names match ignoring case; an unknown name adds nothing, and a null position throws
		// NullPointerException. A negative index becomes -1, which appends; an index above the
		// child count makes addView throw.
		if (position.equalsIgnoreCase("top")) {
			top.addView(child, index >= 0 ? index : -1);
		} else if (position.equalsIgnoreCase("bottom")) {
			bottom.addView(child, index >= 0 ? index : -1);
		} else if (position.equalsIgnoreCase("middle")) {
			middle.addView(child, index >= 0 ? index : -1);
		} else if (position.equalsIgnoreCase("left")) {
			// The frame regions ignore index; a FrameLayout stacks children, so each later one
			// draws over the earlier ones.
			left.addView(child);
		} else if (position.equalsIgnoreCase("browser")) {
			center.addView(child);
		} else if (position.equalsIgnoreCase("right")) {
			right.addView(child);
		} else if (position.equalsIgnoreCase("layout")) {
			// Adds over the whole root, above the stacked regions.
			addView(child);
		}
	}

	@Override
	public void removeChild(String position, View child) {
		// The same position used in addChild must be given; naming another region leaves the view
		// where it is.
		if (position.equalsIgnoreCase("top")) {
			top.removeView(child);
		} else if (position.equalsIgnoreCase("bottom")) {
			bottom.removeView(child);
		} else if (position.equalsIgnoreCase("middle")) {
			middle.removeView(child);
		} else if (position.equalsIgnoreCase("left")) {
			left.removeView(child);
		} else if (position.equalsIgnoreCase("browser")) {
			center.removeView(child);
		} else if (position.equalsIgnoreCase("right")) {
			right.removeView(child);
		} else if (position.equalsIgnoreCase("layout")) {
			removeView(child);
		}
	}

	// animation: name of a platform animation resource, e.g. "fade_in", "slide_in_left"
	@Override
	public void startAnimation(String animation) {
		// Looks up a platform animation such as "fade_in"; getIdentifier gives 0 for an unknown
		// name, and then nothing is animated.
		final int id = getResources().getIdentifier(animation, "anim", "android");
		if (id != 0) {
			// Calls View.startAnimation(Animation), an overload, not this method.
			startAnimation(AnimationUtils.loadAnimation(getContext(), id));
		}
	}

	@Override
	public void stopAnimation() {
		clearAnimation();
	}

	@Override
	public void setStyle(String style) {
		// Styles the BrowserDiv only; the bars take their own style through Bar.setStyle.
		mBrowserDiv.setStyle(style);
	}

	@Override
	public String getStyle(String key) {
		return mBrowserDiv.getStyle(key);
	}

	@Override
	public StyleSheet getStyleSheet() {
		return mBrowserDiv.styleSheet;
	}
}
