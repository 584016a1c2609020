/*
 * Shows a GIF file as an animated view. setGif decodes the file on a background thread and hands
 * the decoder to the view's handler. mNextFrame then advances mIndex and reschedules itself with
 * each frame's delay, and onDraw fits the current frame into the view. mGeneration ties a finished
 * decode to the request that started it, so a decode that ends after a newer setGif or a destroy
 * is dropped and its frames are recycled. destroy stops the timer and frees the frames, and setGif
 * calls it first.
 */
package torsalor.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;

import torsalor.core.browser.Browser;
import torsalor.core.style.CanvasSheet;
import torsalor.core.utilities.Utilities;

/**
 * Plays an animated GIF file, drawn with an ImageView-like scale type.
 */
public class GifView extends View {

	private final Browser mBrowser;
	/**
	 * Built with the constructing thread's looper, so the decode result and every frame step run
	 * on that thread.
	 */
	private final Handler mHandler = new Handler();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private GifDecoder mDecoder = null;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	private float mFactor = 1f;
	private int mIndex = 0;
	/**
	 * Bumped by every setGif and destroy; a decode result that carries an older value is stale.
	 */
	private int mGeneration = 0;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			if (mDecoder == null) return;
			// Wraps to 0 after the last frame, e.g. with 3 frames the index goes 0, 1, 2, 0.
			mIndex = (mIndex + 1) % mDecoder.getFrameCount();
			invalidate();
			// A single-frame GIF is drawn once and never rescheduled.
			if (mDecoder.getFrameCount() > 1) mHandler.postDelayed(this, mDecoder.getDelay(mIndex));
		}
	};

	public GifView(Browser browser) {
		super(browser.getContext());
		mBrowser = browser;
	}

	/** Decodes the GIF at url in the background, then starts the animation; the sheet's factor scales the frames. */
	public void setGif(final String url, ImageView.ScaleType scaleType, CanvasSheet sheet) {
		// Stops any running animation and frees the old frames before the new decode starts.
		destroy();
		mScaleType = scaleType == null ? ImageView.ScaleType.FIT_CENTER : scaleType;
		mFactor = sheet == null ? 1f : sheet.factor;
		// Captured for the background thread so its result can be checked against later requests.
		final int generation = ++mGeneration;
		new Thread() {
			@Override
			public void run() {
				final GifDecoder decoder = new GifDecoder();
				try {
					final FileInputStream is = new FileInputStream(Utilities.toFile(url));
					try {
						decoder.read(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					// On failure nothing is posted, so the view stays empty after the destroy
					// above.
					mBrowser.exception("GifView.setGif", e);
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A newer setGif or a destroy ran during the decode, so the frames are
						// freed instead of shown.
						if (generation != mGeneration) {
							recycle(decoder);
							return;
						}
						mDecoder = decoder;
						mIndex = 0;
						invalidate();
						// The first frame waits its own delay before mNextFrame moves on to frame
						// 1.
						if (decoder.getFrameCount() > 1) mHandler.postDelayed(mNextFrame, decoder.getDelay(0));
					}
				});
			}
		}.start();
	}

	/** Stops the animation and frees the frames. */
	public void destroy() {
		// Makes any decode still in flight stale.
		mGeneration++;
		mHandler.removeCallbacks(mNextFrame);
		final GifDecoder decoder = mDecoder;
		mDecoder = null;
		invalidate();
		// mDecoder is cleared first, so a later onDraw finds nothing to draw rather than a
		// recycled bitmap.
		if (decoder != null) recycle(decoder);
	}

	private static void recycle(GifDecoder decoder) {
		for (int i = 0; i < decoder.getFrameCount(); i++) decoder.getFrame(i).recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDecoder == null) return;
		final Bitmap frame = mDecoder.getFrame(mIndex);
		final float vw = getWidth(), vh = getHeight(), bw = frame.getWidth(), bh = frame.getHeight();
		if (mScaleType == ImageView.ScaleType.FIT_XY) {
			// FIT_XY stretches the frame to the whole view and ignores mFactor.
			canvas.drawBitmap(frame, null, new RectF(0, 0, vw, vh), mPaint);
			return;
		}
		// This fit scale serves FIT_CENTER, FIT_START, FIT_END and any other type; a 100x100 frame
		// in a 300x200 view gets min(3, 2) = 2.
		float scale = Math.min(vw / bw, vh / bh);
		// CENTER keeps 1, CENTER_CROP fills the view with max(3, 2) = 3 and overflows it, and
		// CENTER_INSIDE never enlarges: min(1, 2) = 1.
		if (mScaleType == ImageView.ScaleType.CENTER) scale = 1;
		else if (mScaleType == ImageView.ScaleType.CENTER_CROP) scale = Math.max(vw / bw, vh / bh);
		else if (mScaleType == ImageView.ScaleType.CENTER_INSIDE) scale = Math.min(1, scale);
		// The sheet factor applies on top of the chosen type, e.g. 0.5 halves the fitted size.
		scale *= mFactor;
		final float w = bw * scale, h = bh * scale;
		// FIT_START pins the frame to the top-left, FIT_END to the bottom-right, and all others
		// centre it; the 200x200 example gets left (300 - 200) / 2 = 50 and top 0.
		final float left = mScaleType == ImageView.ScaleType.FIT_START ? 0 : mScaleType == ImageView.ScaleType.FIT_END ? vw - w : (vw - w) / 2;
		final float top = mScaleType == ImageView.ScaleType.FIT_START ? 0 : mScaleType == ImageView.ScaleType.FIT_END ? vh - h : (vh - h) / 2;
		canvas.drawBitmap(frame, null, new RectF(left, top, left + w, top + h), mPaint);
	}
}
