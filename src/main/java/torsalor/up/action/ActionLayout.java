/*
 * Overlay that hosts an action layer beneath a moving icon layer, keeps its own list of actions,
 * and copies them into the action layer on each show. Expected order: removeActions, then
 * addAction for each item, then show at the press point. processMoveEvent follows for every drag
 * event, and finally run executes whichever action is selected and tears the overlay down.
 */
package torsalor.up.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ActionLayout extends FrameLayout{
	public static final String SELECTED_BGCOLOR = "#e0000000";
	
	private boolean isShowing = false;
	
	/**
	 * Master list kept apart from the layer: show and run clear the layer, but only removeActions
	 * clears this list.
	 */
	private final ArrayList<ActionInterface> mActions = new ArrayList<ActionInterface>();
	
	private final ActionLayerInterface actionLayer;
	private final ActionIconInterface iconLayer;
	
	public ActionLayout(Context context, ActionIconInterface moving, ActionLayerInterface layer) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		isShowing = false;
		actionLayer = layer;
		addView((View) actionLayer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		iconLayer = moving;
		addView((View) iconLayer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	public void removeActions() {
		actionLayer.removeActions();
		mActions.clear();
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	public void addAction(ActionInterface action) {
		mActions.add(action);
	}
	public void show(int x, int y, int w, int h, String text) {
		this.setBackgroundColor(Color.parseColor(SELECTED_BGCOLOR));
		// Clearing first and re-adding through setLayer rebuilds the layer from mActions each
		// time.
		actionLayer.removeActions();
		for (int i = 0; i < mActions.size(); i++) {
			mActions.get(i).setLayer(actionLayer);
		}
		actionLayer.show(x, y);		
		iconLayer.setMovingText(text, w, h);
		iconLayer.move(x, y);
		isShowing = true;
	}
	public void show(int x, int y, int w, int h, Drawable image) {
		this.setBackgroundColor(Color.parseColor(SELECTED_BGCOLOR));
		actionLayer.removeActions();
		for (int i = 0; i < mActions.size(); i++) {
			mActions.get(i).setLayer(actionLayer);
		}
		actionLayer.show(x, y);		
		iconLayer.setMovingIcon(image, w, h);
		iconLayer.move(x, y);
		isShowing = true;
	}
	public boolean isShowing() {
		return isShowing;
	}
	public void run(ActionUnit unit) {
		// A null unit skips execution but still hides everything, so it acts as a cancel.
		if (unit != null) {
			for (int i = 0; i < actionLayer.getNumberOfActions(); i++) {
				final ActionInterface action = actionLayer.getAction(i);
				// Each selected action runs and is then unselected; the loop does not stop at the
				// first match.
				if (action.isCurrentSelected()) {
					action.run(unit);
					action.unselectAction();
				}
			}
		}
		actionLayer.removeActions();
		iconLayer.hideIcon();
		this.setBackgroundColor(Color.TRANSPARENT);
		isShowing = false;
	}
	public void processMoveEvent(MotionEvent event) {
		iconLayer.move((int)(event.getRawX()), (int)(event.getRawY()));
		// The icon follows the pointer even before the layer is ready; hit testing waits until it
		// is.
		if (!actionLayer.isReady()) return;
		for (int i = 0; i < actionLayer.getNumberOfActions(); i++) {
			actionLayer.getAction(i).touch(event);
		}
	}
}
