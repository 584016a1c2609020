/*
 * A clickable frame that stretches an image under centered white text and turns touches into click
 * and long-press callbacks. Its touch listener dims the image to about half alpha on press. It
 * restores the image on release, on cancel, or when the finger leaves the bounds, and passes every
 * event to a GestureDetector that runs the callbacks.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameButton extends FrameLayout {

	/**
	 * Public so callers can change the label or text style after construction.
	 */
	public final TextView textView;
	
	/**
	 * These overloads pass a null long-press callback, and the textRes variants resolve the label
	 * through context.getString.
	 */
	public FrameButton(Context context,int resid,int textRes,final Runnable clickRunnable) {
		this(context, resid, textRes, clickRunnable, null);
	}

	public FrameButton(Context context,int resid,String text,final Runnable clickRunnable) {
		this(context, resid, text, clickRunnable, null);
	}
	
	public FrameButton(Context context,int resid,int textRes,final Runnable clickRunnable,final Runnable longPressRunnable) {
		this(context, resid, context.getString(textRes), clickRunnable, longPressRunnable);
	}
	
	public FrameButton(Context context,int resid,String text,final Runnable clickRunnable,final Runnable longPressRunnable) {
		super(context);
		setBackgroundColor(0);
		final ImageView bg = new ImageView(context);
		bg.setBackgroundColor(0);
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		bg.setImageResource(resid);
		// The image is added first, so the text view added next is drawn on top of it.
		addView(bg, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		this.textView = new TextView(context);
		this.textView.setTextColor(Color.WHITE);
		this.textView.setTextSize(14);
		this.textView.setGravity(Gravity.CENTER);
		this.textView.setPadding(10, 10, 10, 10);
		this.textView.setText(text);
		addView(this.textView,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		// Because the view is clickable, its own onTouchEvent consumes the down event that the
		// detector reports as unhandled, so move and up events still arrive.
		setClickable(true);
		
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
    		public boolean onDown(MotionEvent e) {return false;}
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {return false;}
	    	// The 50 ms vibration happens on every long press, even when no long-press callback
	    	// was given.
	    	public void onLongPress(MotionEvent e) {
	    		((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	    		if (longPressRunnable != null) {longPressRunnable.run();}
	    	}
	    	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {return false;}
	    	public void onShowPress(MotionEvent e) {}
	    	// The click callback runs on the detector's single tap-up, so a press that becomes a
	    	// long press does not click.
	    	public boolean onSingleTapUp(MotionEvent e) {
	    		if (clickRunnable != null) {clickRunnable.run();}
	    		return false;
	    	}
    	});
		
		setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bg.setAlpha(0x7F);
					break;
				case MotionEvent.ACTION_UP:
					bg.setAlpha(0xFF);
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					// Dragging outside the bounds only restores full alpha; whether a tap or long
					// press fires is still decided by the detector.
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {bg.setAlpha(0xFF);}
					break;
				case MotionEvent.ACTION_CANCEL:
					bg.setAlpha(0xFF);
					break;
				}
				return gestureDetector.onTouchEvent(event);
			}
			
		});
	}
	
}
