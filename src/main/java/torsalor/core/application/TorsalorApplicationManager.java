package torsalor.core.application;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorApplicationManager implements JavascriptInterface {

	private static final String INTERFACE_NAME = "ApplicationManager";

	private final Browser mBrowser;

	public TorsalorApplicationManager(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorApplicationManager(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorApplicationManager(childBrowser);
	}
}
