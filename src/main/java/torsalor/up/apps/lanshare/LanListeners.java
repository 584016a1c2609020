/*
 * Registers two URL listeners, one for each LanShareManager shortcut, and both act the same way.
 * Each opens a LanShareManager, loads the user's home page if the browser history is empty, and
 * reports the run. Neither adds its URL to history.
 */
package torsalor.up.apps.lanshare;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class LanListeners {
	
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener(LanShareManager.SHORTCUT) { public void run(Context context, Browser browser, String url) {
			new LanShareManager(upLayout);
			// An empty history means nothing else was loaded yet, so home is opened to show behind
			// the manager.
			if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
			upLayout.user.reportAppRun(url);
		} public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }});
		browser.urlListeners.add(new UrlListener(LanShareManager.SHORTCUT_HISTORY) { public void run(Context context, Browser browser, String url) {
			new LanShareManager(upLayout);
			if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
			upLayout.user.reportAppRun(url);
		} public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }});
	}
	
}
