package torsalor.core.storage;

import android.os.Environment;
import android.os.StatFs;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorStorage implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorStorage(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "Storage";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorStorage(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorStorage(childBrowser);
	}

	// Bytes of the internal storage (data partition).
	public static long getTotalROMSize() {
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}

	public static long getAvailableROMSize() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

}
