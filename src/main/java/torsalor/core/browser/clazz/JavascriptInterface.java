package torsalor.core.browser.clazz;

import torsalor.core.browser.Browser;

/**
 * An object exposed to page JavaScript under getInterfaceName().
 */
public interface JavascriptInterface {

	String getInterfaceName();

	/** The interface a child browser (dialog, popup) of the owner gets. */
	JavascriptInterface getInheritInterface(Browser childBrowser);

	/** The interface a browser opened as a new window by the owner's page gets. */
	JavascriptInterface getNewInterface(Browser childBrowser);
}
