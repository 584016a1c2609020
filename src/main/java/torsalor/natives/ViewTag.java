package torsalor.natives;

import android.content.Context;
import android.view.View;
import android.widget.Gallery;

import torsalor.core.style.StyleSheet;

/**
 * Style and effect descriptor stored as a native view's tag. For the "ThreeDGallery" effect the
 * style keys are rotation ("x y z" degrees), rotation-reverse ("false false false"), zoom,
 * zoom-reverse, horizontal-spacing and duration (ms).
 */
public class ViewTag {

	public final StyleSheet style;
	public final String effect;
	public final View view;

	public ViewTag(Context context, String style, int id, String effect, View view, boolean focusable) {
		this.style = new StyleSheet(context).parseStyle(style);
		this.effect = effect;
		this.view = view;
		if (id != 0) view.setId(id);
		if (focusable) view.setFocusable(true);
		final int duration = (int) this.style.getFloat("duration", 0);
		if (duration > 0 && view instanceof Gallery) ((Gallery) view).setAnimationDuration(duration);
	}
}
