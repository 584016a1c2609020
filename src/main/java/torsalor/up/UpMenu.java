/*
 * Runs a horizontal carousel of menu pages: in each cycle, position 0 is the browser menu and the
 * rest are app frames from AppFrameSet. The adapter reports the page count times 200 and maps
 * positions by modulo, and showMenu starts in the middle, so swiping either way seems endless. A
 * ball row marks the current page and is updated 500 ms after a gesture ends or a menu is shown,
 * after the gallery has moved. Until load runs, only the browser page is counted.
 */
package torsalor.up;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.apps.AppFrameSet;
import torsalor.up.apps.AppMenu;
import torsalor.up.apps.AppMenuItem;
import torsalor.up.browser.BrowserMenu;
import torsalor.up.storage.App;
import torsalor.up.widget.BallSelection;

public class UpMenu extends LinearLayout {
	
	/**
	 * The number of times the page cycle is repeated in the adapter.
	 */
	private static final int MULTIPLE = 200;
	
	private final Context mContext;
	private final CustomizedGallery menuAnimator;
	private final BallSelection counter;
	private final UpLayout mLayout;
	
	private final Handler mHandler;
	
	private AppFrameSet frameSet = null;

	public UpMenu(UpLayout layout) {
		super(layout.getContext());
		mContext = layout.getContext();
		mLayout = layout;
		mHandler = new Handler();
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL);
		// Every event is passed to the gallery's own onTouchEvent so it keeps tracking the
		// gesture. The gesture is taken from the children once the finger moves more than 10 px on
		// either axis from the down point, so taps still reach menu items. While paused, nothing
		// is intercepted.
		menuAnimator = new CustomizedGallery(mContext) {
			public boolean onInterceptTouchEvent(MotionEvent event) {
				if (pause) return false;
				onTouchEvent(event);
				final int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					x = event.getRawX();
					y = event.getRawY();
				} else if(action == MotionEvent.ACTION_MOVE) {
					if ((Math.abs(event.getRawX() - x) > 10) || (Math.abs(event.getRawY() - y) > 10)) {
						return true;
					}
				} else if (action == MotionEvent.ACTION_UP) {
					if ((Math.abs(event.getRawX() - x) > 10) || (Math.abs(event.getRawY() - y) > 10)) {
						return true;
					}
				}
				return false;
			}
			// Mostly vertical flings are ignored. A horizontal fling moves exactly one page by
			// simulating a D-pad key, and positive velocity, a swipe to the right, goes to the
			// previous page.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (pause) return false;
	            if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
	            if (velocityX > 0) {
	            	menuAnimator.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	            	menuAnimator.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
	            } else {
	            	menuAnimator.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	            	menuAnimator.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	            }
		        return true;
			}
		};
		menuAnimator.setAnimationDuration(500);
		menuAnimator.setSpacing(0);
		final ViewTag tag = new ViewTag(mContext, "duration:500;", 0, "ThreeDGallery", menuAnimator, false);
		tag.style.parseStyle("rotation:0 0 0;");
		menuAnimator.setTag(tag);
		// The selected page is kept so that getItemInCurrentView can look up items in it.
		menuAnimator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currentView = view;
			}
			public void onNothingSelected(AdapterView<?> parent) {
				currentView = null;
			}
		});
		this.addView(menuAnimator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.FILL_PARENT, 1));
		counter = new BallSelection(mContext);
		this.addView(counter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) UpActivity.scale(28)));
	}
	
	/**
	 * Raw screen coordinates of the last down event, used for the 10 px drag threshold.
	 */
	private float x = 0, y = 0;
	
	/**
	 * While paused, the gallery neither intercepts touches nor handles flings.
	 */
	private boolean pause = false;
	public void pause() {
		pause = true;
	}
	public void resume() {
		pause = false;
	}
    
	private View currentView = null;
	/**
	 * Returns null when the current page is not an AppMenu or the lookup throws.
	 */
	public AppMenuItem getItemInCurrentView(final int row, final int column) {
		AppMenuItem rtn = null;
		try {
			rtn = ((AppMenu) currentView).getItem(row, column);
		} catch (Exception e) {}
		return rtn;
	}

	// Ignore child requests so this menu keeps seeing touch events.
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
	
	/**
	 * This never intercepts; it only schedules a ball update at the end of each gesture, including
	 * cancelled ones.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		if(action == MotionEvent.ACTION_UP) {
			setCount();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			setCount();
		}
		return false;
	}
	
	/**
	 * The ball index is the selected position modulo the page count: with 4 pages, position 402
	 * selects ball 2.
	 */
	private void setCount() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				counter.select(menuAnimator.getSelectedItemPosition() % getActualCount());
			}
		}, 500);
	}
	
	/**
	 * The extra 1 counts the browser page, so the count is 1 before load.
	 */
	private int getActualCount() {
		return (frameSet == null) ? 1 : frameSet.size() + 1;
	}
	
	private int getScaledCount() {
		return getActualCount() * MULTIPLE;
	}

	/**
	 * A ball click jumps within the current cycle: at position 805 with 4 pages, the cycle starts
	 * at 804, so index 2 selects 806.
	 */
	public void load() {
		frameSet = new AppFrameSet(mLayout);
		menuAnimator.setAdapter(new UpMenuAdapter());
		counter.setTotal(getActualCount(), new BallSelection.OnBallClicked() {
			public void run(final int index) {
				final int current = menuAnimator.getSelectedItemPosition();
				menuAnimator.setSelection(current - (current % getActualCount()) + index, true);
			}
		});
	}
	
	public void showBrowserMenu() {
		showMenu(0);
	}
	
	/**
	 * Moves to the first app page only when the browser page is showing.
	 */
	public void showAppMenu() {
		if (menuAnimator.getSelectedItemPosition() % getActualCount() == 0) {	
			showMenu(1);
		}
	}
	
	/**
	 * The middle of the range is a whole number of cycles (4 pages give 800 / 2 = 400, and 400 % 4
	 * = 0), so the index maps straight to a page.
	 */
	public void showMenu(final int index) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				menuAnimator.setSelection((getScaledCount() / 2) + index);
				setCount();
			}
		});
	}
	
	public App[] getApps() {
		return frameSet.apps;
	}
	
	/**
	 * Page positions are shifted by one for the browser page, and a frame that is not found falls
	 * back to position 1, the first app page.
	 */
	public int getIndexByFrame(int frame) {
		final int index = frameSet.getIndex(frame);
		return (index < 0) ? 1 : index + 1;
	}
	
	public class UpMenuAdapter extends BaseAdapter {
		
		public int getCount() {
			return getScaledCount();
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A new page view is built on each call, and convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final int index = position % getActualCount();
			if (index == 0) {
				return new BrowserMenu(mLayout);
			} else {
				return (frameSet == null) ? null : frameSet.getLayout(mLayout, index - 1);
			}
		}
		
	}
	
}
