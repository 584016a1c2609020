package torsalor.multimedia;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorAudioCapture implements JavascriptInterface {

	private final Browser mBrowser;

	public TorsalorAudioCapture(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "AudioCapture";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorAudioCapture(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorAudioCapture(childBrowser);
	}
}
