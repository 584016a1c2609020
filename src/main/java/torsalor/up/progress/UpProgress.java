/*
 * A fixed-height animated strip that stacks a scrolling background and a car sprite, and doubles
 * as a gesture surface for the browser layout. startLoading sets the direction of both layers from
 * mReverse and plays; the stop listener resets mReverse afterwards. Raw touch events drag the
 * layout's menu open or shut and snap it on release. The same events also feed a GestureDetector
 * that maps double tap, a tap on the car, fling and long press to navigation. destroy releases
 * both layers.
 */
package torsalor.up.progress;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.cartoon.CartoonView;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.jcifs.Jcifs;
import torsalor.up.apps.jftp.Jftp;
import torsalor.up.browser.NavigationDialog;
import torsalor.up.storage.Storage;

public class UpProgress extends CartoonView {
	
	public static final int PROGRESS_HEIGHT = (int) UpActivity.scale(100.0f);
	
	private final ScrollingBackground background;
	private final UpCar car;
	private final UpLayout mLayout;
	
	public UpProgress(UpLayout layout) {
		super(layout.getContext());
			
		mLayout = layout;
		
		// The car is refreshed before it is added, so its first frame reflects the stored car.
		car = new UpCar(layout, this);
		car.refresh();
		
		background = new ScrollingBackground(layout);
		
		setOnTouchListener(new ProgressTouchListener());
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PROGRESS_HEIGHT));
		
		// Reverse lasts for one run: it is cleared whenever the animation stops, so setReverse
		// must be called before each startLoading that needs it.
		setOnStopListener(new Runnable(){
			@Override
			public void run() {
				mReverse = false;
			}
		});
		
		// A failure while adding the layers is logged rather than thrown, leaving the view
		// constructed.
		try {
			add(background);
			add(car);	
		} catch (Exception e) {
			error(e.getLocalizedMessage());
		}
	}
	
	public void refreshCar() {
		car.refresh();
		postInvalidate();
	}
	
	private boolean mReverse = false;
	public void setReverse(boolean value) {
		mReverse = value;
	}
	
	public void startLoading() {
		background.setForward(!mReverse);
		car.setReverse(mReverse);
		
		play();
	}

	private boolean mPressed = false;
	/**
	 * Reports the finger-down state tracked by the touch listener rather than the view's own
	 * pressed state.
	 */
	@Override
	public boolean isPressed() {
		return mPressed;
	}
	
	@Override
	public void stop() {
		super.stop();
		car.stop();
		postInvalidate();
	}
	
	/**
	 * The menu limit is the smaller layout dimension minus the strip height, capped at 360 scaled
	 * units. At scale 1, a 720x1280 layout gives min(720 - 100, 360) = 360.
	 */
	public int getMaxMenuHeight() {
		int max = Math.min(mLayout.getWidth(), mLayout.getHeight()) - PROGRESS_HEIGHT;
		return Math.min(max, (int) UpActivity.scale(360.0f));
	}
	
	private void error(String message) {
		Storage.log("UpProgress", 1, message, mLayout.user.id);
	}
	
	private void carClicked() {
		mLayout.getBrowser().function.load("torsalor:upprofile");
	}
	
	/**
	 * Captured on touch-down, so each move can measure the drag from where it began.
	 */
	private float startHeight = 0;
	private float startY = 0;
	private class ProgressTouchListener implements View.OnTouchListener {
		
		/**
		 * The listener also implements OnDoubleTapListener, so the detector delivers double taps
		 * to it too.
		 */
		private final GestureDetector mGestureDetector = new GestureDetector(new ProgressGestureListener());
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				try {
					mPressed = true;
					startY = event.getRawY();
					startHeight = mLayout.getMenuHeight();
					if (startHeight == 0) {
						if (event.getX() > (v.getWidth() / 2)) {
							mLayout.menu.showBrowserMenu();
						} else {
							mLayout.menu.showBrowserMenu();
						}
					}
				} catch (Exception e) {}
			} else if (action == MotionEvent.ACTION_UP) {
				try {
					mPressed = false;
					int height = mLayout.getMenuHeight();
					// Release snaps the menu: with a limit of 360, a height of 200 opens it fully,
					// while 150 closes it.
					if (height > (getMaxMenuHeight() / 2)) {
						mLayout.setMenuHeight(getMaxMenuHeight());
					} else {
						mLayout.setMenuHeight(0);
					}
				} catch (Exception e) {}
			} else if (action == MotionEvent.ACTION_MOVE) {
				try {
					// The menu follows the finger; small heights collapse to zero
					int height = (int) (startHeight - event.getRawY() + startY);
					if (height < 50) height = 0;
					// Heights at or above the limit are not applied, so the menu stops following
					// past it.
					if (height < getMaxMenuHeight()) mLayout.setMenuHeight(height);
				} catch (Exception e) {}
			}
			// Every event is also passed to the gesture detector, and its answer is returned.
			return mGestureDetector.onTouchEvent(event);
		}
		
	}
	
	/**
	 * The bounds are exclusive, so a point exactly on an edge is outside.
	 */
	public static boolean inRect(Rect rect, float x, float y) {
		return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
	}
	
	private class ProgressGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				if (mLayout.isCutMode() || mLayout.isSelectionMode()) {
	        		mLayout.goBack();
	        	}
				mLayout.disableFindMode();
				// A double tap left of the car jumps to the first page. Elsewhere it clears the
				// Jftp and Jcifs caches and reloads the current history URL.
				if (e.getX() < car.CAR_LEFT) {
					mLayout.goFirst();
				} else {
					Jftp.cache.clear();
					Jcifs.cache.clear();
					mLayout.getBrowser().function.load(mLayout.getBrowser().history.getCurrentItem().getUrl());
				}
			} catch (Exception e1) {}
			return false;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Tapping the car opens the profile only while no animation is playing.
			if (!isPlaying()) {
				if (inRect(car.getRect(), e.getX(), e.getY())) {
					carClicked();
					return false;
				}
			}
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (mLayout.isCutMode() || mLayout.isSelectionMode()) {
	        		mLayout.goBack();
	        		return false;
	        	}
				
				float deltaX = Math.abs(e2.getRawX() - e1.getRawX());
	    		float deltaY = Math.abs(e2.getRawY() - e1.getRawY());
				// A fling that is mostly horizontal and longer than 20 px goes forward (or to the
				// next find match) when moving left, and back (or to the previous match) when
				// moving right. Otherwise, a vertical fling over 10 px opens the menu fully when
				// moving up. Moving down, it closes an open menu, or hides the strip if the menu
				// is already closed.
				if (deltaY < deltaX && deltaX > 20) {
					if (mLayout.isFindMode()) {
						if (e2.getRawX() < e1.getRawX()) {
							mLayout.getBrowser().findNext();
						} else {
							mLayout.getBrowser().findPrevious();
						}
					} else {
						if (e2.getRawX() < e1.getRawX()) {
							mLayout.getBrowser().function.goForward();
						} else {
							mLayout.goBack();
						}
					}
				} else {
					if (deltaY > 10) {
						if (e2.getRawY() < e1.getRawY()) {
							mLayout.setMenuHeight(getMaxMenuHeight());
						} else {
							if (mLayout.getMenuHeight() != 0) {
								mLayout.setMenuHeight(0);
							} else {
								mLayout.hideUpProgress();
							}
						}
					}
				}
			} catch (Exception e) {
				Storage.log("UpProgress.onFling", 1, e.getLocalizedMessage(), mLayout.user.id);
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			((Vibrator)UpProgress.this.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			try {
				mLayout.clearCustomView();
				if (mLayout.isCutMode() || mLayout.isSelectionMode()) {
	        		mLayout.goBack();
	        	}
				mLayout.disableFindMode();
				// A long press stops a running load. Otherwise it opens the navigation dialog, but
				// only while the menu is closed.
				if (isPlaying()) {
					stop();
					mLayout.stopLoading();
				} else {
					if (mLayout.getMenuHeight() == 0) {
						new NavigationDialog(mLayout);
					}
				}
			} catch (Exception e1) {
				Storage.log("UpProgress.onLongPress", 1, e1.getLocalizedMessage(), mLayout.user.id);
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
	
	/**
	 * Any exception while releasing the layers is swallowed.
	 */
	public void destroy() {
		try{
			background.destroy();
			car.destroy();
		} catch (Exception e) {}
	}
	
}
