/*
 * Hands the browser and the name "Keyguard" to JavascriptObject; defines nothing else.
 */
package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorKeyguard extends JavascriptObject {

	public TorsalorKeyguard(Browser browser) {
		super(browser, "Keyguard");
	}
}
