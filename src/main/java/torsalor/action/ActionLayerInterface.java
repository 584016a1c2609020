/*
 * Contract for the container that lays out attached actions, shows them at a point and gives
 * access to them by index.
 */
package torsalor.action;

public interface ActionLayerInterface {
	public void removeActions();
	public void addAction(ActionInterface action);
	public void show(int x, int y);
	public int getNumberOfActions();
	public ActionInterface getAction(int index);
	public void removeAction(ActionInterface action);
}
