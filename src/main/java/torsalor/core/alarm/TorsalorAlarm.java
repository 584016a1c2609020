/*
 * Hands the browser and the name "Alarm" to JavascriptObject; defines nothing else.
 */
package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAlarm extends JavascriptObject {

	public TorsalorAlarm(Browser browser) {
		super(browser, "Alarm");
	}
}
