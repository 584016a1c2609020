/*
 * Shows a square pad with a draggable ball in a popup over the browser and maps the ball's offset
 * from the centre to four held direction keys. show builds a BallView with the key codes and dead
 * zone, sets its background, pad and ball images from the style and urls, and places the window
 * after a post. BallView clamps each touch to a circle and presses or releases keys only when
 * their state changes. On lift, cancel or dismiss it snaps the ball back and releases every key.
 */
package torsalor.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * A pad with a ball: dragging the ball away from the centre holds down the key of that direction.
 */
public class TorsalorTouchBall {

	/**
	 * Pixel width and height of the popup window that holds BallView.
	 */
	public static final int PAD_SIZE = 240;
	/**
	 * Ball diameter in pixels; it also shortens how far the ball may travel.
	 */
	public static final int BALL_SIZE = 80;

	private final Browser mBrowser;
	private PopupWindow mWindow = null;
	private BallView mBall = null;

	public TorsalorTouchBall(Browser browser) {
		mBrowser = browser;
	}

	/**
	 * Keys are given as up, down, left, right; the ball must move more than deadZone pixels before a
	 * key goes down. The style's top/left place the pad and its background-color (a colour or image
	 * url) is the pad's background; padUrl, when not empty, is drawn under the ball.
	 */
	public void show(String style, String ballUrl, String padUrl, int keyUp, int keyDown, int keyLeft, int keyRight, int deadZone) {
		// Releases keys held by a previous pad before that pad is replaced.
		dismiss();
		final StyleSheet styleSheet = new StyleSheet(mBrowser.getContext()).parseStyle(style);
		mBall = new BallView(mBrowser.getContext(), new int[] { keyUp, keyDown, keyLeft, keyRight }, deadZone);
		final String background = styleSheet.get("background-color");
		if (background != null) mBall.setBackgroundDrawable(TorsalorDrawable.getDrawable(mBrowser, background));
		// An empty padUrl or ballUrl keeps the built-in look: no pad image, and a plain circle for
		// the ball.
		if (padUrl != null && padUrl.length() > 0) mBall.pad = TorsalorDrawable.getDrawable(mBrowser, padUrl);
		if (ballUrl != null && ballUrl.length() > 0) mBall.ball = TorsalorDrawable.getDrawable(mBrowser, ballUrl);
		final PopupWindow window = new PopupWindow(mBall, PAD_SIZE, PAD_SIZE, false);
		window.setTouchable(true);
		mWindow = window;
		final int left = styleSheet.getLeft();
		final int top = styleSheet.getTop();
		mBrowser.post(new Runnable() {
			@Override
			public void run() {
				// Skips a window that a later show replaced or that was dismissed before this ran,
				// or when the browser has no window to anchor to.
				if (mWindow == window && mBrowser.getWindowToken() != null) {
					window.showAtLocation(mBrowser, Gravity.TOP | Gravity.LEFT, left, top);
				}
			}
		});
	}

	public PopupWindow getTouchBall() {
		return mWindow;
	}

	public void dismiss() {
		// Keys are released before the window goes, so none stays held after the pad disappears.
		if (mBall != null) mBall.release();
		if (mWindow != null) mWindow.dismiss();
		mWindow = null;
		mBall = null;
	}

	private class BallView extends View {

		private final int[] mKeys;
		/**
		 * Held state of up, down, left and right, in the same order as mKeys.
		 */
		private final boolean[] mPressed = new boolean[4];
		private final int mDeadZone;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Ball offset from the centre in pixels, already clamped.
		 */
		private float mDx = 0;
		private float mDy = 0;
		/**
		 * Set by show after construction; a null pad is not drawn, and a null ball is drawn as a
		 * circle.
		 */
		Drawable pad = null;
		Drawable ball = null;

		BallView(Context context, int[] keys, int deadZone) {
			super(context);
			mKeys = keys;
			mDeadZone = deadZone;
			mPaint.setColor(Color.argb(160, 255, 255, 255));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int cx = getWidth() / 2;
			final int cy = getHeight() / 2;
			if (pad != null) {
				pad.setBounds(0, 0, getWidth(), getHeight());
				pad.draw(canvas);
			}
			// Offsets are truncated to whole pixels.
			final int x = cx + (int) mDx;
			final int y = cy + (int) mDy;
			if (ball != null) {
				ball.setBounds(x - BALL_SIZE / 2, y - BALL_SIZE / 2, x + BALL_SIZE / 2, y + BALL_SIZE / 2);
				ball.draw(canvas);
			} else {
				// A translucent white disc whose diameter is BALL_SIZE.
				canvas.drawCircle(x, y, BALL_SIZE / 2, mPaint);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - getWidth() / 2f;
				float dy = event.getY() - getHeight() / 2f;
				// Maximum travel that keeps the ball inside the view; in a 240 x 240 view it is
				// (240 - 80) / 2 = 80.
				final float limit = (Math.min(getWidth(), getHeight()) - BALL_SIZE) / 2f;
				final float distance = (float) Math.sqrt(dx * dx + dy * dy);
				// A touch at (220, 120) gives dx = 100, dy = 0 and distance 100 > 80, so dx
				// becomes 80; the distance > 0 test avoids 0 / 0 when the view is smaller than the
				// ball.
				if (distance > limit && distance > 0) {
					dx = dx * limit / distance;
					dy = dy * limit / distance;
				}
				mDx = dx;
				mDy = dy;
				// Each axis is tested on its own, so a diagonal beyond the dead zone holds two
				// keys; with deadZone 20 the clamped dx of 80 presses right.
				press(0, dy < -mDeadZone);
				press(1, dy > mDeadZone);
				press(2, dx < -mDeadZone);
				press(3, dx > mDeadZone);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				release();
				return true;
			}
			// Any other action is left unconsumed.
			return false;
		}

		private void press(int index, boolean down) {
			// Only state changes send events, so many moves in one direction send a single
			// key-down.
			if (mPressed[index] == down) return;
			mPressed[index] = down;
			KeyboardParameters.sendKey(mBrowser, mKeys[index], down);
		}

		void release() {
			for (int i = 0; i < mPressed.length; i++) press(i, false);
			mDx = 0;
			mDy = 0;
			invalidate();
		}
	}
}
