/*
 * Registers a URL listener for BatchLaterDialog.SHORTCUT. When that URL is opened, the listener
 * injects the resource-collecting script into the current page, reports the run to the user and
 * keeps the shortcut URL out of history.
 */
package torsalor.up.apps.batchlater;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.user.User;

public class BatchLaterListeners {

    public static void addListeners(final Browser browser, final User user) {
        browser.urlListeners.add(new UrlListener(BatchLaterDialog.SHORTCUT) {
            @Override
            public void run(final Context context, final Browser browser, final String url) {
                BatchLaterDialog.view(browser);
                user.reportAppRun(url);
            }

            @Override
            public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
                return false;
            }
        });
    }
}
