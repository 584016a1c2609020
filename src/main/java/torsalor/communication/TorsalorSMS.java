/*
 * Hands the browser and the name "SMS" to JavascriptObject; defines nothing else.
 */
package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSMS extends JavascriptObject {

	public TorsalorSMS(Browser browser) {
		super(browser, "SMS");
	}
}
