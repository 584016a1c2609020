/*
 * A full-width bar 1 pixel high, gray unless another color is passed; it sets its own LinearLayout
 * params.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpLine extends FrameLayout {
	public UpLine(Context context) {
		this(context, Color.GRAY);
	}
	public UpLine(Context context, int color) {
		super(context);
		this.setBackgroundColor(color);
		this.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}
}
