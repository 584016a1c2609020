package torsalor.core.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import torsalor.core.style.StyleSheet;

/**
 * One row of a PopMenu: its style gives label, font-size, color, background-color and padding;
 * the runnable is run when the row is tapped.
 */
public class PopMenuItem extends TextView {

	final Runnable mRunnable;

	public PopMenuItem(Context context, String id, Runnable runnable, String style, String extra1, String extra2) {
		super(context);
		mRunnable = runnable;
		final StyleSheet s = new StyleSheet(context).parseStyle(style);
		setText(s.get("label") != null ? s.get("label") : id);
		setTextSize(s.getFloat("font-size", 16));
		setTextColor(s.getColor("color", Color.BLACK));
		setBackgroundColor(s.getColor("background-color", Color.TRANSPARENT));
		final int[] p = s.get("padding") != null ? s.getBox("padding") : new int[] { 16, 12, 16, 12 };
		setPadding(p[0], p[1], p[2], p[3]);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
}
