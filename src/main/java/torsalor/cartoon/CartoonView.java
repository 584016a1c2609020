/*
 * Draws a stack of cartoons as one animated view: play() starts a loop on the main-thread Handler
 * that invalidates the view every mInterval milliseconds, and each redraw asks every added
 * CartoonInterface for its current list of CartoonUnits and draws their bitmaps. stop() only
 * clears the flag, so the loop ends on its next tick, which then runs the stop listener.
 */
package torsalor.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

public class CartoonView extends View {
	
	private final ArrayList<CartoonInterface> mCartoons = new ArrayList<CartoonInterface>();
	
	private final Handler mHandler = new Handler();
	/**
	 * Each tick either asks for a redraw and schedules itself again, or, once mIsPlaying is false,
	 * runs mOnStop and stops posting itself.
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mIsPlaying) {
					postInvalidate();
					mHandler.postDelayed(mRunnable, mInterval);
				} else {
					if (mOnStop != null) mOnStop.run();
				}
			} catch (Exception e) {
				// Do nothing if exception occurs.
			}
		}
	};
	private Runnable mOnStop = null;
	
	private int mInterval = 25;
	
	private boolean mIsPlaying = false;
	
	public CartoonView(Context context) {
		super(context);
		setClickable(true);
	}
	
	/**
	 * Cancels any pending tick first so that calling play() twice or play() right after stop()
	 * never leaves two loops running; the first frame is drawn at once, not after a delay.
	 */
	public void play() {
		mHandler.removeCallbacks(mRunnable);
		mIsPlaying = true;
		mRunnable.run();
	}
	
	/**
	 * The loop notices this at its next tick, up to mInterval ms later, and calls the stop
	 * listener only then.
	 */
	public void stop() {
		mIsPlaying = false;
	}
	
	public boolean isPlaying() {
		return mIsPlaying;
	}
	
	public void setOnStopListener(Runnable onStop) {
		this.mOnStop = onStop;
	}
	
	public int getInterval() {
		return mInterval;
	}
	
	/**
	 * Zero or negative values are ignored and the previous interval stays; the default 25 ms gives
	 * about 40 redraws per second.
	 */
	public void setInterval(int interval) {
		if (interval > 0) mInterval = interval;
	}
	
	public static interface CartoonInterface {
		public ArrayList<CartoonUnit> getUnits(CartoonView view);
	}
	
	public void add(CartoonInterface cartoon) {
		mCartoons.add(cartoon);
	}

	public void remove(CartoonInterface cartoon) {
		mCartoons.remove(cartoon);
	}
	
	public int size() {
		return mCartoons.size();
	}
	
	public void clear() {
		mCartoons.clear();
	}
		
	public static class CartoonUnit {
		public Bitmap bitmap = null;
		public Paint paint = null;
		public Rect srcRect = null;
		public Rect targetRect = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mCartoons.size() == 0) return;
		// Cartoons are drawn in the order they were added, so later ones paint over earlier ones;
		// units are fetched anew on every draw.
		for (int i = 0; i < mCartoons.size(); i++) {
			ArrayList<CartoonUnit> frames = mCartoons.get(i).getUnits(this);
			if (frames != null && frames.size() > 0) {
				for (int j = 0; j < frames.size(); j++) {
					CartoonUnit frame = frames.get(j);
					if (frame == null) continue;
					if (frame.bitmap == null) continue;
					// With no srcRect, the whole bitmap is used; with no targetRect, it is drawn
					// unscaled at the same coordinates, so a 64x32 bitmap with neither rect lands
					// at (0,0)-(64,32).
					Rect srcRect = frame.srcRect == null ? new Rect(0, 0, frame.bitmap.getWidth(), frame.bitmap.getHeight()) : frame.srcRect;
					Rect rect = frame.targetRect == null ? srcRect : frame.targetRect;
					canvas.drawBitmap(frame.bitmap, srcRect, rect, frame.paint);
				}
			}
		}
	}
}
