/*
 * Pairs a coloured title badge with a text that toggles when tapped, and also offers ToggleBox, a
 * badge that toggles the same way. In both, the state is the shown text itself. Each tap swaps
 * between the yes and no strings, and isTrue checks whether the current text equals yes.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpActivity;

public class UpToggleInput extends LinearLayout {

	/**
	 * Holds the toggle whose shown text isTrue reports on.
	 */
	private final ToggleText input;

	public UpToggleInput(final Context context, final String titleText, final boolean isYes, final String yes, final String no) {
		super(context);

		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, (int) UpActivity.scale(20), 0);
		this.setGravity(Gravity.CENTER_VERTICAL);

		final UpRoundRectText title = new UpRoundRectText(context);
		title.paint.setColor(Color.parseColor("#0098C4"));
		title.setText(titleText);

		input = new ToggleText(context, isYes, yes, no);

		addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(input, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public boolean isTrue() {
		return input.isTrue();
	}

	public static class ToggleText extends TextView {

		/**
		 * Only yes is stored as a field; the click listener captures no from the constructor
		 * parameter.
		 */
		private final String yes;

		public ToggleText(Context context, final boolean isYes, final String yes, final String no) {
			super(context);
			this.yes = yes;
			setTextColor(Color.BLACK);
			setTextSize(14);
			setText(isYes ? yes : no);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any text other than exactly yes switches to yes. If yes and no are equal,
					// the text never changes and isTrue stays true.
					if (((TextView) v).getText().toString().equals(yes)) {
						setText(no);
					} else {
						setText(yes);
					}
				}
			});
			setPadding((int) UpActivity.scale(10), 0, (int) UpActivity.scale(10), 0);
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		public boolean isTrue() {
			return getText().toString().equals(yes);
		}
	}

	public static class ToggleBox extends UpRoundRectText {

		private final String yes;

		public ToggleBox(Context context, int color, final boolean isYes, final String yes, final String no) {
			super(context);
			this.yes = yes;
			setText(isYes ? yes : no);
			paint.setColor(color);
			// Assigned to the clickRunnable field inherited from UpRoundRectText. It makes the
			// same yes/no swap as ToggleText.
			clickRunnable = new Runnable() {
				@Override
				public void run() {
					if (getText().toString().equals(yes)) {
						setText(no);
					} else {
						setText(yes);
					}
				}
			};
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Compares the shown text, so the result is true only while yes is displayed.
		 */
		public boolean isTrue() {
			return getText().toString().equals(yes);
		}
	}

}
