package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorSMSSender implements JavascriptInterface {

	private static final String INTERFACE_NAME = "SMSSender";

	private final Browser mBrowser;

	public TorsalorSMSSender(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorSMSSender(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorSMSSender(childBrowser);
	}
}
