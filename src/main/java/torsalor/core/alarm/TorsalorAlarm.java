package torsalor.core.alarm;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorAlarm implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Alarm";

	private final Browser mBrowser;

	public TorsalorAlarm(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorAlarm(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorAlarm(childBrowser);
	}
}
