/*
 * Draws a horizontally scrolling strip for a CartoonView from a background bitmap that wraps
 * around as an endless loop. On construction a background thread fetches a comma-separated list of
 * image paths, scales each one to SCROLLING_HEIGHT, joins them side by side into one bitmap and
 * posts it to the handler thread, which swaps it in and recycles the old one. Until that bitmap
 * arrives, getUnits decodes the bundled progress_bg resource. Each getUnits call made while the
 * view plays moves the offset by SCROLLING_SPEED pixels in the current direction.
 */
package torsalor.up.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;

import torsalor.cartoon.CartoonView;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.Storage;

public class ScrollingBackground implements CartoonView.CartoonInterface {
	
	/**
	 * Pixels the offset moves on each getUnits call while playing.
	 */
	public static final int SCROLLING_SPEED = 30;
	/**
	 * Delay in milliseconds before a failed download is retried; 120000 ms is two minutes.
	 */
	public static final int UPDATE_CYCLE = 120000;
	public static final int SCROLLING_HEIGHT = (int)UpActivity.scale(100);
	
	private Bitmap mBitmap = null;
	private boolean mForward = true;
	/**
	 * Left edge of the visible window within mBitmap, kept between 0 and the bitmap width.
	 */
	private int mBgLeft = 0;
	
	/**
	 * Created without a looper argument, so posted runnables run on the thread that builds this
	 * object, and the bitmap swap happens there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set by destroy; a retry that is already posted still runs but then skips the download.
	 */
	private boolean mStopUpdate = false;
	// Downloads the list of background images and retries after UPDATE_CYCLE on failure
	private final Runnable updateRunnable = new Runnable() {
		public void run() {
			if (!mStopUpdate) {
				// Network access and decoding stay off the handler thread.
				new Thread() {
					public void run() {
						try {
							String newsString = Utilities.getContent(mLayout.getContext(), "http://images.example/updownloads/progress/update.php", new LogListeners.LogListener() {
								public void run(final Context context, final Browser browser, final int type, final String url) {
									Storage.log("ScrollingCartoon", type, url, mLayout.user.id);
								}
							}, "UTF-8");
							if (newsString == null) {
								mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
							} else {
								final Bitmap bitmap = getTiledBitmap(newsString.split(","));
								if (bitmap == null) {
									mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
								} else {
									// mBitmap is replaced on the handler thread, not from this
									// worker thread.
									mHandler.post(new Runnable() {
										public void run() {
											Bitmap tmp = mBitmap;
											mBitmap = bitmap;
											// The old bitmap is recycled only after mBitmap
											// already points at the new one.
											if (tmp != null) tmp.recycle();
										}
									});
								}
							}
						} catch (Exception e) {
							mHandler.postDelayed(updateRunnable, UPDATE_CYCLE);
						}
					}
				}.start();
			}
		}
	};
	
	private final UpLayout mLayout;
	
	public ScrollingBackground(final UpLayout layout) {
		setForward(true);
		// mLayout must be assigned before the first run, because the download thread reads its
		// context and user.
		mLayout = layout;
		updateRunnable.run();
	}
	
	private Bitmap getBitmap(final String path) {
		try {
			Drawable drawable = TorsalorDrawable.getDrawable(mLayout.getContext(), null, path, null);
			if (drawable == null || !(drawable instanceof BitmapDrawable)) return null;
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap.getHeight() == SCROLLING_HEIGHT) return bitmap;
			// The new width keeps the aspect ratio, with integer truncation: with SCROLLING_HEIGHT
			// at 100, a 300×200 image becomes 150×100.
			Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth() * SCROLLING_HEIGHT / bitmap.getHeight(), SCROLLING_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()), null);
			// The source is recycled once it has been copied, so the caller receives only the
			// scaled copy.
			bitmap.recycle();
			return newBitmap;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Paths that fail to load are skipped. If none load, totalWidth stays 0, createBitmap rejects
	 * the zero width, and the outer catch returns null, so the caller schedules a retry.
	 */
	private Bitmap getTiledBitmap(final String[] list) {
		if (list == null || list.length == 0) return null;
		try {
			int totalWidth = 0;
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for (int i = 0; i < list.length; i ++) {
				final Bitmap bitmap = getBitmap(list[i]);
				if (bitmap != null) {
					totalWidth += bitmap.getWidth();
					bitmaps.add(bitmap);
				}
			}
			Bitmap rtn = Bitmap.createBitmap(totalWidth, SCROLLING_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rtn);
			int currentLeft = 0;
			for (int i = 0; i < bitmaps.size(); i ++) {
				try {
					Bitmap b = bitmaps.get(i);
					int w = b.getWidth();
					int h = b.getHeight();
					// Each tile is drawn unscaled at the running x position. With tiles 150 and
					// 200 wide, the second tile starts at 150 and the result is 350 wide. Tiles
					// are recycled after drawing because only the joined bitmap is kept.
					canvas.drawBitmap(b, new Rect(0, 0, w, h), new Rect(currentLeft, 0, currentLeft + w, h), null);
					currentLeft += w;
					bitmaps.get(i).recycle();
				} catch (Exception e) {}
			}
			return rtn;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setForward(boolean forward) {
		mForward = forward;
	}
	
	public void destroy() {
		mStopUpdate = true;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public ArrayList<CartoonView.CartoonUnit> getUnits(final CartoonView view) {
		try {
			if (mBitmap == null) {
				mBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.progress_bg);
			}
			int bitmapWidth = mBitmap.getWidth();
			int bitmapHeight = mBitmap.getHeight();
			int viewWidth = view.getWidth();
			
			if (view.isPlaying()) {
				if (mForward) {
					mBgLeft = mBgLeft + SCROLLING_SPEED;
					// Wraparound: with a 1000-pixel bitmap, 980 + 30 = 1010 becomes 10. Going
					// backward, 10 − 30 = −20 becomes 980.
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

			// When the window fits inside the bitmap, one slice is drawn; otherwise the window is
			// split at the bitmap's right edge. For a 1000-wide bitmap, offset 700 and a 400-wide
			// view, the first unit copies 700–1000 to 0–300 and the second copies 0–100 to
			// 300–400.
			if (mBgLeft + viewWidth < bitmapWidth) {
				frame.srcRect = new Rect(mBgLeft, 0, mBgLeft + viewWidth, bitmapHeight);
				// The target height is SCROLLING_HEIGHT whatever the source height is, so the
				// bundled resource is stretched to it.
				frame.targetRect = new Rect(0, 0, viewWidth, SCROLLING_HEIGHT);
				frames.add(frame);
			} else {
				frame.srcRect = new Rect(mBgLeft, 0, bitmapWidth, bitmapHeight);
				frame.targetRect = new Rect(0, 0, bitmapWidth - mBgLeft, SCROLLING_HEIGHT);
				frames.add(frame);
				
				CartoonView.CartoonUnit frame2 = new CartoonView.CartoonUnit();
				frame2.bitmap = mBitmap;
				frame2.paint = null;
				frame2.srcRect = new Rect(0, 0, viewWidth - (bitmapWidth - mBgLeft), bitmapHeight);
				frame2.targetRect = new Rect(bitmapWidth - mBgLeft, 0, viewWidth, SCROLLING_HEIGHT);
				frames.add(frame2);
			}
			return frames;
		} catch (Exception e) {
			return null;
		}
	}
	
}
