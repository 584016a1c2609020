package torsalor.up.apps;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class AppListeners {
	
	/**
	 * Up apps ("torsalor://" urls from the app grid, favourites and shares) run in AppActivity.
	 */
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener("torsalor://") {
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
			@Override
			public void run(Context context, Browser browser, String url) {
				AppActivity.start(context, url);
				// The home page is loaded only while the browser history is still empty, for
				// example when the app url was the first one opened.
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
	}
	
}
