/*
 * Builds a colored prefix badge followed by a numeric text field, and keeps the public value field
 * in step with what is typed. Each text change parses the field through Utilities.getInt, with the
 * constructor's value as the second argument, then clamps the result to the range min to max.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import torsalor.core.utilities.Utilities;
import torsalor.up.UpActivity;

public class UpNumberInput extends LinearLayout {
	
	public int value = 0;
	private final EditText input;
	
	public UpNumberInput(Context context, String prefix, final int value_, final int min, final int max){
		super(context);
		value = value_;
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, (int)UpActivity.scale(20), 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		final UpRoundRectText title = new UpRoundRectText(context);
		title.paint.setColor(Color.parseColor("#0098C4"));
		title.setText(prefix);		
		input = new EditText(context){
			@Override
			protected void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {
				// Example: with min 1 and max 10, typing 25 stores 10 and typing 0 stores 1, while
				// the field's text stays as typed.
				UpNumberInput.this.value = Utilities.getInt(text.toString(), value_);
				if (UpNumberInput.this.value < min) {UpNumberInput.this.value = min;}
				if (UpNumberInput.this.value > max) {UpNumberInput.this.value = max;}
			}
		};
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		input.setGravity(Gravity.LEFT);		
		// A negative minimum enables the signed-number keyboard so a minus sign can be entered.
		if (min < 0) {
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else {
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}				
		// Setting the text fires onTextChanged, so value is clamped here as well.
		input.setText(String.valueOf(value_));		
		input.setPadding((int)UpActivity.scale(5), 0, 0, 0);
		this.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		this.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

}
