package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorEncryption extends JavascriptObject {

	public TorsalorEncryption(Browser browser) {
		super(browser, "Encryption");
	}

	/**
	 * Whether a page may read or write this path; subclasses narrow it.
	 */
	protected boolean isValidPath(String path) {
		return path != null;
	}
}
