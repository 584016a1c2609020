package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorSendTo extends JavascriptObject {

	public TorsalorSendTo(Browser browser) {
		super(browser, "SendTo");
	}

	/**
	 * Whether a page may send the file at this path; subclasses narrow it.
	 */
	protected boolean isValidPath(String path) {
		return path != null;
	}
}
