package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import torsalor.core.browser.Browser;

/**
 * The list of LogListeners of a Browser. The framework's log sink: type 1 is an error, 2 a message; browser may be null.
 */
public class LogListeners {

	public interface LogListener {
		void run(Context context, Browser browser, int type, String message);
	}

	private final CopyOnWriteArrayList<LogListener> mListeners = new CopyOnWriteArrayList<LogListener>();

	public void add(LogListener listener) {
		if (listener != null) mListeners.add(listener);
	}

	public void run(Context context, Browser browser, int type, String message) {
		for (LogListener listener : mListeners) {
			listener.run(context, browser, type, message);
		}
	}
}
