/*
 * Builds a horizontal row with a white title and optional gray help text stacked on the left and,
 * when checkable, a 48-unit check image on the right. The text column takes weight 1 so the image
 * keeps its fixed size at the right edge. The checked state only changes through setChecked, which
 * swaps the image between the selected and unselected drawables.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;

public class CheckView extends LinearLayout {

	public CheckView(Context context, String titleText, String helpText, boolean checkable) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
		// Sizes go through UpActivity.scale so the 20-unit padding and other dimensions scale with
		// the device.
		final int padding = (int) UpActivity.scale(20);
		setPadding(padding, padding, padding, padding);

		final LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(VERTICAL);
		textLayout.setGravity(Gravity.CENTER_VERTICAL);
		textLayout.setBackgroundColor(Color.TRANSPARENT);
		textLayout.setPadding(0, 0, (int) UpActivity.scale(15), 0);

		final TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setText(titleText);
		textLayout.addView(text, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// With null help text, only the title line is added.
		if (helpText != null) {
			final TextView help = new TextView(context);
			help.setPadding(0, (int) UpActivity.scale(5), 0, 0);
			help.setTextColor(Color.GRAY);
			help.setTextSize(14);
			help.setText(helpText);
			textLayout.addView(help, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		addView(textLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		if (checkable) {
			checkBox = new ImageView(context);
			checkBox.setImageResource(R.drawable.unselected);
			addView(checkBox, new LayoutParams((int) UpActivity.scale(48), (int) UpActivity
					.scale(48)));
		} else {
			checkBox = null;
		}
	}

	public CheckView(Context context, int titleText, int helpText, boolean checkable) {
		// A negative helpText resource id means no help line.
		this(context, context.getString(titleText), (helpText < 0) ? null : context
				.getString(helpText), checkable);
	}

	/**
	 * Null when the view was built with checkable false.
	 */
	private final ImageView checkBox;
	private boolean isChecked = false;

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		// Without a check image this does nothing, so isChecked stays false for a non-checkable
		// view.
		if (checkBox != null) {
			checkBox.setImageResource(isChecked ? R.drawable.selected : R.drawable.unselected);
			this.isChecked = isChecked;
		}
	}
}
