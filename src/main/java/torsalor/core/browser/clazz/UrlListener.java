package torsalor.core.browser.clazz;

import android.content.Context;

import torsalor.core.browser.Browser;

/**
 * Handles the URLs that start with url (a scheme such as "smb://" or a command such as "torsalor:uptools")
 * instead of the WebView loading them.
 */
public abstract class UrlListener {

	private final String mUrl;

	public UrlListener(String url) {
		mUrl = url;
	}

	/** Whether the URL becomes a history entry when it is opened. */
	public abstract boolean shouldAddToHistory(Context context, Browser browser, String url);

	public abstract void run(Context context, Browser browser, String url);

	/** The prefix given to the constructor. */
	public String getListenedUrl() {
		return mUrl;
	}

	public boolean isListeningTo(String url) {
		return url != null && mUrl != null && url.regionMatches(true, 0, mUrl, 0, mUrl.length());
	}
}
