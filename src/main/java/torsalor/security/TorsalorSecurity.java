/*
 * Passes the browser and the name "Security" to JavascriptObject and declares nothing else.
 */
package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSecurity extends JavascriptObject {

	public TorsalorSecurity(Browser browser) {
		super(browser, "Security");
	}
}
