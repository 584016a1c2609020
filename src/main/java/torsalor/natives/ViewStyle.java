/*
 * Copies a parsed StyleSheet onto native TextViews and ImageViews. For text it sets the label,
 * colour, size, weight, alignment, wrapping and padding; for images it sets the image. Both get a
 * background through setBackground. Weight, alignment, wrapping, padding and the image scale type
 * are set on every call, while the other properties keep the view's current values when the style
 * gives none.
 */
package torsalor.natives;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * Applies a StyleSheet to native views.
 */
public class ViewStyle {

	/** label (text), color, font-size, font-weight, text-align, white-space, label-padding, background-color. */
	public static void setTextViewStyle(Browser browser, TextView view, StyleSheet style) {
		// A blank label keeps the view's current text.
		if (style.label != null && style.label.trim().length() > 0) view.setText(style.label);
		view.setTextColor(style.getColor("color", view.getCurrentTextColor()));
		final int size = style.getPx("font-size", 0);
		// The size is passed as pixels so it is not scaled again; 0 or a missing value keeps the
		// current size.
		if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// Any value but "bold" resets the view to normal, even if it was bold before.
		view.setTypeface(Typeface.DEFAULT, "bold".equalsIgnoreCase(style.get("font-weight")) ? Typeface.BOLD : Typeface.NORMAL);
		view.setGravity(style.getTextGravity());
		// Only "nowrap" makes the view single-line; any other value makes it multi-line again.
		view.setSingleLine("nowrap".equalsIgnoreCase(style.get("white-space")));
		final int[] padding = style.getBox("label-padding");
		view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		setBackground(browser, view, style);
	}

	/** icon-url (the image) and background-color. */
	public static void setImageViewStyle(Browser browser, ImageView view, StyleSheet style) {
		final Drawable icon = TorsalorDrawable.getDrawable(browser, style.get("icon-url"));
		if (icon != null) view.setImageDrawable(icon);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setBackground(browser, view, style);
	}

	private static void setBackground(Browser browser, View view, StyleSheet style) {
		final Drawable background = TorsalorDrawable.getDrawable(browser, style.get("background-color"));
		// When no drawable results, the current background stays.
		if (background != null) view.setBackgroundDrawable(background);
	}
}
