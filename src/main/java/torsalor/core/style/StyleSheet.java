/*
 * Parses "key:value;" style strings into a map of normalised keys and copies keys that have a
 * matching public String field into that field by reflection. The typed getters read the map and
 * turn values into pixels, floats, colours, padding boxes, gravities and platform animation ids.
 * parseStyle may be called more than once; each call merges over the earlier values. Values in
 * "dp" need mContext for the screen density.
 */
package torsalor.core.style;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/**
 * A parsed "key:value;key:value;" style. Later keys override earlier ones. Every key is kept
 * (read it with get("font-size")); keys with a public field below ("window-auto-hide" ->
 * window_auto_hide) are also copied there.
 */
public class StyleSheet {

	public final Context mContext;
	/**
	 * Holds every key parsed so far, normalised, so get works for keys that have no field.
	 */
	private final HashMap<String, String> mValues = new HashMap<String, String>();

	/**
	 * These fields hold raw strings and are set only by parseStyle, for a key whose dashes turned
	 * to underscores equal the field name; they stay "" ("visible" for visibility) until then.
	 */
	public String mode = "";
	public String format = "";
	public String label = "";
	public String path = "";
	public String visibility = "visible";
	public String background_color = "";
	public String horizontal_line = "";
	public String speed = "";
	public String z_index = "";
	public String repeat = "";
	public String delay = "";
	public String auto_hide = "";
	public String window_auto_hide = "";
	public String window_blur_behind = "";
	public String window_cancelable = "";
	public String window_dim_amount = "";
	public String window_fullscreen = "";
	public String window_modeless = "";
	public String window_outside_cancelable = "";
	public String window_show_wallpaper = "";
	public String window_split_screen = "";

	public StyleSheet(Context context) {
		mContext = context;
	}

	/** Splits a style string into normalised keys ("a_b" -> "a-b", lower case) and trimmed values. */
	static void parse(String style, HashMap<String, String> into) {
		if (style == null) return;
		final String[] items = style.split(";");
		for (int i = 0; i < items.length; i++) {
			final int colon = items[i].indexOf(':');
			if (colon <= 0) continue;
			final String key = normalise(items[i].substring(0, colon));
			// A key that is blank after trimming, as in " :x", is dropped.
			if (key.length() > 0) into.put(key, items[i].substring(colon + 1).trim());
		}
	}

	private static String normalise(String key) {
		// Locale.US keeps lower-casing the same in any device locale, e.g. where "I" would not
		// lower to "i".
		return key.trim().toLowerCase(Locale.US).replace('_', '-');
	}

	public StyleSheet parseStyle(String style) {
		// Parsing into a fresh map first means only this call's keys are copied to fields.
		final HashMap<String, String> parsed = new HashMap<String, String>();
		parse(style, parsed);
		mValues.putAll(parsed);
		for (String key : parsed.keySet()) {
			try {
				// getField finds only public fields. A key with no field throws
				// NoSuchFieldException, which the empty catch ignores, so such keys live only in
				// mValues.
				final Field field = StyleSheet.class.getField(key.replace('-', '_'));
				if (field.getType() == String.class) field.set(this, parsed.get(key));
			} catch (Exception e) {
			}
		}
		return this;
	}

	/** Raw value of a key ("font-size" or "font_size"); null if never set. */
	public String get(String key) {
		// Normalising here lets "font_size", "Font-Size" and "font-size" find the same value.
		return key == null ? null : mValues.get(normalise(key));
	}

	/** Pixels: "fillparent"/"matchparent" -> MATCH_PARENT, "wrapcontent" -> WRAP_CONTENT, "12" or "12px" as is, "12dp" scaled by density. */
	public int getPx(String key, int defaultValue) {
		return toPx(get(key), defaultValue);
	}

