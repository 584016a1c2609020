/*
 * Registers two URL listeners on the given browser: one opens an empty text viewer and the other
 * opens an empty text editor for the notepad shortcut. Each one loads the user's home page when
 * the browser history is empty, reports the app run with the URL, and keeps its URL out of
 * history.
 */
package torsalor.up.apps.editor;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class EditorListeners {
	
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener("torsalor:textviewer") {
			@Override
			public void run(Context context, Browser browser, String url) {
				TextViewer.view(upLayout, null);
				// The home page is loaded only when nothing has been browsed yet; otherwise the
				// current page stays behind the opened dialog.
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }
		});
		
		browser.urlListeners.add(new UrlListener(TextEditor.SHORTCUT) {
			@Override
			public void run(Context context, Browser browser, String url) {
				TextEditor.edit(upLayout, null);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }
		});
	}
}
