/*
 * Hands the browser and the name "Contacts" to JavascriptObject; defines nothing else.
 */
package torsalor.content;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorContacts extends JavascriptObject {

	public TorsalorContacts(Browser browser) {
		super(browser, "Contacts");
	}
}
