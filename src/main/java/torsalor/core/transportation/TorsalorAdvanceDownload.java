package torsalor.core.transportation;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorAdvanceDownload implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorAdvanceDownload(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "AdvanceDownload";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorAdvanceDownload(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorAdvanceDownload(childBrowser);
	}

}
