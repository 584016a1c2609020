/*
 * Collects callbacks that receive the browser and URL before a page load starts and calls each in
 * the order added; nulls are skipped on add, and run walks a snapshot of the copy-on-write list.
 */
package torsalor.core.browser.clazz;

import java.util.concurrent.CopyOnWriteArrayList;

import torsalor.core.browser.Browser;

/**
 * The list of PageBeforeStartListeners of a Browser. Run before a page starts loading.
 */
public class PageBeforeStartListeners {

	public interface PageBeforeStartListener {
		void run(Browser browser, String url);
	}

	private final CopyOnWriteArrayList<PageBeforeStartListener> mListeners = new CopyOnWriteArrayList<PageBeforeStartListener>();

	public void add(PageBeforeStartListener listener) {
		if (listener != null) mListeners.add(listener);
	}

	public void run(Browser browser, String url) {
		for (PageBeforeStartListener listener : mListeners) {
			listener.run(browser, url);
		}
	}
}
