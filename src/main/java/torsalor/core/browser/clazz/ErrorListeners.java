/*
 * Keeps a copy-on-write list of callbacks for failed page loads and calls each in the order added,
 * passing the context, browser, error code, description and failing URL unchanged; run iterates a
 * snapshot, so adding or clearing during a run doesn't disturb it.
 */
package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import torsalor.core.browser.Browser;

/**
 * The list of ErrorListeners of a Browser. Run when a page fails to load.
 */
public class ErrorListeners {

	public interface ErrorListener {
		void run(Context context, Browser browser, int errorCode, String description, String failingUrl);
	}

	private final CopyOnWriteArrayList<ErrorListener> mListeners = new CopyOnWriteArrayList<ErrorListener>();

	public void add(ErrorListener listener) {
		// Null listeners are dropped here, so run never meets a null entry.
		if (listener != null) mListeners.add(listener);
	}

	public void clear() {
		mListeners.clear();
	}

	public void run(Context context, Browser browser, int errorCode, String description, String failingUrl) {
		for (ErrorListener listener : mListeners) {
			listener.run(context, browser, errorCode, description, failingUrl);
		}
	}
}
