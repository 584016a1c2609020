/*
 * Draws a full-width divider 2 pixels tall: a 1-pixel dark row stacked above a 1-pixel light row.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpDoubleLine extends LinearLayout {

	public UpDoubleLine(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		FrameLayout semi = new FrameLayout(context);
		semi.setBackgroundColor(Color.parseColor("#222222"));
		this.addView(semi, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		semi = new FrameLayout(context);
		semi.setBackgroundColor(Color.parseColor("#EEEEEE"));
		this.addView(semi, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		// The divider sets its own LinearLayout params to the combined 2-pixel height; adding it
		// to a parent with explicit params replaces these.
		this.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2));
	}
}
