/*
 * Passes the browser and the name "Build" to JavascriptObject; adds nothing else.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorBuild extends JavascriptObject {

	public TorsalorBuild(Browser browser) {
		super(browser, "Build");
	}
}
