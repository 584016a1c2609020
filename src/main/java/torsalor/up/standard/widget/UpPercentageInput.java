/*
 * Shows a titled numeric field that edits a fraction as a whole percent, followed by a "%" label.
 * The constructor turns the fractional default into a percent for display with decimal2percent.
 * value() turns the typed percent back into a fraction and clamps it to the range given at
 * construction.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.utilities.Utilities;
import torsalor.up.UpActivity;

public class UpPercentageInput extends LinearLayout{
	
	private final EditText input;
	/**
	 * These are fractions, not percents. The default is passed on when value() reads the text, and
	 * min and max clamp its result.
	 */
	private final float mDefaultValue, mMin, mMax;
	
	public UpPercentageInput(final Context context, final String titleText, final float defaultValue, final float min, final float max) {
		super(context);
		
		mDefaultValue = defaultValue;
		mMin = min;
		mMax = max;
		
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, (int)UpActivity.scale(20), 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		final UpRoundRectText title = new UpRoundRectText(context);
		title.paint.setColor(Color.parseColor("#0098C4"));
		title.setText(titleText);
		
		input = new EditText(context);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		input.setGravity(Gravity.RIGHT);
		// Without the signed flag the keyboard has no minus sign, so negative percents can be
		// typed only when the range goes below zero. Neither input type allows a decimal point, so
		// only whole percents can be entered.
		if (min<0) {
			input.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
		} else {
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		input.setText(String.valueOf(decimal2percent(defaultValue)));
		input.setPadding((int)UpActivity.scale(5), 0, (int)UpActivity.scale(2), 0);
		
		final TextView percent = new TextView(context);
		percent.setBackgroundColor(Color.TRANSPARENT);
		percent.setPadding((int)UpActivity.scale(2), 0, 0, 0);
		percent.setTextSize(16);
		percent.setTextColor(Color.BLACK);
		percent.setSingleLine(true);
		percent.setSelectAllOnFocus(true);
		percent.setText("%");
		
		addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(input, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(percent, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
	}
	
	public float value() {
		// The whole percent from the text is divided by 100, so "35" gives 0.35.
		float value = (float)Utilities.getInt(input.getText().toString(), decimal2percent(mDefaultValue))/(float)100;
		// Clamping happens after the conversion. With max 1, the text "150" gives 1.5, which
		// returns as 1.0.
		if (value<mMin) value = mMin;
		if (value>mMax) value = mMax;
		return value;
	}
	
	/**
	 * Takes the digits after the decimal point in the float's string, padding one digit to two and
	 * cutting longer runs to two. The result is therefore truncated, not rounded: 0.999 gives 99.
	 */
	public static int decimal2percent(float decimal) {
		if (decimal<=-1) {
			return -100;
		} else if (decimal>=1) {
			return 100;
		} else {
			try {
				// Examples: 0.5 gives "0.5", then "5", padded to "50", so 50; 0.123 gives "123",
				// cut to "12", so 12; -0.25 gives "25", then "-25", so -25.
				String str = String.valueOf(decimal);
				str = str.substring(str.indexOf(".")+1);
				if (str.length()==1) {
					str += "0";
				} else if (str.length()>2) {
					str = str.substring(0, 2);
				}
				if (decimal<0) str = "-"+str;
				return Utilities.getInt(str, 100);
			} catch (Exception ex) {
				return 100;
			}
		}
	}

}
