/*
 * Hands the browser and the name "InterfaceManager" to JavascriptObject; defines nothing else.
 */
package torsalor.core.application;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorInterfaceManager extends JavascriptObject {

	public TorsalorInterfaceManager(Browser browser) {
		super(browser, "InterfaceManager");
	}
}
