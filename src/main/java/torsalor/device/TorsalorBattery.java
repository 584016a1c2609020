/*
 * Passes the browser and the name "Battery" to JavascriptObject; adds nothing else.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorBattery extends JavascriptObject {

	public TorsalorBattery(Browser browser) {
		super(browser, "Battery");
	}
}
