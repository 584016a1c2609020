/*
 * Passes the browser and the name "Locale" to JavascriptObject; adds nothing else.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorLocale extends JavascriptObject {

	public TorsalorLocale(Browser browser) {
		super(browser, "Locale");
	}
}
