/*
 * Hands the browser and the name "MMS" to JavascriptObject; defines nothing else.
 */
package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorMMS extends JavascriptObject {

	public TorsalorMMS(Browser browser) {
		super(browser, "MMS");
	}
}
