/*
 * Contract for a selectable action: toggling its highlight, hit-testing a touch, running with an
 * ActionUnit and attaching itself to a layer.
 */
package torsalor.action;

import android.view.MotionEvent;

public interface ActionInterface {

	public void selectAction();

	public void unselectAction();

	public boolean isCurrentSelected();

	public boolean touch(MotionEvent event);

	public void run(ActionUnit actionUnit);

	public void setLayer(ActionLayerInterface actionLayer);
	
}
