/*
 * Registers a URL listener for the barcode shortcut that opens the barcode dialog and reports the
 * app run; the shortcut URL itself is never added to browser history.
 */
package torsalor.up.apps.barcode;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class BarcodeListeners {
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener(BarcodeManager.SHORTCUT) {
			@Override
			public void run(Context context, Browser browser, String url) {
				new BarcodeManager(upLayout);
				// With an empty history the browser has no page under the dialog, so the user's
				// home page is loaded first.
				if (browser.history.getSize()==0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});
	}
}
