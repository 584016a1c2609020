/*
 * Has only a constructor, which passes the browser and the name "AdvanceDownload" to
 * JavascriptObject.
 */
package torsalor.core.transportation;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAdvanceDownload extends JavascriptObject {

	public TorsalorAdvanceDownload(Browser browser) {
		super(browser, "AdvanceDownload");
	}
}
