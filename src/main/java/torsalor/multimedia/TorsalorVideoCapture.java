/*
 * Passes the browser and the name "VideoCapture" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.multimedia;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorVideoCapture extends JavascriptObject {

	public TorsalorVideoCapture(Browser browser) {
		super(browser, "VideoCapture");
	}
}
