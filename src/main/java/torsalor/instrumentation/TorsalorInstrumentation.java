package torsalor.instrumentation;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorInstrumentation implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Instrumentation";

	private final Browser mBrowser;

	public TorsalorInstrumentation(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorInstrumentation(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorInstrumentation(childBrowser);
	}
}
