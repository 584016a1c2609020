/*
 * Passes the browser and the name "InstantAudio" to JavascriptObject and adds no members.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorInstantAudio extends JavascriptObject {

	public TorsalorInstantAudio(Browser browser) {
		super(browser, "InstantAudio");
	}
}
