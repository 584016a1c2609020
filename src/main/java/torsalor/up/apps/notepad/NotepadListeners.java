/*
 * Registers a browser URL listener so that opening Notepad.SHORTCUT starts an empty notepad, loads
 * the home page when history is empty, reports the app run, and keeps the shortcut out of history.
 */
package torsalor.up.apps.notepad;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.user.User;

public class NotepadListeners {

	public static void addListeners(final Browser browser, final User user, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener(Notepad.SHORTCUT) {
			@Override
			public void run(Context context, Browser browser, String currentUrl) {
				Notepad.start(upLayout, null);
				if (browser.history.getSize() == 0) browser.function.load(context.getString(R.string.app_home));
				user.reportAppRun(currentUrl);
			}
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String currentUrl) { return false; }
		});
	}
	
}
