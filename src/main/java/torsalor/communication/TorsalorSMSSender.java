/*
 * Hands the browser and the name "SMSSender" to JavascriptObject; defines nothing else.
 */
package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSMSSender extends JavascriptObject {

	public TorsalorSMSSender(Browser browser) {
		super(browser, "SMSSender");
	}
}
