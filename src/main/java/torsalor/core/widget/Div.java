package torsalor.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Styled container: margin (with margin-background) around a box with border and
 * background-color, whose content area is innerLayout.
 */
public class Div extends LinearLayout {

	public final LinearLayout innerLayout;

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
		final HashMap<String, String> s = parse(style);
		String v;
		if ((v = s.get("visibility")) != null) {
			setVisibility(getVisibility(v));
		}
		if ((v = s.get("alpha")) != null) {
			setAlpha(getFloat(v, 1));
		}
		if ((v = s.get("margin")) != null) {
			final int[] m = getBox(v);
			setPadding(m[3], m[0], m[1], m[2]);
		}
		if ((v = s.get("margin-background")) != null) {
			setBackgroundColor(getColor(v));
		}
		if ((v = s.get("background-color")) != null) {
			mBox.setColor(getColor(v));
		}
		if ((v = s.get("border-width")) != null) {
			mBorderWidth = getPx(v);
		}
		if ((v = s.get("border-color")) != null) {
			mBorderColor = getColor(v);
		}
		mBox.setStroke(mBorderWidth, mBorderColor);
		if ((v = s.get("padding")) != null) {
			mPadding = getBox(v);
		}
		innerLayout.setPadding(mPadding[3] + mBorderWidth, mPadding[0] + mBorderWidth, mPadding[1] + mBorderWidth, mPadding[2] + mBorderWidth);
		final ViewGroup.LayoutParams lp = innerLayout.getLayoutParams();
		if ((v = s.get("width")) != null) {
			lp.width = getSize(v);
		}
		if ((v = s.get("height")) != null) {
			lp.height = getSize(v);
		}
		innerLayout.setLayoutParams(lp);
		innerLayout.invalidate();
	}

	// ====== style string helpers, shared by the core views ======

	/** "key:value;key:value;" into a map; keys lower-cased, both sides trimmed. */
	public static HashMap<String, String> parse(String style) {
		final HashMap<String, String> map = new HashMap<String, String>();
		if (style == null) {
			return map;
		}
		for (String item : style.split(";")) {
			final int colon = item.indexOf(':');
			if (colon > 0) {
				map.put(item.substring(0, colon).trim().toLowerCase(), item.substring(colon + 1).trim());
			}
		}
		return map;
	}

	public static int getColor(String value) {
		if (value == null || value.equals("") || value.equalsIgnoreCase("transparent")) {
			return Color.TRANSPARENT;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}

	public static float getFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.toLowerCase().replace("px", "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getPx(String value) {
		return Math.round(getFloat(value, 0));
	}

	/** "fillparent" / "wrapcontent" / a number of px. */
	public static int getSize(String value) {
		if (value.equalsIgnoreCase("fillparent") || value.equalsIgnoreCase("matchparent")) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (value.equalsIgnoreCase("wrapcontent")) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return getPx(value);
	}

	/** "a" or "top right bottom left" as {top, right, bottom, left}. */
	public static int[] getBox(String value) {
		final String[] parts = value.trim().split("\\s+");
		if (parts.length >= 4) {
			return new int[] { getPx(parts[0]), getPx(parts[1]), getPx(parts[2]), getPx(parts[3]) };
		}
		final int a = getPx(parts[0]);
		return new int[] { a, a, a, a };
	}

	public static int getVisibility(String value) {
		return value.equalsIgnoreCase("hidden") || value.equalsIgnoreCase("gone") ? View.GONE : View.VISIBLE;
	}
}
