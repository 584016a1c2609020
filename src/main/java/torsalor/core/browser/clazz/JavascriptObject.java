package torsalor.core.browser.clazz;

import torsalor.core.browser.Browser;

/**
 * A JavaScript interface of one browser, named prefix + name; child browsers get a new one of the same class.
 */
public abstract class JavascriptObject implements JavascriptInterface {

	protected final Browser mBrowser;
	private final String mName;

	protected JavascriptObject(Browser browser, String name) {
		mBrowser = browser;
		mName = name;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + mName;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return copy(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return copy(childBrowser);
	}

	private JavascriptInterface copy(Browser childBrowser) {
		try {
			return getClass().getConstructor(Browser.class).newInstance(childBrowser);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
