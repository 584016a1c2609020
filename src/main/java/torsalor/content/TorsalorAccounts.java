/*
 * Hands the browser and the name "Accounts" to JavascriptObject; defines nothing else.
 */
package torsalor.content;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorAccounts extends JavascriptObject {

	public TorsalorAccounts(Browser browser) {
		super(browser, "Accounts");
	}
}
