/*
 * Wires an app cell's touch handling. A GestureDetector turns a tap into the ActionRunnable that
 * loads the app's url, and a long press into an AppAction wheel on the layout's actionCover. While
 * longPress is set, a touch listener forwards moves and the release to that cover. Otherwise it
 * switches the cell's selected look on down, on up or cancel, and when the touch leaves the
 * bounds. animate refills the icon and label with a 600 ms grow from the centre. The static
 * helpers give the empty-cell drawable or load an app icon, passing the favicon drawable along.
 */
package torsalor.up.apps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.browser.BrowserMenu;
import torsalor.up.storage.App;

/**
 * One cell of an app page. A tap loads the app's url; a long press opens the AppAction wheel on
 * the layout's action cover, driven by this cell's touch events until release. An empty cell has
 * a null app and shows the null drawable.
 */
public class AppMenuItem extends ActionItem {
	
	public final App app;
	/**
	 * Set by onLongPress and cleared on up or cancel. While it is true, the touch listener hands
	 * every event to the action cover instead of the detector.
	 */
	private boolean longPress = false;
	
	public AppMenuItem(final UpLayout upLayout, final App app) {
		super(upLayout.getContext(),
				app == null ? getNullDrawable(upLayout.getContext()) : getIcon(upLayout.getContext(), app.icon),
				app == null ? "" : app.name,
				new ActionRunnable() {
					@Override
					public void run(ActionUnit unit) {
						// An empty cell has no url, so a tap on it does nothing.
						if (app != null) upLayout.getBrowser().function.load(app.url);
					}
				}, BrowserMenu.ICON_SIZE, BrowserMenu.ICON_SIZE, Color.LTGRAY, Color.TRANSPARENT);
		this.app = app;
		setSize(BrowserMenu.ITEM_WIDTH, BrowserMenu.ITEM_HEIGHT, 0);
		setClickable(true);
		// The same unit reaches both the tap runnable and the action wheel. For an empty cell, all
		// three of its values are null.
		final ActionUnit unit = new ActionUnit(app == null ? null : app.name, app == null ? null : app.url, app == null ? null : app.icon, this);
		final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppMenuItem.this.run(unit);
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				// Empty cells and layouts without a current layer get no wheel. longPress then
				// stays false, so touches keep the normal path.
				if (app == null || upLayout.getCurrentLayer() == null) return;
				longPress = true;
				// Drops the pressed look before the cover takes over the gesture.
				unselectAction();
				// Keeps the page gallery from taking the drag that picks an action.
				getParent().requestDisallowInterceptTouchEvent(true);
				new AppAction(upLayout.getCurrentLayer()).set(upLayout.actionCover, unit);
				// The cover starts at the raw screen point of the press and uses the cell's
				// current icon drawable as the moving image.
				upLayout.actionCover.show((int) e.getRawX(), (int) e.getRawY(), UpLayout.MOVING_ICON_WIDTH, UpLayout.MOVING_ICON_HEIGHT, icon.getDrawable());
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (longPress) {
					if (action == MotionEvent.ACTION_MOVE) {
						upLayout.actionCover.processMoveEvent(event);
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						longPress = false;
						// Only a real release hands the unit to the cover. A cancel passes null.
						upLayout.actionCover.run(action == MotionEvent.ACTION_UP ? unit : null);
					}
					// All events of a long press are consumed here, so the detector sees none of
					// them until the next press.
					return true;
				}
				if (action == MotionEvent.ACTION_DOWN) {
					selectAction();
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
					// Reached on up or cancel, and also on any event whose point lies outside the
					// view, such as x = -1 or y beyond getHeight().
					unselectAction();
				}
				// Every event outside a long press still reaches the detector, which is how
				// onSingleTapUp and onLongPress fire.
				return detector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Shows drawable and name in this cell with a growing animation, then runs onDone.
	 */
	public void animate(Drawable drawable, String name, final Runnable onDone) {
		icon.setImageDrawable(drawable);
		text.setText(name == null ? "" : name);
		// Scales from 0 to 1 on both axes around the icon's centre, with the pivot at 0.5 of its
		// own width and height.
		final ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(600);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// onDone may be null. It runs once the 600 ms animation has ended.
				if (onDone != null) onDone.run();
			}
		});
		icon.startAnimation(animation);
	}
	
	public static Drawable getNullDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.newapp);
	}
	
	public static Drawable getIcon(Context context, String iconUrl) {
		// The favicon drawable is handed to TorsalorDrawable together with the icon url.
		return TorsalorDrawable.getDrawable(context, null, iconUrl, context.getResources().getDrawable(R.drawable.favicon));
	}
	
}
