/*
 * Builds a form row with an optional gray label on the left and a single-line, borderless text
 * field filling the rest. Callers read the text with getValue and replace it with setValue, which
 * posts the change to the UI thread of the Activity behind the context, so the context must be an
 * Activity.
 */
package torsalor.up.standard.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpActivity;

public class UpLineInput extends LinearLayout{
	
	public final TextView titleView;
	public final EditText input;
	
	/**
	 * The int title is a string resource id, resolved before delegating.
	 */
	public UpLineInput(Context context, int title, String hint, String value, int inputType){
		this(context, context.getString(title), hint, value, inputType);
	}
	
	public UpLineInput(Context context, String title, String hint, String value, int inputType){
		super(context);	
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding((int)UpActivity.scale(20), (int)UpActivity.scale(15), (int)UpActivity.scale(20), (int)UpActivity.scale(15));
		titleView = new TextView(context);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setGravity(Gravity.LEFT);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.parseColor("#888888"));
		// The title is parsed as HTML, so markup renders; with a null title the label is still
		// created and stays in titleView but is never added to the row.
		if (title != null) {titleView.setText(Html.fromHtml(title));}
		titleView.setPadding(0, 0, (int)UpActivity.scale(10), 0);
		if (title != null) {
			// The label gets a fixed width of 120 through UpActivity.scale, so fields in stacked
			// rows start at the same x.
			this.addView(titleView, new LinearLayout.LayoutParams((int)UpActivity.scale(120), ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		input = new EditText(context);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setPadding(0, 0, 0, 2);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		if (hint != null) {input.setHint(hint);}
		if (value != null) {input.setText(value);}
		// Zero or a negative type keeps the EditText's default input type.
		if (inputType > 0) {input.setInputType(inputType);}
		this.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
	
	public String getValue(){
		return input.getText().toString();
	}
	
	public void setValue(final String value){
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Null clears the field instead of being passed to setText.
				input.setText(value == null ? "" : value);
			}
		});
	}

}
