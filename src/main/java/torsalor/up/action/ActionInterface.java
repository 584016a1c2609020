/*
 * Contract for one selectable action: pointer tracking selects it, run executes it, and setLayer
 * places it in a layer.
 */
package torsalor.up.action;

import android.view.MotionEvent;

public interface ActionInterface {
	void selectAction();
	void unselectAction();
	boolean isCurrentSelected();
	boolean touch(MotionEvent event);
	void run(ActionUnit unit);
	void setLayer(ActionLayerInterface layer);
}
