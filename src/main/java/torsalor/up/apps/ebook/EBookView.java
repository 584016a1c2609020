/*
 * Shows book pages from the inherited page factory. When page-curl drawing is not requested, or
 * the canvas cannot clip with an XOR path, it replaces that with a horizontal slide: the touch
 * listener tracks a drag and picks a direction on release, then a Handler-driven runnable steps
 * the offset until the page changes or snaps back. loadingBitmap keeps the previous, current and
 * next bitmaps in step with mPageIndex, and both setPageIndex and the end of an animation call it
 * after moving the index. startX and currentX are shared by the listener, the runnable and onDraw,
 * and their difference is the slide offset in pixels.
 */
package torsalor.up.apps.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import torsalor.core.browser.Browser;
import torsalor.ebook.DrawableLine;
import torsalor.ebook.PageView;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class EBookView extends PageView {

	public EBookView(Browser browser, User user, 
			String id, String style, boolean tryFlip, 
			DrawableLine.DrawableGetter getter, Drawable pageBack, Drawable background) {
		// Pages are cached under the user's own cache directory, keyed by user id.
		super(browser, id, style, Storage.getCacheDir(user.id), getter, pageBack, background);
		loadingNull = false;
		mTryFlip = tryFlip;
		// Probed once per view; the result decides both whether the slide listener below is
		// attached and which branch onDraw takes.
		isSupportClipPath = isSupportClipPath();
		// The slide listener is attached only when flip mode is off or cannot work, so the
		// superclass flip and this slide never both handle touches.
		if (!mTryFlip || !isSupportClipPath) {
			this.setOnTouchListener(newOnTouchListener);
		}
	}
	
	private final boolean mTryFlip;
	public final boolean isSupportClipPath;
	
	/**
	 * Detects XOR path clipping by trying it on a throwaway 100 by 100 bitmap, where a thrown
	 * exception means unsupported. The bitmap is recycled on both outcomes. The path shape does
	 * not matter, only whether clipPath throws.
	 */
	public static boolean isSupportClipPath() {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(100, 0);
		path.lineTo(0, 0);
		try {
			canvas.clipPath(path, Region.Op.XOR);
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			bitmap.recycle();
			return false;
		}
	}
	
	//=========================================================================================
	// Loading
	//=========================================================================================
	
	protected Bitmap mPrevPageBitmap = null;
	
    /**
     * Refreshes the three bitmaps around mPageIndex. A missing neighbour at either end (index 0,
     * or mPageIndex at or past loadingIndex), or a null from the factory, is replaced by the
     * loading placeholder. Any exception is logged, possibly after some of the three fields have
     * already been replaced.
     */
    private void loadingBitmap() {
        if (mPageFactory == null) return;
        try {
            mPrevPageBitmap = (mPageIndex <= 0) ? null : mPageFactory.getPage(mPageIndex - 1);
            if (mPrevPageBitmap == null) mPrevPageBitmap = mLoadingPageBitmap;
            mCurPageBitmap = mPageFactory.getPage(mPageIndex);
            mNextPageBitmap = (mPageIndex >= loadingIndex) ? null : mPageFactory.getPage(mPageIndex + 1);
            if (mNextPageBitmap == null) mNextPageBitmap = mLoadingPageBitmap;
        } catch (Exception e) {
            error("loadingBitmap", e.getLocalizedMessage());
        }
    }
    
    @Override
    public void setPageIndex(int pageIndex) {
    	if (mPageFactory == null) return;
    	if (pageIndex < 0) return;
    	// The page total is only enforced once the factory has stopped loading; while it is
    	// loading, indexes beyond the current total are accepted.
    	if (!mPageFactory.isLoading() && pageIndex >= mPageFactory.getTotal()) return;
    	// The same index returns early, so there is no reload or redraw.
    	if (pageIndex == mPageIndex) return;
        try {
    		mPageIndex = pageIndex;
    		loadingBitmap();
    		// postInvalidate rather than invalidate, so the redraw request also works when this is
    		// called from a non-UI thread.
    		this.postInvalidate();
        } catch (Exception e) {
            error("setPageIndex", e.getLocalizedMessage());
        }
    }

    //=========================================================================================
    // Animation
    //=========================================================================================
    
	private float startX = 0;
	/**
	 * The offset is currentX minus startX. A positive offset moves the page right toward the
	 * previous page, and a negative one moves it toward the next.
	 */
	private float currentX = 0;
	public final static int DIRECTION_NONE = 0;
	public final static int DIRECTION_THIS_PREV = 1;
	public final static int DIRECTION_THIS_NEXT = 2;
	public final static int DIRECTION_PREV_THIS = 3;
	public final static int DIRECTION_NEXT_THIS = 4;
	/**
	 * CYCLE is the delay in milliseconds between animation ticks and STEP the pixels moved per
	 * tick. STEP is also the flick threshold on release.
	 */
	public final static int CYCLE = 20;
	public final static int STEP = 20;
	private int animationDirection = 0;
	private final Handler mHandler = new Handler();
	/**
	 * Runs one animation tick for animationDirection and reposts itself every CYCLE ms until done.
	 * THIS_PREV and THIS_NEXT slide the current page fully off and then change the page. PREV_THIS
	 * and NEXT_THIS slide back to zero offset without changing it.
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			float offset = currentX - startX;
			if (animationDirection == DIRECTION_THIS_PREV) {
				// Exact float equality with the width works because the branch below snaps the
				// offset to exactly the width first. For example, with width 480 an offset of 470
				// is over 460, so it snaps to 480 and the next tick moves back a page.
				if (offset == getWidth()) {
					startX = currentX = 0;
					// The index changes only after the slide has fully finished, and then the
					// neighbours are reloaded for the new index.
					mPageIndex--;
					loadingBitmap();
					EBookView.this.invalidate();
				} else if (offset > getWidth() - STEP) {
					startX = 0;
					currentX = getWidth();
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				} else {
					currentX = currentX + STEP;
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
			} else if (animationDirection == DIRECTION_THIS_NEXT) {
				if (offset == -getWidth()) {
					startX = currentX = 0;
					mPageIndex++;
					loadingBitmap();
					EBookView.this.invalidate();
				} else if (offset < (-getWidth() + STEP)) {
					// Setting startX to the width and currentX to 0 makes the offset exactly minus
					// the width, so the next tick's equality test matches.
					startX = getWidth();
					currentX = 0;
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				} else {
					currentX = currentX - STEP;
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
			} else if (animationDirection == DIRECTION_PREV_THIS) {
				// Moves back toward zero by STEP per tick. Once within STEP pixels it resets both
				// coordinates, so the current page is drawn unshifted.
				if (offset > STEP) {
					currentX = currentX - STEP;
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				} else {
					startX = currentX = 0;
					EBookView.this.invalidate();
				}
			} else if (animationDirection == DIRECTION_NEXT_THIS) {
				if (offset < -STEP) {
					currentX = currentX + STEP;
					EBookView.this.invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				} else {
					startX = currentX = 0;
					EBookView.this.invalidate();
				}
			}
		}
	};
    private final OnTouchListener newOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are consumed without effect until there is a factory and loadingIndex is
            // above zero.
            if (mPageFactory == null || loadingIndex == 0) return true;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
            	startX = currentX = event.getX();
            	// If the next page was only the placeholder, it is fetched again at touch-down, so
            	// a page that has become available can slide in.
            	if (mNextPageBitmap != null && mNextPageBitmap.equals(mLoadingPageBitmap)) {
            		mNextPageBitmap = 
            			mPageIndex >= loadingIndex ? null : mPageFactory.getPage(mPageIndex + 1);
                    if (mNextPageBitmap == null) mNextPageBitmap = mLoadingPageBitmap;
            	}
            } else if (action == MotionEvent.ACTION_MOVE) {
            	currentX = event.getX();
            	float difference = currentX - startX;
            	// Right drags need a previous page, and left drags need mPageIndex below
            	// loadingIndex. Otherwise currentX is pinned to startX and the event is consumed
            	// without a redraw, so a blocked direction never builds an offset that the release
            	// logic could act on.
            	if ((difference > 0 && mPageIndex > 0) || 
            			(difference < 0 && mPageIndex < loadingIndex)) {
            		//Refresh Start
            	} else {
            		currentX = startX;
            		return true;
            	}
            } else if (action == MotionEvent.ACTION_UP) {
            	// Release uses currentX from the last accepted move, not the position of the up
            	// event.
            	long pressTime = event.getEventTime() - event.getDownTime();
            	float difference = currentX - startX;
            	// A press under 500 ms is a flick, and more than STEP pixels turns the page.
            	// Longer presses need more than half the width: with width 480, a slow drag of
            	// -300 passes -240 and goes to the next page, while -100 slides back via
            	// NEXT_THIS.
            	if (pressTime < 500) {
            		if (difference > STEP) animationDirection = DIRECTION_THIS_PREV;
            		else if (difference < -STEP) animationDirection = DIRECTION_THIS_NEXT;
            		else if (difference > 0) animationDirection = DIRECTION_PREV_THIS;
            		else if (difference < 0) animationDirection = DIRECTION_NEXT_THIS;
            		else animationDirection = DIRECTION_NONE;
            	} else {
            		if (difference > getWidth() / 2 && mPageIndex > 0) animationDirection = DIRECTION_THIS_PREV;
            		else if (difference < -getWidth() / 2 && mPageIndex < loadingIndex) animationDirection = DIRECTION_THIS_NEXT;
            		else if (difference > 0) animationDirection = DIRECTION_PREV_THIS;
            		else if (difference < 0) animationDirection = DIRECTION_NEXT_THIS;
            		else animationDirection = DIRECTION_NONE;
            	}
            	// Cancels any pending tick so two animation loops never run at once, then runs the
            	// first tick synchronously.
            	mHandler.removeCallbacks(mRunnable);
            	mRunnable.run();
            }
            v.postInvalidate();
            return true;
        }
    };
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// In flip mode all drawing goes to the superclass.
    	if (mTryFlip && isSupportClipPath) {
    		super.onDraw(canvas);
    	} else {
    		try {
    			if (mPageFactory == null) return;
                int width = getWidth();
                int height = getHeight();
                // Both bitmaps are cut at the offset. Dragging left maps the current page's
                // columns offset to width onto 0 to width minus offset, and the next page's first
                // offset columns fill the right edge. Dragging right mirrors this with the
                // previous page's last columns.
                int offset = (int)Math.abs(currentX - startX);
                if (startX > currentX) {
                	canvas.drawBitmap(mCurPageBitmap, 
                			new Rect(offset, 0, width, height), 
                			new Rect(0, 0, width - offset, height),
                			null);
                	if (mNextPageBitmap != null) canvas.drawBitmap(mNextPageBitmap, 
                			new Rect(0, 0, offset, height), 
                			new Rect(width - offset, 0, width, height),
                			null);
                } else if (startX < currentX) {
                	if (mPrevPageBitmap != null) canvas.drawBitmap(mPrevPageBitmap, 
                			new Rect(width - offset, 0, width, height), 
                			new Rect(0, 0, offset, height),
                			null);
                	canvas.drawBitmap(mCurPageBitmap, 
                			new Rect(0, 0, width - offset, height), 
                			new Rect(offset, 0, width, height),
                			null);
               } else {
               	   canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
               	   // loadingNull records whether the placeholder is the page shown at rest.
               	   loadingNull = (mCurPageBitmap.equals(mLoadingPageBitmap));
               }
            } catch (Exception e) {
                error("onDraw", e.getLocalizedMessage());
            }
    	}
    }
    
    //=========================================================================================
	// Basic
	//=========================================================================================
	
	@Override
	public void destroy() {
		// The superclass releases its own state; this subclass adds only the previous-page bitmap,
		// which is recycled and cleared.
		super.destroy();
        if (mPrevPageBitmap != null) {
            mPrevPageBitmap.recycle();
            mPrevPageBitmap = null;
        }
	}
	
}
