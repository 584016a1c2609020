/*
 * Hands the browser and the name "WakeLock" to JavascriptObject; defines nothing else.
 */
package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorWakeLock extends JavascriptObject {

	public TorsalorWakeLock(Browser browser) {
		super(browser, "WakeLock");
	}
}
