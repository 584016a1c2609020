/*
 * Builds a tappable check box row: a 48-unit check icon followed by a title. A tap anywhere on the
 * row flips isChecked and swaps the icon between check_on and check_off.
 */
package torsalor.up.standard;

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

	/**
	 * Public and writable, but assigning it directly leaves the icon as it was; the icon follows
	 * the field only through the row's click listener.
	 */
	public boolean isChecked = false;

	public UpCheckBox(Context context, int titleId, boolean isChecked) {
		this(context, context.getString(titleId), isChecked);
	}

	public UpCheckBox(Context context, String title, boolean isChecked) {
		super(context);
		this.isChecked = isChecked;
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setPadding(10, 10, 10, 10);
		this.setBackgroundColor(Color.TRANSPARENT);

		final ImageView icon = new ImageView(context);
		icon.setBackgroundResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
		int size = (int) UpActivity.scale(48);
		this.addView(icon, new LinearLayout.LayoutParams(size, size));

		TextView titleView = new TextView(context);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.DKGRAY);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText(title);
		// The title is the only weighted child, so it fills the width the icon leaves.
		this.addView(titleView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UpCheckBox.this.isChecked = !UpCheckBox.this.isChecked;
				icon.setBackgroundResource(UpCheckBox.this.isChecked ? R.drawable.check_on : R.drawable.check_off);
			}
		});
	}
}
