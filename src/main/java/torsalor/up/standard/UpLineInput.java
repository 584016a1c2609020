/*
 * Builds a labelled one-line text field: an optional gray title on the left and, filling the
 * remaining width, a transparent EditText with a 2-pixel dark underline beneath it.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpLineInput extends LinearLayout {

	/**
	 * title, hint and defaultValue may each be null, which skips them. inputType is applied only
	 * when it is above zero, so 0 keeps the EditText's default type.
	 */
	public UpLineInput(Context context, String title, String hint, String defaultValue, int inputType) {
		super(context);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(8, 8, 8, 8);

		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setTextSize(16);
			titleView.setTextColor(Color.GRAY);
			titleView.setPadding(0, 0, 20, 0);
			titleView.setSingleLine(true);
			titleView.setText(title);
			this.addView(titleView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundColor(Color.TRANSPARENT);
		
		input = new EditText(context);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setPadding(0, 0, 0, 2);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		if (hint != null) input.setHint(hint);
		if (defaultValue != null) input.setText(defaultValue);
		if (inputType > 0) input.setInputType(inputType);
		frame.addView(input, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		FrameLayout line = new FrameLayout(context);
		line.setBackgroundColor(Color.DKGRAY);
		// The input's background is transparent, so this 2-pixel strip is the only visible edge of
		// the field.
		frame.addView(line, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2));
		
		this.addView(frame, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
	
	/**
	 * Reads the field directly. After a setValue from a background thread, it may return the old
	 * text until the posted update runs.
	 */
	public String getValue() {
		return input.getText().toString();
	}
	/**
	 * Posts the change to the Activity's UI thread, so the Context must be an Activity; a null
	 * value clears the field.
	 */
	public void setValue(final String value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				input.setText(value == null ? "" : value);
			}
		});
	}
	
	private final EditText input;
}
