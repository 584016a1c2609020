package torsalor.communication;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorSMS implements JavascriptInterface {

	private static final String INTERFACE_NAME = "SMS";

	private final Browser mBrowser;

	public TorsalorSMS(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorSMS(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorSMS(childBrowser);
	}
}
