package torsalor.core.browser;

import torsalor.core.browser.clazz.ExtensionListener;

/**
 * URL helpers shared by the browser and the apps.
 */
public class TorsalorUrl {

	/** Page shown for a missing local file; the Activity replaces it with its own translation. */
	public static String ERROR_FILE_NOT_FOUND = "<html><head><title>File not found</title></head><body>File not found.</body></html>";

	/** The ExtensionListener registered on the browser for the url's extension (the latest one added wins), or null. */
	public static ExtensionListener getExtensionByUrl(Browser browser, String url) {
		if (url == null) return null;
		String path = url;
		final int hash = path.indexOf('#');
		if (hash >= 0) path = path.substring(0, hash);
		final int query = path.indexOf('?');
		if (query >= 0) path = path.substring(0, query);
		for (int i = browser.urlListeners.extensionListeners.size() - 1; i >= 0; i--) {
			final ExtensionListener listener = browser.urlListeners.extensionListeners.get(i);
			if (listener.isListeningTo(path)) return listener;
		}
		return null;
	}
}
