/*
 * Passes the browser and the name "Socket" to JavascriptObject and adds no members.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSocket extends JavascriptObject {

	public TorsalorSocket(Browser browser) {
		super(browser, "Socket");
	}
}
