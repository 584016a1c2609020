/*
 * Hands the browser and the name "CallLog" to JavascriptObject; defines nothing else.
 */
package torsalor.content;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorCallLog extends JavascriptObject {

	public TorsalorCallLog(Browser browser) {
		super(browser, "CallLog");
	}
}
