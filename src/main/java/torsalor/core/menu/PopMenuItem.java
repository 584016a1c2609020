package torsalor.core.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;

import torsalor.core.widget.Div;

/**
 * One row of a PopMenu: its style gives label, font-size, color, background-color and padding;
 * the runnable is run when the row is tapped.
 */
public class PopMenuItem extends TextView {

	final Runnable mRunnable;

	public PopMenuItem(Context context, String id, Runnable runnable, String style, String extra1, String extra2) {
		super(context);
		mRunnable = runnable;
		final HashMap<String, String> s = Div.parse(style);
		String v;
		setText((v = s.get("label")) != null ? v : id);
		setTextSize((v = s.get("font-size")) != null ? Div.getFloat(v, 16) : 16);
		setTextColor((v = s.get("color")) != null ? Div.getColor(v) : Color.BLACK);
		setBackgroundColor((v = s.get("background-color")) != null ? Div.getColor(v) : Color.TRANSPARENT);
		final int[] p = Div.getBox((v = s.get("padding")) != null ? v : "12 16 12 16");
		setPadding(p[3], p[0], p[1], p[2]);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
}
