/*
 * A frame with a stretched image and centered text, like FrameButton, whose touch listener reports
 * raw motion instead of taps. It tells the callbacks which horizontal and vertical half was
 * pressed and released. It also reports a direction each time the finger moves more than
 * MOVE_THRESHOLD pixels along the dominant axis. The listener keeps its last reference point in x
 * and y, resets them to -1 on up and cancel, and consumes every event.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameMotionButton extends FrameLayout {

	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_RIGHT = 3;
	/**
	 * Measured in raw screen pixels, with no density scaling.
	 */
	public static final int MOVE_THRESHOLD = 10;
	
	public final TextView textView;
	
	/**
	 * Receives one of DIRECTION_LEFT or DIRECTION_RIGHT and one of DIRECTION_UP or DIRECTION_DOWN.
	 */
	public static abstract class OnDownUp {
		public abstract void run(int horizontal,int vertical);
	}
	
	public static abstract class OnMove {
		public abstract void run(int direction);
	}
	
	public FrameMotionButton(Context context,int resid,int textRes,OnDownUp onDown,OnDownUp onUp,OnMove onMove) {
		this(context, resid, context.getString(textRes), onDown, onUp, onMove);
	}

	public FrameMotionButton(Context context,int resid,String text,final OnDownUp onDown,final OnDownUp onUp,final OnMove onMove) {
		super(context);
		setBackgroundColor(0);
		final ImageView bg = new ImageView(context);
		bg.setBackgroundColor(0);
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		bg.setImageResource(resid);
		addView(bg, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		this.textView = new TextView(context);
		this.textView.setTextColor(Color.WHITE);
		this.textView.setTextSize(14);
		this.textView.setGravity(Gravity.CENTER);
		this.textView.setPadding(10, 10, 10, 10);
		this.textView.setText(text);
		addView(this.textView,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		setClickable(true);
		
		setOnTouchListener(new View.OnTouchListener(){
			// Reference point in raw screen coordinates; each axis moves on only when a move on
			// that axis is reported.
			private float x = -1f, y = -1f;
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bg.setAlpha(0x7F);
					x = event.getRawX();
					y = event.getRawY();
					// The width is halved with integer division. For a width of 200, x 80 is LEFT
					// and x 100 is RIGHT.
					int horizontal = event.getX() < v.getWidth() / 2 ? DIRECTION_LEFT : DIRECTION_RIGHT;
					int vertical = event.getY() < v.getHeight() / 2 ? DIRECTION_UP : DIRECTION_DOWN;
					if (onDown != null) {onDown.run(horizontal, vertical);}
					break;
				case MotionEvent.ACTION_UP:
					bg.setAlpha(0xFF);
					x = -1f;
					y = -1f;
					// Up reports the half where the finger lifted, which can differ from the down
					// half.
					horizontal = event.getX() < v.getWidth() / 2 ? DIRECTION_LEFT : DIRECTION_RIGHT;
					vertical = event.getY() < v.getHeight() / 2 ? DIRECTION_UP : DIRECTION_DOWN;
					if (onUp != null) {onUp.run(horizontal, vertical);}
					break;
				case MotionEvent.ACTION_MOVE:
					if (onMove != null) {
						// A positive xd means the finger is now left of the reference, and a
						// positive yd means it is above it.
						final float xd = x - event.getRawX();
						final float yd = y - event.getRawY();
						final float ax = Math.abs(xd);
						final float ay = Math.abs(yd);
						// Only the larger axis is considered, and ties go to the vertical branch.
						if (ax > ay) {
							if (ax > MOVE_THRESHOLD) {
								// Only the reported axis is re-anchored. From reference x 100, a
								// move to 88 gives xd 12 and reports LEFT with the new reference
								// at 88. A further move to 80 gives xd 8 and reports nothing.
								x = event.getRawX();
								if (xd > 0) {onMove.run(DIRECTION_LEFT);} else {onMove.run(DIRECTION_RIGHT);}
							}
						} else {
							if (ay > MOVE_THRESHOLD) {
								y = event.getRawY();
								if (yd > 0) {onMove.run(DIRECTION_UP);} else {onMove.run(DIRECTION_DOWN);}
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					bg.setAlpha(0xFF);
					x = -1f;
					y = -1f;
					break;
				}
				// Returning true for every action keeps the whole gesture, including moves and up,
				// coming to this listener.
				return true;
			}
		});
	}
}
