/*
 * Passes the browser and the name "Instrumentation" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.instrumentation;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorInstrumentation extends JavascriptObject {

	public TorsalorInstrumentation(Browser browser) {
		super(browser, "Instrumentation");
	}
}
