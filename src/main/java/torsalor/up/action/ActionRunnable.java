/*
 * Command run by an ActionItem, receiving the unit the action applies to.
 */
package torsalor.up.action;

public abstract class ActionRunnable {
	public abstract void run(ActionUnit unit);
}
