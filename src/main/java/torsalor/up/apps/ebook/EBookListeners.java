/*
 * Registers three URL handlers on the browser. The first handles the ebook extensions: it caches
 * the target and opens an EBookDialog on the UI thread. The second handles the "ebo" extension and
 * hands the URL to EboViewer. The third handles "torsalor:ebomaker" and starts EboMaker. All three
 * keep their URL out of history. Each loads the user's home page when history is empty and reports
 * the app run for the user.
 */
package torsalor.up.apps.ebook;

import android.app.Activity;
import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.utilities.Utilities;
import torsalor.up.UpLayout;
import torsalor.up.storage.Storage;

public class EBookListeners {

    public static void addListeners(final Browser browser, final UpLayout upLayout) {

        // Matches the listed extensions and runs for both online and local URLs.
        browser.urlListeners.addExtension(new ExtensionListener(new String[]{"ebook", "ebook.php", "ebook.jsp", "ebook.asp"}) {

            @Override
            public boolean shouldProcessOnline() {
                return true;
            }

            @Override
            public boolean shouldProcessLocal() {
                return true;
            }

            @Override
            public boolean shouldAddToHistory(String url) {
                return false;
            }

            @Override
            public void run(final Context context, final Browser browser, final String url) {
                // The arguments are parsed from the full URL first. Their url field is later
                // replaced by the cached local path.
                final EBookArguments argu = new EBookArguments(url);
                final String lurl = url.toLowerCase();
                // The flag is true when the query has cache=false as the first or a later
                // parameter, matched case-insensitively. For example, "a.ebook?x=1&Cache=False"
                // sets it. The callback hops to the UI thread because the dialog builds views, and
                // this cast assumes the context is an Activity.
                Storage.saveCacheAndRun(browser, url, (lurl.contains("?cache=false") || lurl.contains("&cache=false")), new Utilities.CacheRunnable() {
                    @Override
                    public void run(final String path) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                argu.url = path;
                                new EBookDialog(browser, upLayout.user, argu);
                            }
                        });
                    }
                }, upLayout.user.id);
                // None of these URLs enter history, so an empty history leaves nothing behind the
                // viewer. The home page is loaded to fill it.
                if (browser.history.getSize() == 0) {
                    browser.function.load(upLayout.user.home);
                }
                upLayout.user.reportAppRun(url);
            }
        });

        // Same handling as above for the "ebo" extension, but the viewing is delegated to
        // EboViewer without caching.
        browser.urlListeners.addExtension(new ExtensionListener(new String[]{"ebo"}) {

            @Override
            public boolean shouldProcessOnline() {
                return true;
            }

            @Override
            public boolean shouldProcessLocal() {
                return true;
            }

            @Override
            public boolean shouldAddToHistory(String url) {
                return false;
            }

            @Override
            public void run(Context context, Browser browser, String url) {
                EboViewer.view(browser, upLayout.user, url);
                if (browser.history.getSize() == 0) {
                    browser.function.load(upLayout.user.home);
                }
                upLayout.user.reportAppRun(url);
            }
        });

        // Registered as a plain URL listener rather than by extension. It too stays out of
        // history.
        browser.urlListeners.add(new UrlListener("torsalor:ebomaker") {

            @Override
            public void run(Context context, Browser browser, String url) {
                EboMaker.start(upLayout);
                if (browser.history.getSize() == 0) {
                    browser.function.load(upLayout.user.home);
                }
                upLayout.user.reportAppRun(url);
            }

            @Override
            public boolean shouldAddToHistory(Context context, Browser browser, String url) {
                return false;
            }
        });
    }
}
