package torsalor.core.application;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorInterfaceManager implements JavascriptInterface {

	private static final String INTERFACE_NAME = "InterfaceManager";

	private final Browser mBrowser;

	public TorsalorInterfaceManager(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorInterfaceManager(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorInterfaceManager(childBrowser);
	}
}
