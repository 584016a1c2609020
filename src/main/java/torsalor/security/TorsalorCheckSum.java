/*
 * Passes the browser and the name "CheckSum" to JavascriptObject and declares nothing else.
 */
package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorCheckSum extends JavascriptObject {

	public TorsalorCheckSum(Browser browser) {
		super(browser, "CheckSum");
	}
}
