/*
 * Same single-choice control as the vertical list, but the options sit side by side in a
 * horizontally scrolling row. The selection lives in the public currentSelected field, and only
 * clicks keep the icons in step with it.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;

public class UpRadiosH extends HorizontalScrollView{
	
	/**
	 * Stays 0 when defaultIndex is out of range or options is empty. Assigning the field from
	 * outside leaves the icons unchanged.
	 */
	public int currentSelected = 0;
	/**
	 * One icon per option, indexed like options, so each click handler can switch all of them.
	 */
	private final ImageView[] icons;
	
	public UpRadiosH(Context context, final String[] options, int defaultIndex) {
		super(context);
		
		if (defaultIndex>=0 && defaultIndex<options.length) currentSelected = defaultIndex;
		icons = new ImageView[options.length];
		
		final LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setBackgroundColor(Color.TRANSPARENT);
		linear.setPadding(5, 5, 5, 5);
		
		for (int i=0;i<options.length;i++) {
			final LinearLayout view = new LinearLayout(context);
			view.setOrientation(LinearLayout.HORIZONTAL);
			view.setPadding(5, 5, 5, 5);
			view.setBackgroundColor(Color.TRANSPARENT);
			
			final ImageView icon = new ImageView(context);
			// Only the option matching currentSelected starts with the "on" icon.
			icon.setBackgroundResource((i==currentSelected) ? R.drawable.radio_on : R.drawable.radio_off);
			// 48 by 48 pixels, unscaled.
			view.addView(icon, new LinearLayout.LayoutParams(48, 48));
			this.icons[i] = icon;
			
			final TextView text = new TextView(context);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setTextSize(16);
			text.setTextColor(Color.DKGRAY);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setText(options[i]);
			view.addView(text, new LinearLayout.LayoutParams(-1,-1, 1));
			
			// Final copy of the loop index, used by the listener to know which option was tapped.
			final int index = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches every icon off except the tapped one, then stores the index callers
					// will read.
					for (int i=0;i<icons.length;i++) icons[i].setBackgroundResource((i==index) ? R.drawable.radio_on : R.drawable.radio_off);
					currentSelected = index;
				}
			});
		    
		    linear.addView(view, new LinearLayout.LayoutParams(-1,-2));
		}
		linear.setBackgroundColor(Color.TRANSPARENT);
		
		addView(linear, new LinearLayout.LayoutParams(-1, -2));
		
		this.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
	}
	
}
