package torsalor.cartoon;

import android.content.Context;

import torsalor.anim.AnimParser;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;
import torsalor.core.browser.clazz.LogListeners;

/**
 * Opens cartoon documents: AnimParser reads the XML and shows it in an AnimDialog.
 */
public class TorsalorCartoon extends JavascriptObject {

	private final LogListeners.LogListener mLogListener = new LogListeners.LogListener() {
		@Override
		public void run(Context context, Browser browser, int type, String message) {
			mBrowser.logListeners.run(context, browser, type, message);
		}
	};

	public TorsalorCartoon(Browser browser) {
		super(browser, "Cartoon");
	}

	/**
	 * Plays the cartoon file at path (a local path or url) in its own window.
	 */
	public void open(String path, String options) {
		new AnimParser(mBrowser, mLogListener).parse(path);
	}
}
