/*
 * Passes the browser and the name "Bluetooth" to JavascriptObject and declares nothing else.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorBluetooth extends JavascriptObject {

	public TorsalorBluetooth(Browser browser) {
		super(browser, "Bluetooth");
	}
}
