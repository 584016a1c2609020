package torsalor.location;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorCellLocation implements JavascriptInterface {

	private static final String INTERFACE_NAME = "CellLocation";

	private final Browser mBrowser;

	public TorsalorCellLocation(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorCellLocation(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorCellLocation(childBrowser);
	}
}
