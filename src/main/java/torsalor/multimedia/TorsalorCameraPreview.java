/*
 * Passes the browser and the name "CameraPreview" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.multimedia;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorCameraPreview extends JavascriptObject {

	public TorsalorCameraPreview(Browser browser) {
		super(browser, "CameraPreview");
	}
}
