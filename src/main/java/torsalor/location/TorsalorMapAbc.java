package torsalor.location;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorMapAbc implements JavascriptInterface {

	private static final String INTERFACE_NAME = "MapAbc";

	private final Browser mBrowser;

	public TorsalorMapAbc(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorMapAbc(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorMapAbc(childBrowser);
	}
}
