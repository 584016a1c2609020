/*
 * Builds a frame that stacks three full-size children in the order they are added: the Browser, a
 * vertical overlay layout and a hidden cover frame, so each later child draws above the earlier
 * ones. The cover frame is also handed to the browser's containerDiv. setStyle parses each style
 * into the kept StyleSheet for later reads, but applies to this view only the keys in the current
 * string.
 */
package torsalor.core.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.style.StyleSheet;

/**
 * A styled box holding a Browser. innerLayout lies over the page for overlays (progress bars ...),
 * coverLayout over everything for full-screen custom views (video).
 */
public class BrowserDiv extends FrameLayout {

	public final Browser browser;
	public final LinearLayout innerLayout;
	public final FrameLayout coverLayout;
	public final StyleSheet styleSheet;

	public BrowserDiv(Context context, Browser parent, BrowserParent browserParent) {
		super(context);
		styleSheet = new StyleSheet(context);

		browser = new Browser(context, parent, null, browserParent);
		addView(browser, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		addView(innerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		coverLayout = new FrameLayout(context);
		// The cover frame starts GONE, so it takes no space and gets no touches until something
		// shows it.
		coverLayout.setVisibility(View.GONE);
		addView(coverLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This must come after coverLayout is created, or the browser would receive null.
		browser.containerDiv.coverLayout = coverLayout;
	}

	/** Applies a "key:value;" style: visibility, background-color, padding, opacity; every key stays readable with getStyle. */
	public void setStyle(String style) {
		styleSheet.parseStyle(style);
		// A fresh sheet holds only this call's keys, so keys set by earlier calls are not applied
		// again.
		final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
		final String visibility = s.get("visibility");
		if (visibility != null) {
			// "hidden" keeps the layout space, "gone" or "none" drops it, and any other value,
			// e.g. "block", makes the box visible.
			if (visibility.equalsIgnoreCase("hidden")) setVisibility(View.INVISIBLE);
			else if (visibility.equalsIgnoreCase("gone") || visibility.equalsIgnoreCase("none")) setVisibility(View.GONE);
			else setVisibility(View.VISIBLE);
		}
		if (s.get("background-color") != null) {
			setBackgroundColor(s.getColor("background-color", Color.TRANSPARENT));
		}
		if (s.get("padding") != null) {
			final int[] box = s.getBox("padding");
			// The four box entries go to setPadding as left, top, right, bottom.
			setPadding(box[0], box[1], box[2], box[3]);
		}
		if (s.get("opacity") != null) {
			setAlpha(s.getFloat("opacity", 1f));
		}
	}

	public String getStyle(String key) {
		return styleSheet.get(key);
	}
}
