package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorWakeLock implements JavascriptInterface {

	private static final String INTERFACE_NAME = "WakeLock";

	private final Browser mBrowser;

	public TorsalorWakeLock(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorWakeLock(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorWakeLock(childBrowser);
	}
}
