/*
 * Passes the browser and the name "KeyPairGenerator" to JavascriptObject and declares nothing
 * else.
 */
package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorKeyPairGenerator extends JavascriptObject {

	public TorsalorKeyPairGenerator(Browser browser) {
		super(browser, "KeyPairGenerator");
	}
}
