package torsalor.core.style;

import android.content.Context;

import java.util.HashMap;

/** Drawing options from a "key:value;" string, e.g. "factor:1;" (scale applied when drawing). */
public class CanvasSheet {

	public final Context mContext;
	public final float factor;

	public CanvasSheet(Context context, String style) {
		mContext = context;
		final HashMap<String, String> values = new HashMap<String, String>();
		StyleSheet.parse(style, values);
		float f;
		try {
			f = Float.parseFloat(values.get("factor"));
		} catch (Exception e) {
			f = 1f;
		}
		factor = f > 0 ? f : 1f;
	}
}
