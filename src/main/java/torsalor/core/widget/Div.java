/*
 * Builds a styled box from two nested layouts. The outer layout's padding acts as the margin and
 * its background as margin-background. innerLayout draws mBox for the fill and border, and its
 * padding holds the content inside that border. setStyle changes only the keys the style contains,
 * and border and padding are kept in fields so a later partial style keeps the earlier values.
 */
package torsalor.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.core.style.StyleSheet;

/**
 * Styled container: margin (with margin-background) around a box with border and
 * background-color, whose content area is innerLayout.
 */
public class Div extends LinearLayout {

	public final LinearLayout innerLayout;

	/**
	 * The drawable is innerLayout's background, so the fill and border stroke surround the
	 * content.
	 */
	private final GradientDrawable mBox = new GradientDrawable();
	private int mBorderWidth = 0;
	private int mBorderColor = Color.TRANSPARENT;
	private int[] mPadding = new int[] { 0, 0, 0, 0 };

	public Div(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(VERTICAL);
		mBox.setColor(Color.TRANSPARENT);
		innerLayout.setBackgroundDrawable(mBox);
		addView(innerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setStyle(String style) {
		final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
		if (s.get("visibility") != null) {
			setVisibility(s.getVisibility("visibility"));
		}
		if (s.get("alpha") != null) {
			setAlpha(s.getFloat("alpha", 1));
		}
		if (s.get("margin") != null) {
			final int[] m = s.getBox("margin");
			// The margin is the outer layout's padding, so margin-background shows in that space.
			setPadding(m[0], m[1], m[2], m[3]);
		}
		if (s.get("margin-background") != null) {
			setBackgroundColor(s.getColor("margin-background", Color.TRANSPARENT));
		}
		if (s.get("background-color") != null) {
			mBox.setColor(s.getColor("background-color", Color.TRANSPARENT));
		}
		if (s.get("border-width") != null) {
			mBorderWidth = s.getPx("border-width", 0);
		}
		if (s.get("border-color") != null) {
			mBorderColor = s.getColor("border-color", Color.TRANSPARENT);
		}
		// The stroke is reapplied on every call from the stored width and color, so a style that
		// sets only one of them keeps the other.
		mBox.setStroke(mBorderWidth, mBorderColor);
		if (s.get("padding") != null) {
			mPadding = s.getBox("padding");
		}
		// The border width is added to each side so content doesn't sit under the stroke; padding
		// 4 with border 2 gives 6.
		innerLayout.setPadding(mPadding[0] + mBorderWidth, mPadding[1] + mBorderWidth, mPadding[2] + mBorderWidth, mPadding[3] + mBorderWidth);
		// These params come from the addView in the constructor, so they exist; width or height
		// left out keep their earlier values.
		final ViewGroup.LayoutParams lp = innerLayout.getLayoutParams();
		if (s.get("width") != null) {
			lp.width = s.getPx("width", 0);
		}
		if (s.get("height") != null) {
			lp.height = s.getPx("height", 0);
		}
		innerLayout.setLayoutParams(lp);
		innerLayout.invalidate();
	}
}
