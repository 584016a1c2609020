package torsalor.core.storage;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorAsset implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorAsset(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "Asset";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorAsset(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorAsset(childBrowser);
	}

}
