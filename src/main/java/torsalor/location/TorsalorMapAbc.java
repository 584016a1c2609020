/*
 * Passes the browser and the name "MapAbc" to the JavascriptObject constructor and adds nothing
 * else.
 */
package torsalor.location;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorMapAbc extends JavascriptObject {

	public TorsalorMapAbc(Browser browser) {
		super(browser, "MapAbc");
	}
}
