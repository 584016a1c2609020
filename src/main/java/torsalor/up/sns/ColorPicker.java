/*
 * Shows a bottom-docked dialog holding a grid of colour swatches built from the colors table, six
 * rows of eight. ColorGrid lays out one ColorCell per entry, each SIZE pixels square, and converts
 * touches on the grid into a row and column to report the picked colour through OnColorPicked. The
 * dialog stays open after a pick and closes on cancel or an outside touch. MixColor separately
 * breaks an int colour into decimal and hex channel strings.
 */
package torsalor.up.sns;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ColorPicker extends Dialog {

	public ColorPicker(final Context context, OnColorPicked onColorPicked) {
		super(context, android.R.style.Theme_Panel);
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		final LinearLayout box = new LinearLayout(context);
		box.setBackgroundColor(Color.TRANSPARENT);
		box.setGravity(Gravity.CENTER);
		box.setPadding(30, 30, 30, 30);
		// The wrapper lets a null callback be passed; picks are then ignored.
		box.addView(
				new ColorGrid(context, new OnColorPicked() {
					@Override
					public void run(int color) {
						if (onColorPicked != null) {
							onColorPicked.run(color);
						}
					}
				}), new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		mLinearLayout.addView(box, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(mLinearLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		show();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// Applied after show(): full width, content height, docked at the bottom with the
		// input-method slide animation.
		windowParams.windowAnimations = android.R.style.Animation_InputMethod;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.gravity = Gravity.BOTTOM;
		window.setAttributes(windowParams);
	}

	public abstract static class OnColorPicked {
		public abstract void run(int color);

		public OnColorPicked() {
			super();
		}
	}

	public static class ColorGrid extends FrameLayout {

		public ColorGrid(Context context, final OnColorPicked onColorPicked) {
			super(context);
			LinearLayout table = new LinearLayout(context);
			table.setBackgroundColor(Color.TRANSPARENT);
			table.setOrientation(LinearLayout.VERTICAL);
			table.setGravity(Gravity.CENTER_HORIZONTAL);
			for (int i = 0; i < colors.length; i++) {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (int j = 0; j < colors[i].length; j++) {
					row.addView(new ColorCell(context, colors[i][j]),
							new LinearLayout.LayoutParams(SIZE, SIZE));
				}
				table.addView(row, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			table.setClickable(true);
			// Maps the touch position to a cell of the color table.
			table.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					// Both down and move pick, so dragging reports each cell passed over, often
					// the same colour many times.
					if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
							&& onColorPicked != null) {
						int x = (int) event.getX();
						if (x < 0)
							x = 0;
						if (x > v.getWidth())
							x = v.getWidth();
						int y = (int) event.getY();
						if (y < 0)
							y = 0;
						if (y > v.getHeight())
							y = v.getHeight();
						// Coordinates are clamped to the view, divided by SIZE and capped at the
						// last index; e.g. with SIZE 48 a touch at (100, 130) gives row 2, column
						// 2, and a touch at x 384 gives column 8, capped to 7.
						y = Math.min(y / SIZE, colors.length - 1);
						x = Math.min(x / SIZE, colors[y].length - 1);
						try {
							onColorPicked.run(Color.parseColor(colors[y][x]));
						} catch (Exception e) {
						}
					}
					// Consuming the down event is what keeps the following move events arriving
					// here.
					return true;
				}
			});
			addView(table, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		/**
		 * Read both when cells are sized and when touches are mapped, so changing it after a grid
		 * exists makes the two disagree.
		 */
		public static int SIZE = 48;
	}

	public static class ColorCell extends View {

		private final Paint mPaint = new Paint();

		public ColorCell(Context context, String color) {
			this(context, Color.parseColor(color));
		}

		public ColorCell(Context context, int color) {
			super(context);
			mPaint.setColor(color);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Leaves a 5-pixel margin on each side with 10-pixel corner radii; a 48-pixel cell
			// draws a 38 by 38 swatch.
			canvas.drawRoundRect(new RectF(5, 5, getWidth() - 5,
					getHeight() - 5), 10, 10, mPaint);
		}

	}

	public static final String[][] colors = {
			{ "#312F9D", "#0000FF", "#0066FF", "#00999A", "#009CD1", "#7ECEFF",
					"#00FFFF", "#B4FDFF" },
			{ "#003168", "#006400", "#439A00", "#009864", "#00FF00", "#00CC5D",
					"#4CFE53", "#00FF9C" },
			{ "#006E69", "#636727", "#CFCD00", "#B4FF57", "#FF9900", "#FFCD99",
					"#FFFF00", "#FEFF94" },
			{ "#752F00", "#AF0132", "#B13100", "#960000", "#C1001D", "#FF0000",
					"#FF2E00", "#FF0069" },
			{ "#780068", "#7000D4", "#B32FFF", "#B4009D", "#FF00FF", "#FF66FF",
					"#FF679D", "#FFCDFF" },
			{ "#000000", "#333333", "#666666", "#888888", "#aaaaaa", "#cccccc",
					"#e7e7e7", "#ffffff" } };

	public static class MixColor {

		public final int color;
		public final int redInt;
		public final String redString;
		public final int greenInt;
		public final String greenString;
		public final int blueInt;
		public final String blueString;
		public final String rgb;
		public final String hex;

		/**
		 * Alpha is dropped; e.g. red 10, green 100 and blue 200 give rgb "10,100,200" and hex
		 * "#0a64c8", since toHexString yields lowercase digits.
		 */
		public MixColor(int color) {
			this.color = color;
			redInt = Color.red(color);
			greenInt = Color.green(color);
			blueInt = Color.blue(color);
			rgb = redInt + "," + greenInt + "," + blueInt;
			String tempRed = String.valueOf(Integer.toHexString(redInt));
			String tempGreen = String.valueOf(Integer.toHexString(greenInt));
			String tempBlue = String.valueOf(Integer.toHexString(blueInt));
			// Channel values under 16 give a single hex digit, so a zero is prepended to keep two
			// digits.
			redString = (tempRed.length() == 1 ? "0" + tempRed : tempRed);
			greenString = (tempGreen.length() == 1 ? "0" + tempGreen
					: tempGreen);
			blueString = (tempBlue.length() == 1 ? "0" + tempBlue : tempBlue);
			hex = "#" + redString + greenString + blueString;
		}

	}

}
