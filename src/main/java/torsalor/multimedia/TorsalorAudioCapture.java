/*
 * Passes the browser and the name "AudioCapture" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.multimedia;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAudioCapture extends JavascriptObject {

	public TorsalorAudioCapture(Browser browser) {
		super(browser, "AudioCapture");
	}
}
