/*
 * Callback that an ActionItem invokes with the ActionUnit when its run is called.
 */
package torsalor.action;

public abstract class ActionRunnable {
	public abstract void run(ActionUnit actionUnit);
}
