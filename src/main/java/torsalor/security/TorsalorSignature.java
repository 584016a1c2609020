/*
 * Passes the browser and the name "Signature" to JavascriptObject and declares nothing else.
 */
package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSignature extends JavascriptObject {

	public TorsalorSignature(Browser browser) {
		super(browser, "Signature");
	}
}
