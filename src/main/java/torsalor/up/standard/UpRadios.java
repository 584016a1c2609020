/*
 * Scrollable single-choice list in which each option becomes a row with a radio_on or radio_off
 * icon and its label. Tapping a row redraws every icon so that only the tapped one is on, and
 * records its index in currentSelected, which callers read to get the choice.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import torsalor.up.R;

public class UpRadios extends ScrollView {
  	
	/**
	 * Index of the chosen option; it stays 0 when defaultSelected is out of range, including when
	 * options is empty.
	 */
	public int currentSelected = 0;
	/**
	 * One icon per option, in the same order as options, so a click can reset all of them.
	 */
	private final ImageView[] icons;
	
	public UpRadios(Context context, String[] options, int defaultSelected) {
		super(context);
		if (defaultSelected >= 0 && defaultSelected < options.length) currentSelected = defaultSelected;
		icons = new ImageView[options.length];
		
		final LinearLayout layout = new LinearLayout(context);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setBackgroundColor(Color.TRANSPARENT);
	    layout.setPadding(5, 5, 5, 5);
	    for (int index=0; index<options.length; index+=1) {
	    	LinearLayout line = new LinearLayout(context);
	    	line.setOrientation(LinearLayout.HORIZONTAL);
	    	line.setPadding(5, 5, 5, 5);
	    	line.setBackgroundColor(Color.TRANSPARENT);
	    	ImageView icon = new ImageView(context);
	    	icon.setBackgroundResource(index == currentSelected ? R.drawable.radio_on : R.drawable.radio_off);
	    	line.addView(icon, new LinearLayout.LayoutParams(48, 48));
			icons[index] = icon;
	    	TextView text = new TextView(context);
	    	text.setBackgroundColor(Color.TRANSPARENT);
	    	text.setTextSize(16);
	    	text.setTextColor(Color.DKGRAY);
	    	text.setGravity(Gravity.CENTER_VERTICAL);
	    	text.setText(options[index]);
	    	line.addView(text, new LinearLayout.LayoutParams(-1, -1, 1));
	    	// Copied into a final local so that each listener keeps its own row index while the
	    	// loop variable moves on.
	    	final int buttonIndex = index;
			line.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Example: with three options and a tap on row 2, icons 0 and 1 get radio_off
					// and icon 2 gets radio_on.
					for (int i=0; i<icons.length; i+=1) icons[i].setBackgroundResource(i == buttonIndex ? R.drawable.radio_on : R.drawable.radio_off);
					currentSelected = buttonIndex;
				}
			});
	    	layout.addView(line, new LinearLayout.LayoutParams(-1, -2));
	    }
	    layout.setBackgroundColor(Color.TRANSPARENT);
	    this.addView(layout, new LinearLayout.LayoutParams(-1, -2));
	    
	    setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	}
	
}
