package torsalor.core.style;

import android.content.Context;

/** Drawing options from a "key:value;" string, e.g. "factor:1;" (scale applied when drawing). */
public class CanvasSheet {

	public final Context mContext;
	public final float factor;

	public CanvasSheet(Context context, String style) {
		mContext = context;
		final float f = new StyleSheet(context).parseStyle(style).getFloat("factor", 1f);
		factor = f > 0 ? f : 1f;
	}
}
