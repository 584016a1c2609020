/*
 * Hands the browser and the name "Email" to JavascriptObject; defines nothing else.
 */
package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorEmail extends JavascriptObject {

	public TorsalorEmail(Browser browser) {
		super(browser, "Email");
	}
}
