/*
 * A full-size overlay that stacks an action layer and a moving icon layer. Actions registered
 * through addAction are reattached to the layer on each show, which also dims the background and
 * places the icon. processMoveEvent then drags the icon and updates each action's selection. run
 * executes the selected actions and tears everything down. isShowing is true from a show until the
 * next run.
 */
package torsalor.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ActionLayout extends FrameLayout {

	public static final String SELECTED_BGCOLOR = "#e0000000";

	private final ArrayList<ActionInterface> mActions = new ArrayList<ActionInterface>();

	private boolean isShowing = false;

	private final ActionLayerInterface actionLayer;
	private final ActionIconInterface iconLayer;

	public ActionLayout(Context context, ActionIconInterface icon,
			ActionLayerInterface layer) {
		super(context);
		this.setBackgroundColor(0);
		isShowing = false;

		actionLayer = layer;
		// Both layers are cast to View, so the implementations passed in must be views; the icon
		// layer is added second and draws above the actions.
		this.addView((View) actionLayer, new LinearLayout.LayoutParams(-1, -1));

		iconLayer = icon;
		this.addView((View) iconLayer, new LinearLayout.LayoutParams(-1, -1));
	}

	public void removeActions() {
		actionLayer.removeActions();
		mActions.clear();
		this.setBackgroundColor(0);
	}

	public void addAction(ActionInterface action) {
		mActions.add(action);
	}

	public void show(int x, int y, int w, int h, String label) {
		// Show action UI.
		this.setBackgroundColor(Color.parseColor(SELECTED_BGCOLOR));
		// Clearing first stops repeated shows from attaching each action twice.
		actionLayer.removeActions();
		for (int i = 0; i < mActions.size(); i++) {
			(mActions.get(i)).setLayer(actionLayer);
		}
		actionLayer.show(x, y);

		// The moving icon.
		iconLayer.setMovingText(label, w, h);
		iconLayer.move(x, y);

		isShowing = true;
	}

	public void show(int x, int y, int w, int h, Drawable d) {
		// Show action UI.
		this.setBackgroundColor(Color.parseColor(SELECTED_BGCOLOR));
		actionLayer.removeActions();
		for (int i = 0; i < mActions.size(); i++) {
			(mActions.get(i)).setLayer(actionLayer);
		}
		actionLayer.show(x, y);

		// The moving icon.
		iconLayer.setMovingIcon(d, w, h);
		iconLayer.move(x, y);

		isShowing = true;
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void run(ActionUnit actionUnit) {
		if (null != actionUnit) {
			// Each action still selected runs with the same unit. A null unit skips running, which
			// is how a cancelled gesture closes the overlay.
			for (int i = 0; i < actionLayer.getNumberOfActions(); i++) {
				ActionInterface a = actionLayer.getAction(i);
				if (a.isCurrentSelected()) {
					a.run(actionUnit);
					a.unselectAction();
				}
			}
		}
		actionLayer.removeActions();
		iconLayer.hideIcon();
		this.setBackgroundColor(0);
		isShowing = false;
	}

	public void processMoveEvent(MotionEvent event) {
		// The icon is positioned from raw screen coordinates, the same frame ActionItem.touch uses
		// for its hit test.
		iconLayer.move((int) event.getRawX(), (int) event.getRawY());

		for (int i = 0; i < actionLayer.getNumberOfActions(); i++) {
			actionLayer.getAction(i).touch(event);
		}
	}

}
