package torsalor.core.browser;

import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.JavascriptObject;

/**
 * The browser's own object for page JavaScript, named prefix + "Browser" (e.g. torsalorBrowser).
 */
public class TorsalorBrowser extends JavascriptObject {

	/** Receives what page JavaScript passes to torsalorBrowser.callback(...); set with browser.function.setCallback. */
	public interface OnJavascriptCallback {
		void onCallback(String result);
	}

	public TorsalorBrowser(Browser browser) {
		super(browser, "Browser");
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
