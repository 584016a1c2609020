/*
 * Builds a panel dialog for choosing pen width and colour, anchored to the bottom of the screen;
 * it shows itself as soon as it is constructed. A sample bar 90 px wide, as tall as the pen width
 * and filled with the pen colour, previews the current choice. Six width buttons resize the bar
 * and report 2, 4, 6, 8, 10 or 20 through onWidthPicked, and a ColorGrid recolours the bar and
 * forwards the colour to onColorPicked. Either callback may be null, and picking does not close
 * the dialog; it closes on back or on a touch outside it.
 */
package torsalor.up.sns;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.R;
import torsalor.up.sns.ColorPicker.ColorGrid;
import torsalor.up.sns.ColorPicker.OnColorPicked;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.widget.ImageButton;

public class PencilPicker extends Dialog {

	/**
	 * Preview bar that both the width buttons and the colour grid update.
	 */
	private final FrameLayout sample;
	
	public PencilPicker(Context context, int penWidth, int penColor, 
			final OnColorPicked onWidthPicked, final OnColorPicked onColorPicked) {
		
		super(context, android.R.style.Theme_Panel);
		
		LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		
		LinearLayout widthContainer = new LinearLayout(context);
		widthContainer.setBackgroundColor(Color.TRANSPARENT);
		widthContainer.setGravity(Gravity.CENTER);
		widthContainer.setPadding(30, 30, 30, 15);
		
		sample = new FrameLayout(context);
		sample.setBackgroundColor(penColor);
		// The height is set to the caller's pen width, so the first preview matches the pen
		// already in use.
		sample.setLayoutParams(new LinearLayout.LayoutParams(90, penWidth));
		widthContainer.addView(sample);
		
		// Spacer between the sample bar and the width buttons.
		widthContainer.addView(new UpBlank(context, 30, 40, 0));
		
		// Each button replaces the bar's layout params, keeping the width at 90 and setting the
		// height to the new pen width; the int passed to onWidthPicked is that width, not a
		// colour.
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_2, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 2));
				if (onWidthPicked != null)
					onWidthPicked.run(2);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_4, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 4));
				if (onWidthPicked != null)
					onWidthPicked.run(4);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_6, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 6));
				if (onWidthPicked != null)
					onWidthPicked.run(6);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_8, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 8));
				if (onWidthPicked != null)
					onWidthPicked.run(8);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_10, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 10));
				if (onWidthPicked != null)
					onWidthPicked.run(10);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		widthContainer.addView(new ImageButton(context, R.drawable.pencil_20, new Runnable() {
			public void run() {
				sample.setLayoutParams(new LinearLayout.LayoutParams(90, 20));
				if (onWidthPicked != null)
					onWidthPicked.run(20);
			}
		}), new LinearLayout.LayoutParams(40, 40));
		
		LinearLayout colorContainer = new LinearLayout(context);
		colorContainer.setBackgroundColor(Color.TRANSPARENT);
		colorContainer.setGravity(Gravity.CENTER);
		colorContainer.setPadding(30, 15, 30, 30);

		// The colour changes only the sample's background; its height stays at the chosen width.
		ColorGrid grid = new ColorGrid(context, new OnColorPicked() {
			public void run(int color) {
				sample.setBackgroundColor(color);
				if (onColorPicked != null) onColorPicked.run(color);
			}
		});
		colorContainer.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mLinearLayout.addView(widthContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLinearLayout.addView(colorContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Window window = getWindow();
		// requestFeature has to run before setContentView, or Android rejects the request.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		setContentView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The window attributes are changed after show and then applied with setAttributes, making
		// the panel full width, bottom-aligned and animated like an input method.
		show();
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_InputMethod;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.gravity = Gravity.BOTTOM;
		window.setAttributes(attr);
	}

}
