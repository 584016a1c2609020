package torsalor.security;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorCheckSum implements JavascriptInterface {

	private static final String INTERFACE_NAME = "CheckSum";

	private final Browser mBrowser;

	public TorsalorCheckSum(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorCheckSum(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorCheckSum(childBrowser);
	}
}
