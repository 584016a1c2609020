/*
 * Builds a two-pixel-tall divider from a dark one-pixel strip stacked above a light one, each
 * spanning the parent's width.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpDoubleLine extends LinearLayout {
	
	public UpDoubleLine(Context context){
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		final FrameLayout dark = new FrameLayout(context);
		dark.setBackgroundColor(Color.parseColor("#222222"));
		this.addView(dark, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		final FrameLayout light = new FrameLayout(context);
		light.setBackgroundColor(Color.parseColor("#EEEEEE"));
		this.addView(light, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		// The row's own height of 2 matches the two 1-pixel strips exactly, so neither strip is
		// clipped.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2));
	}

}
