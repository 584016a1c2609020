/*
 * Builds a horizontal white bar of buttons centred in its space, each drawn with the button
 * drawable and handed its Runnable through FrameButton. Buttons from addButton share the width by
 * weight 1, while addFixButton gives a fixed scaled width. All buttons share one scaled height,
 * and the text size falls back to the size given to the constructor.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.widget.FrameButton;

public class UpButtonBar extends LinearLayout {
	
	private final int fontSize;
	private final int buttonWidth;
	private final int buttonHeight;
	
	public UpButtonBar(Context context) {
		// Default text size of 14.
		this(context, 14);
	}
	
	public UpButtonBar(Context context, int fontSize) {
		super(context);
		this.fontSize = fontSize;
		buttonWidth = (int) UpActivity.scale(150);
		buttonHeight = (int) UpActivity.scale(54);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
		int padding = (int) UpActivity.scale(10);
		this.setPadding(padding, padding, padding, padding);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	public void addButton(int textRes, Runnable run) {
		addButton(getContext().getString(textRes), 0, run);
	}
	
	public void addButton(int textRes, int textSize, Runnable run) {
		addButton(getContext().getString(textRes), textSize, run);
	}
	
	public void addButton(String text, Runnable run) {
		addButton(text, 0, run);
	}
	
	/**
	 * A textSize of 0 or less falls back to the bar's fontSize. Equal weights give every such
	 * button an equal share, e.g. three buttons each get a third of the width inside the padding.
	 */
	public void addButton(String text, int textSize, Runnable run) {
		UpButton button = new UpButton(getContext(), text, run);
		if (textSize > 0) {
			button.textView.setTextSize(textSize);
		} else {
			button.textView.setTextSize(fontSize);
		}
		this.addView(button, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, buttonHeight, (float) 1));
	}
	
	/**
	 * A button built elsewhere always gets the bar's fontSize, overriding any size set before.
	 */
	public void addButton(UpButton button) {
		button.textView.setTextSize(fontSize);
		this.addView(button, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, buttonHeight, (float) 1));
	}
	
	public void addFixButton(int textRes, Runnable run) {
		addFixButton(getContext().getString(textRes), run);
	}
	
	/**
	 * Fixed width of scale(150) with no weight, so this button does not grow with the bar.
	 */
	public void addFixButton(String text, Runnable run) {
		UpButton button = new UpButton(getContext(), text, run);
		button.textView.setTextSize(fontSize);
		this.addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
	}
	
	public static class UpButton extends FrameButton {
		public UpButton(Context context, int textRes, Runnable run) {
			this(context, context.getString(textRes), run);
		}
		public UpButton(Context context, String text, Runnable run) {
			super(context, R.drawable.button, text, run);
			// Horizontal padding is in raw pixels, not passed through scale.
			this.setPadding(5, 0, 5, 0);
		}
	}
}
