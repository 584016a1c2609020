package torsalor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import torsalor.cartoon.TorsalorCartoon;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.layout.Layout;
import torsalor.device.TorsalorScreen;
import torsalor.dialog.TorsalorPopupWindow;
import torsalor.gif.TorsalorGifDialog;

/**
 * Set-up shared by every Activity that hosts a Browser.
 */
public class TorsalorActivityInit {

	/**
	 * Phone, mail, message, market and map links open the matching app instead of a page.
	 */
	public static void initBasicUrlListener(Browser browser) {
		addIntentListener(browser, "tel:", Intent.ACTION_DIAL);
		addIntentListener(browser, "mailto:", Intent.ACTION_SENDTO);
		addIntentListener(browser, "sms:", Intent.ACTION_SENDTO);
		addIntentListener(browser, "smsto:", Intent.ACTION_SENDTO);
		addIntentListener(browser, "mms:", Intent.ACTION_SENDTO);
		addIntentListener(browser, "mmsto:", Intent.ACTION_SENDTO);
		addIntentListener(browser, "market:", Intent.ACTION_VIEW);
		addIntentListener(browser, "geo:", Intent.ACTION_VIEW);
	}

	/**
	 * content:// and rtsp:// streams open in the app registered for them.
	 */
	public static void initContentUrlListener(Browser browser) {
		addIntentListener(browser, "content://", Intent.ACTION_VIEW);
		addIntentListener(browser, "rtsp://", Intent.ACTION_VIEW);
	}

	private static void addIntentListener(Browser browser, String prefix, final String action) {
		browser.urlListeners.add(new UrlListener(prefix) {
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}

			@Override
			public void run(Context context, Browser browser, String url) {
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(action);
				if ("content".equals(uri.getScheme())) {
					intent.setDataAndType(uri, context.getContentResolver().getType(uri));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					intent.setData(uri);
				}
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					browser.application.error(url + ": " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * The options menu (Browser.menu) starts closed.
	 */
	public static void initMenu(Browser browser) {
		browser.menu.isOptionsMenuOpen = false;
	}

	/**
	 * Interfaces every browser page can use.
	 */
	public static void initPredefinedJavaScriptInterface(Browser browser) {
		browser.interfaceList.add(new TorsalorPopupWindow(browser));
	}

	/**
	 * Interfaces an app window gets besides the predefined ones.
	 */
	public static void initDefaultJavaScriptInterface(Layout layout) {
		layout.browser.interfaceList.add(new TorsalorCartoon(layout.browser));
		layout.browser.interfaceList.add(new TorsalorGifDialog(layout.browser));
	}

	/**
	 * Interfaces bound to the app window's layout.
	 */
	public static void initLayoutJavaScriptInterface(Layout layout) {
		layout.browser.interfaceList.add(new TorsalorScreen(layout));
	}

	/**
	 * Frees what the page and its interfaces hold before the browser is destroyed.
	 */
	public static void clearInterfaceMemory(Browser browser) {
		browser.garbageCollector.setAutoCollectorCycle(0);
		browser.garbageCollector.freeMemory();
	}
}
