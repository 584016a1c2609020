/*
 * Draws a tappable row with a check icon and a label, and keeps the checked state in the public
 * isChecked field. A tap anywhere on the row flips the field and swaps the icon between the on and
 * off drawables, so callers read the field afterwards; assigning the field directly does not
 * redraw the icon.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;

public class UpCheckBox extends LinearLayout {
	
	public boolean isChecked = true;
	
	public UpCheckBox(Context context, int id, boolean isChecked) {
		this(context, context.getString(id), isChecked);
	}
	
	public UpCheckBox(Context context, String text, boolean isChecked) {
		super(context);
		this.isChecked = isChecked;
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setPadding(10, 10, 10, 10);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		final ImageView icon = new ImageView(context);
		icon.setBackgroundResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
		// The icon is a square whose side is 48 passed through UpActivity.scale, cast to int so
		// any fraction is dropped.
		final int iconSize = (int)UpActivity.scale(48);
		this.addView(icon, new LayoutParams(iconSize, iconSize));
		
		final TextView title = new TextView(context);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(16);
		title.setTextColor(Color.DKGRAY);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setText(text);
		// Weight 1 lets the label take all the width the icon leaves.
		this.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));		
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UpCheckBox.this.isChecked = !UpCheckBox.this.isChecked;
				icon.setBackgroundResource(UpCheckBox.this.isChecked ? R.drawable.check_on : R.drawable.check_off);
			}
		});
	}
	

}
