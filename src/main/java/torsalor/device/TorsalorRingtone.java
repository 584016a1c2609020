/*
 * Passes the browser and the name "Ringtone" to JavascriptObject; adds nothing else.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorRingtone extends JavascriptObject {

	public TorsalorRingtone(Browser browser) {
		super(browser, "Ringtone");
	}
}
