package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorBluetoothPrinter implements JavascriptInterface {

	private static final String INTERFACE_NAME = "BluetoothPrinter";

	private final Browser mBrowser;

	public TorsalorBluetoothPrinter(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorBluetoothPrinter(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorBluetoothPrinter(childBrowser);
	}
}
