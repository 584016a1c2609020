/*
 * Horizontal black bar of UpBlackTab labels that share its width equally at a fixed height of 54
 * scaled units. Each tab draws its own pressed and normal backgrounds and runs its own runnable on
 * tap.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpActivity;

/**
 * Black bar of equal-width text tabs; each tap runs the tab's runnable.
 */
public class UpTabBarBlack extends LinearLayout {
	
	public UpTabBarBlack(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.BLACK);
	}
	
	public void addTab(UpBlackTab tab) {
		// Width 0 with weight 1: three tabs on a 300 px bar get 100 px each.
		addView(tab, new LinearLayout.LayoutParams(0, (int) UpActivity.scale(54), 1));
	}
	
	public static class UpBlackTab extends TextView {
		public UpBlackTab(Context context, String label, final Runnable onClick) {
			super(context);
			setText(label);
			setTextColor(Color.LTGRAY);
			setTextSize(14);
			setGravity(Gravity.CENTER);
			setSingleLine(true);
			final StateListDrawable bg = new StateListDrawable();
			// Pressed state first: a StateListDrawable uses the first matching entry, and the
			// empty state set matches every state, so it has to come last.
			bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.DKGRAY));
			bg.addState(new int[]{}, new ColorDrawable(Color.BLACK));
			setBackgroundDrawable(bg);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null onClick leaves the tab inert.
					if (onClick != null) onClick.run();
				}
			});
		}
	}
	
}
