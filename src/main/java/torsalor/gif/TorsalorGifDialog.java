/*
 * Passes the browser and the name "GifDialog" to the JavascriptObject constructor and adds nothing
 * else.
 */
package torsalor.gif;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorGifDialog extends JavascriptObject {

	public TorsalorGifDialog(Browser browser) {
		super(browser, "GifDialog");
	}
}
