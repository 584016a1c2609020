package torsalor.core.browser.clazz;

import torsalor.core.browser.Browser;

/**
 * Called when a page opens (window.open, target=_blank) or closes (window.close) a window.
 */
public interface WindowCreateCloseListener {

	/** Returns the browser the new window loads into, or null to refuse it. */
	Browser getNewBrowser(Browser browser, boolean isDialog, boolean isUserGesture, boolean isLink);

	void closeWindow(Browser browser);
}
