/*
 * Lays out a coloured title badge beside a single-line value text, with setters for both.
 * Disabling greys both parts; enabling restores their colours.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpActivity;

public class UpRoundRectLine extends LinearLayout{
	
	/**
	 * Kept so that enabling again can restore the title colour after it was greyed.
	 */
	private final int titleBg;
	public final UpRoundRectText titleView;
	public final TextView valueView;
	
	public UpRoundRectLine(Context context, int titleBackgroundColor, String title) {
		super(context);
		
		titleBg = titleBackgroundColor;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.TOP);
		int padding = (int)UpActivity.scale(5);
		this.setPadding(padding, padding, padding, padding);
		
		titleView = new UpRoundRectText(context);
		titleView.paint.setColor(titleBg);
		titleView.setText(title);

		valueView = new TextView(context);
		valueView.setTextColor(Color.DKGRAY);
		valueView.setBackgroundColor(Color.TRANSPARENT);
		valueView.setTextSize(12);
		valueView.setSingleLine(true);
		valueView.setPadding((int)UpActivity.scale(10), 0, 0, 0);

		this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Weight 1 gives the value text the width left over after the title.
		this.addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setValue(String value) {
		valueView.setText(value);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		if (enable) {
			titleView.paint.setColor(titleBg);
			valueView.setTextColor(Color.DKGRAY);
		} else {
			titleView.paint.setColor(Color.LTGRAY);
			valueView.setTextColor(Color.LTGRAY);
		}
		super.setEnabled(enable);
	}

}
