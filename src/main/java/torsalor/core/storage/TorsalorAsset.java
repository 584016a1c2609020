/*
 * Exposes an object to page JavaScript as prefix + "Asset", bound to one browser.
 */
package torsalor.core.storage;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAsset extends JavascriptObject {

	public TorsalorAsset(Browser browser) {
		super(browser, "Asset");
	}
}
