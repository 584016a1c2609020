/*
 * An ImageView used as a button. Touches change the image's alpha, and a GestureDetector turns
 * taps and long presses into click and long-press callbacks, which can be replaced after
 * construction. When mRoundRectColor is set, onDraw paints that color over the image's pixels
 * outside a rounded rectangle, tinting its corners. The color setters call postInvalidate, so a
 * change made from any thread repaints the view.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import torsalor.up.UpActivity;

public class ImageButton extends ImageView {
	
	/**
	 * Corner radius before UpActivity.scale is applied; it is read on each draw, so a change shows
	 * at the next redraw.
	 */
	public int radius = 10;
	/**
	 * TRANSPARENT means no corner overlay, and onDraw then skips its extra work.
	 */
	private int mRoundRectColor = Color.TRANSPARENT;
	/**
	 * Not final so the setters can swap callbacks; the gesture listener reads these fields at
	 * event time, so a swap affects the next tap.
	 */
	private Runnable clickRunnable = null;
	private Runnable longPressRunnable = null;
	
	public ImageButton(Context context,Drawable drawable,Runnable click,Runnable longPress) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		if (drawable != null) {setImageDrawable(drawable);	}
		setClickable(true);
		clickRunnable = click;
		longPressRunnable = longPress;
		// Unlike FrameButton, no separate background view is used here, so setAlpha in the touch
		// listener changes this ImageView's own image alpha.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
    		public boolean onDown(MotionEvent e) {return false;}
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {return false;}
	    	public void onLongPress(MotionEvent e) {
	    		((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	    		if (longPressRunnable != null) {longPressRunnable.run();}
	    	}
	    	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {return false;}
	    	public void onShowPress(MotionEvent e) {}
	    	public boolean onSingleTapUp(MotionEvent e) {
	    		if (clickRunnable != null) {clickRunnable.run();}
	    		return false;
	    	}
    	});
		setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setAlpha(0x7F);
					break;
				case MotionEvent.ACTION_UP:
					setAlpha(0xFF);
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					// Leaving the bounds during a drag restores full alpha, while the detector
					// alone still decides whether a tap fires.
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						setAlpha(0xFF);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					setAlpha(0xFF);
					break;
				}
				return gestureDetector.onTouchEvent(event);
			}
			
		});
	}
	
	public ImageButton(Context context,int resid,Runnable clickRunnable) {
		this(context, resid, clickRunnable, null);
	}
	
	public ImageButton(Context context,Drawable drawable,Runnable clickRunnable) {
		this(context, drawable, clickRunnable, null);
	}
	
	public ImageButton(Context context,int resid,Runnable clickRunnable,Runnable longPressRunnable) {
		// Loads the drawable for resid through Resources.getDrawable before the main constructor
		// runs.
		this(context, context.getResources().getDrawable(resid), clickRunnable, longPressRunnable);
	}
	
	public void setClickRunnable(Runnable click) {clickRunnable = click;}
	
	public void setLongPressRunnable(Runnable longPress) {longPressRunnable = longPress;}
	
	public void setRoundRectColor(int roundRectColor) {
		mRoundRectColor = roundRectColor;
		postInvalidate();
	}
	
	public void clearRoundRectColor() {
		mRoundRectColor = Color.TRANSPARENT;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A full-size ARGB bitmap is allocated on every draw while a color is set, and recycled
		// once it has been drawn.
		if (mRoundRectColor != Color.TRANSPARENT) {
			Bitmap cover = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas coverCanvas = new Canvas(cover);
			coverCanvas.drawColor(mRoundRectColor);
			Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			tpaint.setStyle(Paint.Style.FILL);
			// SRC replaces the colored pixels inside the rounded rectangle with almost fully
			// transparent black, so only the four corners keep the full color.
			tpaint.setColor(Color.argb(1, 0, 0, 0));
			final int r = (int) UpActivity.scale(radius);
			coverCanvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, tpaint);
			Paint new_paint = new Paint();
			// SRC_ATOP draws the cover only where the image has already drawn pixels and keeps
			// their alpha, so transparent parts of the view stay transparent.
			new_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(cover, 0, 0, new_paint);
			cover.recycle();
		}
	}

}
