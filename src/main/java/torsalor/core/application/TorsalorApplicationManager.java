/*
 * Hands the browser and the name "ApplicationManager" to JavascriptObject; defines nothing else.
 */
package torsalor.core.application;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorApplicationManager extends JavascriptObject {

	public TorsalorApplicationManager(Browser browser) {
		super(browser, "ApplicationManager");
	}
}
