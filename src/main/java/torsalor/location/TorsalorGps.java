/*
 * Passes the browser and the name "Gps" to the JavascriptObject constructor and adds nothing else.
 */
package torsalor.location;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorGps extends JavascriptObject {

	public TorsalorGps(Browser browser) {
		super(browser, "Gps");
	}
}
