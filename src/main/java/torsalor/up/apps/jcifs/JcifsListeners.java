package torsalor.up.apps.jcifs;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class JcifsListeners {

	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener("smb://") {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				Jcifs.load(browser, url);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				if (url.equalsIgnoreCase("smb://")) {
					upLayout.user.reportAppRun(url);
				}
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
	    });
	}
}
