/*
 * Passes the browser and the name "ImageCapture" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.multimedia;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorImageCapture extends JavascriptObject {

	public TorsalorImageCapture(Browser browser) {
		super(browser, "ImageCapture");
	}
}
