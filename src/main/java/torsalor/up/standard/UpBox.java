/*
 * Wraps a content view in a bubble frame that paints a stretched bitmap behind the content and can
 * react to touches. The constructor sets padding, minimum size, a gesture detector and a touch
 * listener. setMode picks the bubble variant, resets the padding to match and asks for a redraw.
 * enableTouch and disableTouch switch the callbacks on and off. The touch listener and the gesture
 * detector both write the shared pressed flag, and onDraw reads it together with the mode to
 * choose between the normal and the pressed bitmap.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import torsalor.up.R;
import torsalor.up.UpActivity;

public class UpBox extends FrameLayout {
	
	/**
	 * Values for setMode. Any value not listed here is handled like MODE_NONE, with the plain
	 * background bitmap and symmetric padding, both in setMode and in onDraw.
	 */
	public static int MODE_NONE = 0;
	public static int MODE_LEFT = 1;
	public static int MODE_LEFT_HIGHLIGHT = 2;
	public static int MODE_RIGHT = 3;
	public static int MODE_RIGHT_HIGHLIGHT = 4;
	public static int MODE_LEFT_WHITE = 5;
	
	/**
	 * Callbacks installed by enableTouch. Each may be null, in which case that event is simply not
	 * forwarded.
	 */
	private UpDialog.OnMotionEvent onDown = null;
	private UpDialog.OnMotionEvent onUp = null;
	private UpDialog.OnMotionEvent onClick = null;
	private UpDialog.OnMotionEvent onMove = null;
	private UpDialog.OnMotionEvent onLongPress = null;
	
	/**
	 * touchEnabled gates the whole touch listener and the pressed bitmaps. touch is the pressed
	 * state: it is set on down and cleared on up, on cancel, on leaving the view, or on a long
	 * press that has a callback.
	 */
	private boolean touchEnabled = false;
	private boolean touch = false;
	private int mode = MODE_NONE;
	
	public UpBox(Context context, View contentView) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Same padding as the default branch of setMode, so a box that never gets a mode lays out
		// its content like MODE_NONE.
		this.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(21), (int) UpActivity.scale(15), (int) UpActivity.scale(20));
		this.setMinimumHeight((int) UpActivity.scale(70));
		this.setMinimumWidth((int) UpActivity.scale(100));
		this.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// The detector is only fed from the touch listener below, and only while a click or
		// long-press callback exists.
		final GestureDetector gestureDetector = new GestureDetector(new OnGestureListener() {
			@Override public boolean onDown(MotionEvent e) { return false; }
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
			// Vibrates for 50 ms on every detected long press, even with no callback. Only with a
			// callback is the pressed look cleared before the callback runs, so the bubble does
			// not stay highlighted afterwards.
			@Override public void onLongPress(MotionEvent e) {
				Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(50);
				if (onLongPress != null) {
					touch = false;
					postInvalidate();
					onLongPress.run(e);
				}
			}
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
			@Override public void onShowPress(MotionEvent e) { }
			// A click is reported on tap-up. Returning false leaves the event unconsumed by the
			// detector.
			@Override public boolean onSingleTapUp(MotionEvent e) {
				if (onClick != null) { onClick.run(e); }
				return false;
			}
			
		});
		
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// While touch is disabled the listener returns false for every event, so the view
				// behaves as if it had no listener.
				if (touchEnabled) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						touch = true;
						postInvalidate();
						if (onDown != null) { onDown.run(event); }
					} else if (action == MotionEvent.ACTION_UP) {
						touch = false;
						postInvalidate();
						if (onUp != null) { onUp.run(event); }
					} else if (action == MotionEvent.ACTION_MOVE) {
						float x = event.getX();
					    float y = event.getY();
						// A move outside the bounds, e.g. x = -5 or beyond getWidth(), clears the
						// pressed look while the move callback still fires. Moving back inside
						// does not restore it, since only ACTION_DOWN sets touch.
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							touch = false;
							postInvalidate();
						}
						if (onMove != null) { onMove.run(event); }
					} else if (action == MotionEvent.ACTION_CANCEL) {
						touch = false;
						postInvalidate();
					}
					// Without click or long-press callbacks every event returns false, which
					// leaves consumption to the view's own onTouchEvent.
					return (onClick == null && onLongPress == null) ? false : gestureDetector.onTouchEvent(event);
				} else {
					return false;
				}
			}
		});
	}
	
	/**
	 * Padding is wider on the side where onDraw uses the wider bitmap edge (40 against 24). Left
	 * modes pad 20 on the left and 10 on the right, and right modes the reverse, both with 15 on
	 * top. Any other value restores the constructor's 15/21/15/20.
	 */
	public void setMode(int m) {
		mode = m;
		if (mode == MODE_LEFT || mode == MODE_LEFT_HIGHLIGHT || mode == MODE_LEFT_WHITE) {
			this.setPadding((int) UpActivity.scale(20), (int) UpActivity.scale(15), (int) UpActivity.scale(10), (int) UpActivity.scale(20));
		} else if (mode == MODE_RIGHT || mode == MODE_RIGHT_HIGHLIGHT) {
			this.setPadding((int) UpActivity.scale(10), (int) UpActivity.scale(15), (int) UpActivity.scale(20), (int) UpActivity.scale(20));
		} else {
			this.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(21), (int) UpActivity.scale(15), (int) UpActivity.scale(20));
		}
		// postInvalidate may be called from any thread, and the redraw picks up the new mode in
		// onDraw.
		postInvalidate();
	}
	
	/**
	 * setClickable(true) makes the view's own onTouchEvent consume the down event when the
	 * listener returns false, so the rest of the gesture still reaches the listener. Any callback
	 * may be null, and a new call replaces all five.
	 */
	public void enableTouch(UpDialog.OnMotionEvent down, UpDialog.OnMotionEvent up, UpDialog.OnMotionEvent move, UpDialog.OnMotionEvent click, UpDialog.OnMotionEvent longPress) {
		this.setClickable(true);
		touchEnabled = true;
		onDown = down; onUp = up; onMove = move;
		onClick = click; onLongPress = longPress;
	}
	
	/**
	 * touch is not reset here, but onDraw ignores it while touchEnabled is false.
	 */
	public void disableTouch() {
		this.setClickable(false);
		touchEnabled = false;
		onDown = null; onUp = null; onMove = null;
		onClick = null; onLongPress = null;
	}
	
	/**
	 * Decodes the bitmap for the current mode and pressed state on every draw, paints it in slices
	 * and recycles it. Any exception, such as a null bitmap reaching getWidth, ends the draw with
	 * nothing more painted.
	 */
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = this.getWidth();
		int h = this.getHeight();
		Bitmap bitmap = null;
		try {
			if (mode == MODE_LEFT) {
				// The pressed variant is used only while touch is enabled and a press is active.
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), (touchEnabled && touch) ? R.drawable.dialog_left_pressed : R.drawable.dialog_left);
			} else if (mode == MODE_LEFT_HIGHLIGHT) {
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), (touchEnabled && touch) ? R.drawable.dialog_left_highlight_pressed : R.drawable.dialog_left_highlight);
			} else if (mode == MODE_LEFT_WHITE) {
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), (touchEnabled && touch) ? R.drawable.dialog_left_white_pressed : R.drawable.dialog_left_white);
			} else if (mode == MODE_RIGHT) {
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), (touchEnabled && touch) ? R.drawable.dialog_right_pressed : R.drawable.dialog_right);
			} else if (mode == MODE_RIGHT_HIGHLIGHT) {
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), (touchEnabled && touch) ? R.drawable.dialog_right_pressed : R.drawable.dialog_right);
			} else {
				bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.dialog_bg);
			}
			// Source sizes. Every source slice is measured from the bitmap's own edges, and every
			// destination slice from the view's edges.
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			Paint p = null;
			// Stretch the bubble bitmap over the view piece by piece, keeping corners and arrow unscaled
			if (mode == MODE_LEFT || mode == MODE_LEFT_HIGHLIGHT || mode == MODE_LEFT_WHITE) {
				// Corners keep their size, edges stretch one way and the middle stretches both
				// ways. Example, if scale returns its argument unchanged, with bw = 80, bh = 90, w
				// = 300 and h = 100: the top strip (40,0,56,21) maps to (40,0,276,21), and the
				// left strip (0,48,20,70) maps to (0,48,20,80).
				int leftW = (int) UpActivity.scale(40);
				int rightW = (int) UpActivity.scale(24);
				int topH = (int) UpActivity.scale(21);
				int bottomH = (int) UpActivity.scale(20);
				int centerLW = (int) UpActivity.scale(20);
				int centerRW = (int) UpActivity.scale(20);
				int centerTH = (int) UpActivity.scale(48);
				canvas.drawBitmap(bitmap, new Rect(0, 0, leftW, topH), new Rect(0, 0, leftW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, 0, bw - rightW, topH), new Rect(leftW, 0, w - rightW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, 0, bw, topH), new Rect(w - rightW, 0, w, topH), p);
				// The left column is narrower than the corners (centerLW 20 against leftW 40). Its
				// band from topH to centerTH is copied unscaled, while only the part below
				// centerTH stretches vertically.
				canvas.drawBitmap(bitmap, new Rect(0, topH, centerLW, centerTH), new Rect(0, topH, centerLW, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(0, centerTH, centerLW, bh - bottomH), new Rect(0, centerTH, centerLW, h - bottomH), p);
				// The middle band between topH and centerTH stretches horizontally only. The area
				// below it stretches both ways.
				canvas.drawBitmap(bitmap, new Rect(centerLW, topH, bw - centerRW, centerTH), new Rect(centerLW, topH, w - centerRW, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(centerLW, centerTH, bw - centerRW, bh - bottomH), new Rect(centerLW, centerTH, w - centerRW, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - centerRW, topH, bw, centerTH), new Rect(w - centerRW, topH, w, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - centerRW, centerTH, bw, bh - bottomH), new Rect(w - centerRW, centerTH, w, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(0, bh - bottomH, leftW, bh), new Rect(0, h - bottomH, leftW, h), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, bh - bottomH, bw - rightW, bh), new Rect(leftW, h - bottomH, w - rightW, h), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, bh - bottomH, bw, bh), new Rect(w - rightW, h - bottomH, w, h), p);
			} else if (mode == MODE_RIGHT || mode == MODE_RIGHT_HIGHLIGHT) {
				// The mirror of the left layout: the wide corner moves to the right and the left
				// column shrinks to 8.
				int leftW = (int) UpActivity.scale(24);
				int rightW = (int) UpActivity.scale(40);
				int topH = (int) UpActivity.scale(21);
				int bottomH = (int) UpActivity.scale(20);
				int centerLW = (int) UpActivity.scale(8);
				int centerRW = (int) UpActivity.scale(20);
				int centerTH = (int) UpActivity.scale(48);
				canvas.drawBitmap(bitmap, new Rect(0, 0, leftW, topH), new Rect(0, 0, leftW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, 0, bw - rightW, topH), new Rect(leftW, 0, w - rightW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, 0, bw, topH), new Rect(w - rightW, 0, w, topH), p);
				canvas.drawBitmap(bitmap, new Rect(0, topH, centerLW, centerTH), new Rect(0, topH, centerLW, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(0, centerTH, centerLW, bh - bottomH), new Rect(0, centerTH, centerLW, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(centerLW, topH, bw - centerRW, centerTH), new Rect(centerLW, topH, w - centerRW, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(centerLW, centerTH, bw - centerRW, bh - bottomH), new Rect(centerLW, centerTH, w - centerRW, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - centerRW, topH, bw, centerTH), new Rect(w - centerRW, topH, w, centerTH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - centerRW, centerTH, bw, bh - bottomH), new Rect(w - centerRW, centerTH, w, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(0, bh - bottomH, leftW, bh), new Rect(0, h - bottomH, leftW, h), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, bh - bottomH, bw - rightW, bh), new Rect(leftW, h - bottomH, w - rightW, h), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, bh - bottomH, bw, bh), new Rect(w - rightW, h - bottomH, w, h), p);
			} else {
				// No centerTH split here, so the side columns and the middle stretch over the full
				// height between top and bottom.
				int leftW = (int) UpActivity.scale(24);
				int rightW = (int) UpActivity.scale(24);
				int topH = (int) UpActivity.scale(21);
				int bottomH = (int) UpActivity.scale(21);
				int centerLW = (int) UpActivity.scale(15);
				int centerRW = (int) UpActivity.scale(15);
				canvas.drawBitmap(bitmap, new Rect(0, 0, leftW, topH), new Rect(0, 0, leftW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, 0, bw - rightW, topH), new Rect(leftW, 0, w - rightW, topH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, 0, bw, topH), new Rect(w - rightW, 0, w, topH), p);
				canvas.drawBitmap(bitmap, new Rect(0, topH, centerLW, bh - bottomH), new Rect(0, topH, centerLW, h - bottomH), p);
				// The middle slice is inset by one pixel on each side in both source and
				// destination.
				canvas.drawBitmap(bitmap, new Rect(centerLW + 1, topH, bw - centerRW - 1, bh - bottomH), new Rect(centerLW + 1, topH, w - centerRW - 1, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(bw - centerRW, topH, bw, bh - bottomH), new Rect(w - centerRW, topH, w, h - bottomH), p);
				canvas.drawBitmap(bitmap, new Rect(0, bh - bottomH, leftW, bh), new Rect(0, h - bottomH, leftW, h), p);
				canvas.drawBitmap(bitmap, new Rect(leftW, bh - bottomH, bw - rightW, bh), new Rect(leftW, h - bottomH, w - rightW, h), p);
				canvas.drawBitmap(bitmap, new Rect(bw - rightW, bh - bottomH, bw, bh), new Rect(w - rightW, h - bottomH, w, h), p);
			}
			// Frees the decoded pixels, since the next draw decodes a fresh bitmap.
			bitmap.recycle();
		} catch (Exception e) { }
	}
}
