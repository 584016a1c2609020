package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorKeyguard implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Keyguard";

	private final Browser mBrowser;

	public TorsalorKeyguard(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorKeyguard(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorKeyguard(childBrowser);
	}
}
