package torsalor.up.apps.jftp;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;
import torsalor.up.service.FTPServerService;

public class JftpListeners {

	/**
	 * Each call adds another set of handlers, so it belongs once per browser.
	 */
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener("ftp://") {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				Jftp.load(browser, url);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				if (url.equalsIgnoreCase("ftp://")) upLayout.user.reportAppRun(url);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});
		// Registered before torsalor:ftpserver, whose prefix it shares; the notification opens it.
		browser.urlListeners.add(new UrlListener(FTPServerService.FTPSERVER_STOP_URL) {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				FTPServerService.stop(context);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});
		browser.urlListeners.add(new UrlListener(JftpServerDialog.SHORTCUT) {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The stop URL also carries this prefix, so it is left to the stop handler.
				if (url.startsWith(FTPServerService.FTPSERVER_STOP_URL)) return;
				new JftpServerDialog(browser);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});
	}
}
