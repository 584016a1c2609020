/*
 * Builds a horizontal strip of equal-width text tabs separated by 2-pixel dividers, using a TabBg
 * drawable set. Because addTab inserts a divider before every tab except the first, tabs sit at
 * even child indices and dividers at odd ones, and both the tap handler and selectTab rely on
 * this. Each tab's touch listener draws the pressed look and passes events to a GestureDetector,
 * whose single tap moves the selection and runs the tab's Runnable.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;

public class UpTabBar extends LinearLayout {
	
	public final TabBg bg;
	
	/**
	 * Drawable resource ids for a tab's normal, pressed and selected backgrounds and for the
	 * divider.
	 */
	public static class TabBg {
		int normal = R.drawable.buttonbar;
		int pressed = R.drawable.buttonbar_pressed;
		int selected = R.drawable.buttonbar_selected;
		int split = R.drawable.buttonbar_split;
		public TabBg() {}
		/**
		 * The style is trimmed and matched ignoring case, so " DarkRed " selects the red set.
		 * "lightblue" and unknown names keep the defaults, and a null style throws.
		 */
		public TabBg(String style) {
			style = style.trim();
			if (style.equalsIgnoreCase("darkred")) {
				normal = R.drawable.buttonred;
				pressed = R.drawable.buttonred_pressed;
				selected = R.drawable.buttonred_selected;
				split = R.drawable.buttonred_split;
			} else if (style.equalsIgnoreCase("darkgray")) {
				normal = R.drawable.buttongray;
				pressed = R.drawable.buttongray_pressed;
				selected = R.drawable.buttongray_selected;
				split = R.drawable.buttongray_split;
			} else if (style.equalsIgnoreCase("lightblue")) {
			}
		}
	}
	
	public UpTabBar(Context context, boolean selectable) {
		this(context, selectable, new TabBg());
	}
	
	public UpTabBar(Context context, boolean selectable, TabBg tabBg) {
		super(context);
		this.bg = tabBg;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void addTab(int tabNameResId, final Runnable onClick, final boolean selectable, boolean selected) {
		addTab(this.getContext().getString(tabNameResId), onClick, selectable, selected);
	}
	
	/**
	 * selected sets only the starting state; the selected background appears only if selectable is
	 * also true.
	 */
	public void addTab(final String tabName, final Runnable onClick, final boolean selectable, boolean selected) {
		// Dividers go only between tabs: the second tab becomes child 2, after a divider at child
		// 1.
		if (this.getChildCount() > 0) {
			FrameLayout split = new FrameLayout(this.getContext());
			split.setBackgroundResource(bg.split);
			this.addView(split, new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		TextView textView = new TextView(this.getContext());
		textView.setBackgroundColor(0x00000000);
		textView.setTextColor(0xFFCCCCCC);
		textView.setTextSize(12);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		textView.setText(tabName);
		textView.setPadding(8, 0, 8, 2);
		
		final FrameLayout button = new FrameLayout(this.getContext());
		button.setBackgroundResource(selectable && selected ? bg.selected : bg.normal);
		button.setSelected(selected);
		button.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		button.setClickable(true);
		
		GestureDetector gestureDetector = new GestureDetector((new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return false; }
			@Override
			public void onShowPress(MotionEvent e) { }
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (selectable) {
					// The loop steps by two so it visits only tabs, clearing each one.
					for (int i=0; i<UpTabBar.this.getChildCount(); i+=2) {
						View item = UpTabBar.this.getChildAt(i);
						item.setBackgroundResource(bg.normal);
						item.setSelected(false);
					}
					button.setBackgroundResource(bg.selected);
					button.setSelected(true);
				}
				if (onClick != null) onClick.run();
				return false;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
			@Override
			public void onLongPress(MotionEvent e) { }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
        }));
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result;
				// An already selected tab in a selectable bar swallows touches
				if (!selectable || !v.isSelected()) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) button.setBackgroundResource(bg.pressed);
					else if (action == MotionEvent.ACTION_UP) button.setBackgroundResource(bg.normal);
					else if (action == MotionEvent.ACTION_MOVE) {
						float x = event.getX();
						float y = event.getY();
						// Dragging the finger outside the tab removes the pressed look.
						if (x<0 || x>v.getWidth() || y<0 || y>v.getHeight()) button.setBackgroundResource(bg.normal);
					} else if (action == MotionEvent.ACTION_CANCEL) button.setBackgroundResource(bg.normal);
					// The background branch runs before the detector. On a tap, ACTION_UP
					// therefore resets the background first, and onSingleTapUp then draws the
					// selected one over it.
					result = gestureDetector.onTouchEvent(event);
				} else result = true;
				return result;
			}
		});
		this.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
	}
	
	/**
	 * index counts children, dividers included, so the third tab is 4. An out-of-range index or an
	 * already selected view returns early, onClick never runs here, and exceptions are ignored.
	 */
	public void selectTab(int index) {
		try {
			View view = this.getChildAt(index);
			if (view == null || view.isSelected()) return;
			for (int i=0; i<this.getChildCount(); i+=2) {
				View item = this.getChildAt(i);
				item.setBackgroundResource(bg.normal);
				item.setSelected(false);
			}
			view.setBackgroundResource(bg.selected);
			view.setSelected(true);
		} catch (Exception ex) { }
	}
	
}
