/*
 * Passes the browser and the name "BluetoothPrinter" to JavascriptObject and declares nothing
 * else.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorBluetoothPrinter extends JavascriptObject {

	public TorsalorBluetoothPrinter(Browser browser) {
		super(browser, "BluetoothPrinter");
	}
}
