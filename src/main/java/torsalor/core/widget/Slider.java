/*
 * Shows a label line above a SeekBar whose progress is always 0 to 100. The constructor maps the
 * starting value from min..max onto that scale. Each change rewrites the label with the mapped
 * value and passes the raw percentage to the listener.
 */
package torsalor.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Label plus a SeekBar; the bar runs 0..100 over min..max and the listener gets that percentage.
 */
public class Slider extends LinearLayout {

	public interface OnSliderChangeListener {
		void run(int progress);
	}

	private final String mLabel;
	private final int mMin;
	private final int mMax;
	private final TextView mText;

	public Slider(Context context, String label, int min, int max, int value, final OnSliderChangeListener listener) {
		super(context);
		mLabel = label;
		mMin = min;
		mMax = max;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
		mText = new TextView(context);
		mText.setBackgroundColor(Color.TRANSPARENT);
		final SeekBar bar = new SeekBar(context);
		bar.setMax(100);
		// For min 10, max 30 and value 20 this gives 50; equal bounds give 0 instead of dividing
		// by zero.
		bar.setProgress(max == min ? 0 : (value - min) * 100 / (max - min));
		showValue(bar.getProgress());
		// The listener is attached after setProgress, so the initial value doesn't trigger it.
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showValue(progress);
				if (listener != null) {
					listener.run(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void showValue(int progress) {
		// Integer math truncates: progress 50 with min 10 and max 30 shows 10 + 50 * 20 / 100 =
		// 20.
		mText.setText(mLabel + ": " + (mMin + progress * (mMax - mMin) / 100));
	}
}
