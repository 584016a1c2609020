/*
 * A FrameButton with the shared button background and 5-pixel left and right padding; the
 * string-resource constructor resolves the text and then delegates to the String constructor.
 */
package torsalor.up.standard;

import android.content.Context;

import torsalor.up.R;
import torsalor.up.widget.FrameButton;

public class UpButton extends FrameButton {
	public UpButton(Context context, int textId, Runnable runnable) {
		this(context, context.getString(textId), runnable);
	}
	
	public UpButton(Context context, String text, Runnable runnable) {
		super(context, R.drawable.button, text, runnable);
		this.setPadding(5, 0, 5, 0);
	}
}
