package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import torsalor.core.browser.Browser;

/**
 * The list of LoadingProgressListeners of a Browser. Run with the loading progress (0-100) of a page.
 */
public class LoadingProgressListeners {

	public interface LoadingProgressListener {
		void run(Context context, Browser browser, int progress);
	}

	private final CopyOnWriteArrayList<LoadingProgressListener> mListeners = new CopyOnWriteArrayList<LoadingProgressListener>();

	public void add(LoadingProgressListener listener) {
		if (listener != null) mListeners.add(listener);
	}

	public void run(Context context, Browser browser, int progress) {
		for (LoadingProgressListener listener : mListeners) {
			listener.run(context, browser, progress);
		}
	}
}
