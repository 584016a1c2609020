/*
 * Passes the browser and the name "APN" to JavascriptObject and adds no members.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAPN extends JavascriptObject {

	public TorsalorAPN(Browser browser) {
		super(browser, "APN");
	}
}
