/*
 * Binds a JavascriptObject to the given browser under the interface name "Telephony", adding no
 * members of its own.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorTelephony extends JavascriptObject {

	public TorsalorTelephony(Browser browser) {
		super(browser, "Telephony");
	}
}
