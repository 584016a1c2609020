package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorSendTo implements JavascriptInterface {

	private static final String INTERFACE_NAME = "SendTo";

	protected final Browser mBrowser;

	public TorsalorSendTo(Browser browser) {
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
	 * Whether a page may send the file at this path; subclasses narrow it.
	 */
	protected boolean isValidPath(String path) {
		return path != null;
	}
}
