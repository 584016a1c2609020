package torsalor.core.browser;

import torsalor.core.browser.clazz.JavascriptInterface;

/**
 * The browser's own object for page JavaScript, named prefix + "Browser" (e.g. torsalorBrowser).
 */
public class TorsalorBrowser implements JavascriptInterface {

	/** Receives what page JavaScript passes to torsalorBrowser.callback(...); set with browser.function.setCallback. */
	public interface OnJavascriptCallback {
		void onCallback(String result);
	}

	private final Browser mBrowser;

	public TorsalorBrowser(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "Browser";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorBrowser(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorBrowser(childBrowser);
	}

	// javascript interface

	/** Opens a URL through the browser's URL listeners. */
	@android.webkit.JavascriptInterface
	public void go(String url) {
		mBrowser.function.load(url);
	}

	@android.webkit.JavascriptInterface
	public void callback(String result) {
		final OnJavascriptCallback callback = mBrowser.function.callback;
		if (callback != null) callback.onCallback(result);
	}

	/** Called by the script that selection mode puts into the page. */
	@android.webkit.JavascriptInterface
	public void setSelection(String text) {
		mBrowser.selection = text == null ? "" : text;
	}
}
