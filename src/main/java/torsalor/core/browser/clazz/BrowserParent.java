package torsalor.core.browser.clazz;

/**
 * Whatever hosts a Browser (a layer, a dialog); the browser asks it to close when it cannot go back.
 */
public interface BrowserParent {

	String getParentId();

	boolean isCancelable();

	void doCancel();
}
