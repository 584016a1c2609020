/*
 * Builds a transparent, empty spacer sized by LinearLayout params; the height-only constructor
 * spans the parent's width with no weight.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpBlank extends FrameLayout {
	
	public UpBlank(Context context, int height){
		this(context, LinearLayout.LayoutParams.MATCH_PARENT, height, 0);
	}
	
	public UpBlank(Context context, int width, int height, int weight) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		// A weight of zero or less keeps the size fixed instead of sharing spare space.
		if (weight > 0) {
			this.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
		} else {
			this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
	}

}
