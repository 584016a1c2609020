/*
 * Passes the browser and the name "VPN" to JavascriptObject and adds no members.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorVPN extends JavascriptObject {

	public TorsalorVPN(Browser browser) {
		super(browser, "VPN");
	}
}
