/*
 * Contract for the container that holds actions, is shown at a point, and reports when it is ready
 * for hit testing.
 */
package torsalor.up.action;

public interface ActionLayerInterface {
	void addAction(ActionInterface action);
	void removeAction(ActionInterface action);
	void removeActions();
	int getNumberOfActions();
	ActionInterface getAction(int index);
	void show(int x, int y);
	boolean isReady();
}