	private int toPx(String v, int defaultValue) {
		if (v == null || v.length() == 0) return defaultValue;
		// Removing underscores makes "fill_parent" and "match_parent" match; lower case accepts
		// "PX" and "DP".
		v = v.toLowerCase(Locale.US).replace("_", "");
		if (v.equals("fillparent") || v.equals("matchparent")) return ViewGroup.LayoutParams.MATCH_PARENT;
		if (v.equals("wrapcontent")) return ViewGroup.LayoutParams.WRAP_CONTENT;
		float scale = 1f;
		// Examples: "12px" gives 12; "12dp" at density 2.0 gives 24; "1.5dp" at density 3.0 gives
		// round(4.5) = 5. Text such as "auto" fails parseFloat and gives defaultValue.
		if (v.endsWith("px")) {
			v = v.substring(0, v.length() - 2);
		} else if (v.endsWith("dip") || v.endsWith("dp")) {
			v = v.substring(0, v.length() - (v.endsWith("dip") ? 3 : 2));
			scale = mContext.getResources().getDisplayMetrics().density;
		}
		try {
			return Math.round(Float.parseFloat(v.trim()) * scale);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** A number; a "px" suffix ("16px") is ignored. */
	public float getFloat(String key, float defaultValue) {
		try {
			// A missing key makes get return null; the NullPointerException lands in the catch and
			// yields defaultValue, as does text that isn't a number.
			return Float.parseFloat(get(key).toLowerCase(Locale.US).replace("px", "").trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** A colour ("#RRGGBB", "#AARRGGBB", "white", "transparent"). */
	public int getColor(String key, int defaultValue) {
		final String v = get(key);
		if (v == null || v.length() == 0) return defaultValue;
		// "transparent" is handled here before parseColor is tried.
		if (v.equalsIgnoreCase("transparent")) return Color.TRANSPARENT;
		try {
			return Color.parseColor(v);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/** A CSS-like box ("5", "5 10" or "5 10 5 10": top right bottom left) as {left, top, right, bottom} px, the order of View.setPadding. */
	public int[] getBox(String key) {
		final String v = get(key);
		final int[] box = new int[4];
		if (v == null || v.length() == 0) return box;
		// Examples: "5 10" gives top 5, right 10, bottom 5, left 10, returned as {10, 5, 10, 5};
		// "5 10 15" gives bottom 15 and left 10. A value that can't be parsed becomes 0, and
		// values beyond the fourth are ignored.
		final String[] p = v.trim().split("\\s+");
		final int[] px = new int[p.length];
		for (int i = 0; i < p.length; i++) px[i] = toPx(p[i], 0);
		final int top = px[0];
		final int right = p.length > 1 ? px[1] : top;
		final int bottom = p.length > 2 ? px[2] : top;
		final int left = p.length > 3 ? px[3] : right;
		box[0] = left;
		box[1] = top;
		box[2] = right;
		box[3] = bottom;
		return box;
	}

	/** text-align left|center|right with text-vertical-align top|middle|bottom. */
	public int getTextGravity() {
		return gravity(get("text-align"), get("text-vertical-align"));
	}

	private static int gravity(String h, String v) {
		// Any other value, including a missing one, centres horizontally. Vertically, only "top"
		// and "bottom" are matched, so "middle" and a missing key both give CENTER_VERTICAL.
		int gravity = "left".equalsIgnoreCase(h) ? Gravity.LEFT : ("right".equalsIgnoreCase(h) ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		gravity |= "top".equalsIgnoreCase(v) ? Gravity.TOP : ("bottom".equalsIgnoreCase(v) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
		return gravity;
	}

	/** "hidden" or "gone" -> View.GONE, anything else View.VISIBLE. */
	public int getVisibility(String key) {
		final String v = get(key);
		// A missing key gives VISIBLE.
		return "hidden".equalsIgnoreCase(v) || "gone".equalsIgnoreCase(v) ? View.GONE : View.VISIBLE;
	}

	public int getTop() {
		return getPx("top", 0);
	}

	public int getLeft() {
		return getPx("left", 0);
	}

	public int getWidth() {
		// Width and height default to MATCH_PARENT, while top, left and spacing default to 0.
		return getPx("width", ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public int getHeight() {
		return getPx("height", ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public float getAlpha() {
		// The alpha value is returned as parsed, without clamping.
		return getFloat("alpha", 1f);
	}

	public int getVerticalSpacing() {
		return getPx("vertical-spacing", 0);
	}

	public int getHorizontalSpacing() {
		return getPx("horizontal-spacing", 0);
	}

	/** window-align left|center|right with window-vertical-align top|middle|bottom. */
	public int getWindowGravity() {
		return gravity(get("window-align"), get("window-vertical-align"));
	}

	/** window-animation dialog|toast|translucent|activity|inputmethod as the platform's animation style; 0 for none. */
	public int getWindowAnimation() {
		final String a = get("window-animation");
		if ("dialog".equalsIgnoreCase(a)) return android.R.style.Animation_Dialog;
		if ("toast".equalsIgnoreCase(a)) return android.R.style.Animation_Toast;
		if ("translucent".equalsIgnoreCase(a)) return android.R.style.Animation_Translucent;
		if ("activity".equalsIgnoreCase(a)) return android.R.style.Animation_Activity;
		if ("inputmethod".equalsIgnoreCase(a)) return android.R.style.Animation_InputMethod;
		// A missing or unknown name gives 0.
		return 0;
	}

	public ViewGroup.LayoutParams getIconLayoutParams() {
		return new LinearLayout.LayoutParams(getPx("icon-width", ViewGroup.LayoutParams.WRAP_CONTENT), getPx("icon-height", ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public ViewGroup.LayoutParams getLabelLayoutParams() {
		// label-weight defaults to 0, so a label takes extra space only when a weight is set.
		return new LinearLayout.LayoutParams(getPx("label-width", ViewGroup.LayoutParams.WRAP_CONTENT), getPx("label-height", ViewGroup.LayoutParams.WRAP_CONTENT), getFloat("label-weight", 0f));
	}
}
