package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorEncryption implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Encryption";

	protected final Browser mBrowser;

	public TorsalorEncryption(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return getNewInterface(childBrowser);
	}

	/**
	 * A copy of the same (sub)class, so a subclass's path check carries over to the child browser.
	 */
	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		try {
			return getClass().getConstructor(Browser.class).newInstance(childBrowser);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Whether a page may read or write this path; subclasses narrow it.
	 */
	protected boolean isValidPath(String path) {
		return path != null;
	}
}
