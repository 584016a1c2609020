package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import torsalor.core.browser.Browser;

/**
 * The list of PageReadyListeners of a Browser. Run when a page has finished loading.
 */
public class PageReadyListeners {

	public interface PageReadyListener {
		void run(Context context, Browser browser, String url);
	}

	private final CopyOnWriteArrayList<PageReadyListener> mListeners = new CopyOnWriteArrayList<PageReadyListener>();

	public void add(PageReadyListener listener) {
		if (listener != null) mListeners.add(listener);
	}

	public void run(Context context, Browser browser, String url) {
		for (PageReadyListener listener : mListeners) {
			listener.run(context, browser, url);
		}
	}
}
