/*
 * Passes the browser and the name "Digest" to JavascriptObject and adds no members.
 */
package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorDigest extends JavascriptObject {

	public TorsalorDigest(Browser browser) {
		super(browser, "Digest");
	}
}
