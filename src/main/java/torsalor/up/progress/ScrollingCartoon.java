/*
 * Supplies the frames for a looping horizontal strip that CartoonView draws. On construction an
 * empty panel is built, then a background thread fetches a comma-separated item list from a remote
 * endpoint. A new ScrollingPanel tiles those items into one bitmap, and the new panel and bitmap
 * are swapped in on the Handler's thread. Until the swap, getUnits draws a bundled background
 * image instead. Each getUnits call while playing moves a window along the bitmap and wraps it.
 * getItemAtPosition and updateChildPosition pass the same offset to the panel so taps map to
 * items.
 */
package torsalor.up.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.Storage;
import torsalor.cartoon.CartoonView;

public class ScrollingCartoon implements CartoonView.CartoonInterface {
	
	/**
	 * Retry delay in milliseconds: 2 × 60000 = 120000, two minutes.
	 */
	public static final int UPDATE_CYCLE = 2 * 60000;
	/**
	 * Pixel height of the strip; item bitmaps are scaled to it and frames are drawn at it.
	 */
	public static final int SCROLLING_HEIGHT = (int)UpActivity.scale(100);
	/**
	 * Pixels the window moves per getUnits call while the view is playing.
	 */
	public static final int SCROLLING_SPEED = 30;
	
	private final UpLayout mLayout;
	private ScrollingPanel mPanel;
	private final Handler mHandler;
	private Bitmap mBitmap = null;
	private boolean mForward = true;
    /**
     * Left edge of the visible window in bitmap coordinates, wrapped back into 0..bitmap width.
     */
    private int mBgLeft = 0;
	
    public void setForward(boolean forward) {mForward = forward;}
    public boolean isForward() {return mForward;}
    
    
    public ScrollingCartoon(final UpLayout layout) {
		setForward(true);
		mLayout = layout;
		mPanel = new ScrollingPanel(layout);
		// A Handler made with no Looper argument binds to the constructing thread, so the swap
		// below runs there.
		mHandler = new Handler();
		// A fresh panel has no items, so this is null until a download succeeds.
		mBitmap = mPanel.getTiledBitmap();
		// Called directly so the first fetch starts at once instead of after a delay.
		updateRunnable.run();
	}
	
    public ScrollingItem getItemAtPosition(float x, float y) {
    	return mPanel.getItemAtPosition(x, y, mBgLeft);
    }
    
	public void updateChildPosition() {
		mPanel.updateChildPosition(mBgLeft, (mBitmap == null) ? 0 : mBitmap.getWidth());
	}
	
	public int getCurrentLeft() {return mBgLeft;}	
	public void setCurrentLeft(int left) {mBgLeft = left;}
	
	private boolean mStopUpdate = false;
    /**
     * Checked only when a scheduled run starts; a fetch already in progress still completes and
     * swaps.
     */
    public void stopUpdate() {mStopUpdate = true;}
    
	private final Runnable updateRunnable = new Runnable() {
		public void run() {
			if (mStopUpdate) return;
			try {
				new Thread() {
					public void run() {
						String newsString = Utilities.getContent(
										mLayout.getContext(), 
										"http://news.example/updownloads/progress/update.php", 
										new LogListeners.LogListener() {
											public void run(Context context, Browser browser, int errorLevel, String error) {
												Storage.log("ScrollingCartoon", errorLevel, error, mLayout.user.id);
											}
										}, "UTF-8");
						// After a successful swap no new run is posted; only the failure paths
						// schedule another attempt after UPDATE_CYCLE.
						if (newsString != null) {
							// A new panel is filled here, off the UI thread, and swapped in on it.
							final ScrollingPanel panel = new ScrollingPanel(mLayout);
							panel.setItems(newsString.split(","));
							final Bitmap bitmap = panel.getTiledBitmap();
							if (bitmap != null) {
								mHandler.post(new Runnable() {
									public void run() {
										mPanel = panel;
										Bitmap tmp = mBitmap;
										mBitmap = bitmap;
										// The previous bitmap is recycled only after mBitmap
										// points to the new one.
										if (tmp != null) tmp.recycle();
									}
								});
							} else {
								mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
							}
						} else {
							mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
						}
					}
				}.start();
			} catch (Exception e) {
				mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
			}
		}
	};
	
    public ArrayList<CartoonView.CartoonUnit> getUnits(CartoonView view) {
		try {
			// Fallback when no downloaded strip exists yet; it is kept in mBitmap and later
			// recycled by a successful swap.
			if (mBitmap == null) mBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.progress_bg);
			final int bitmapWidth = mBitmap.getWidth();
			final int bitmapHeight = mBitmap.getHeight();
			
		    final int viewWidth = view.getWidth();
		    if (view.isPlaying()) {
		    	if (mForward) {
				    // For example, width 1000 and offset 990: 990 + 30 = 1020 > 1000, so the
				    // offset becomes 20.
				    mBgLeft = mBgLeft + SCROLLING_SPEED;
				    if (mBgLeft > bitmapWidth) mBgLeft = mBgLeft - bitmapWidth;
		    	} else {
		    		mBgLeft = mBgLeft - SCROLLING_SPEED;
		    		if (mBgLeft < 0) mBgLeft = mBgLeft + bitmapWidth;
		    	}
			}
		    
		    final ArrayList<CartoonView.CartoonUnit> frames = new ArrayList<CartoonView.CartoonUnit>();
		    
		    CartoonView.CartoonUnit frame = new CartoonView.CartoonUnit();
		    frame.bitmap = mBitmap;
		    frame.paint = null;

    		// If the window fits, one frame is enough. Otherwise, with width 1000, view 400 and
    		// offset 800, frame one draws source 800..1000 into 0..200, and frame two draws source
    		// 0..200 into 200..400.
    		if (mBgLeft + viewWidth < bitmapWidth) {
    			frame.srcRect = new Rect(mBgLeft, 0, mBgLeft + viewWidth, bitmapHeight);
    			frame.targetRect = new Rect(0, 0, viewWidth, SCROLLING_HEIGHT);
			    frames.add(frame);	
    		} else {						
    			// Wrap around: draw the tail of the bitmap, then continue with its head
    			frame.srcRect = new Rect(mBgLeft, 0, bitmapWidth, bitmapHeight);
    			frame.targetRect = new Rect(0, 0, bitmapWidth - mBgLeft, SCROLLING_HEIGHT);
			    frames.add(frame);
			    
    			frame = new CartoonView.CartoonUnit();
			    frame.bitmap = mBitmap;
			    frame.paint = null;	
    			
    			frame.srcRect = new Rect(0, 0, viewWidth - (bitmapWidth - mBgLeft), bitmapHeight);
    			frame.targetRect = new Rect(bitmapWidth - mBgLeft, 0, viewWidth, SCROLLING_HEIGHT);
			    frames.add(frame);
    		}
		    return frames;
		} catch (Exception e) {}
		return null;
	}
}
