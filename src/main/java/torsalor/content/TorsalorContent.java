/*
 * Hands the browser and the name "Content" to JavascriptObject; defines nothing else.
 */
package torsalor.content;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorContent extends JavascriptObject {

	public TorsalorContent(Browser browser) {
		super(browser, "Content");
	}
}
