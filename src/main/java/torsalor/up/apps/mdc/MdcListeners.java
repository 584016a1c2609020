/*
 * Registers three browser handlers: .mdc addresses open the viewer, .mdm addresses open the maker
 * on that file, and "torsalor:mdcmaker" opens an empty maker. None of them adds its URL to
 * history. If the browser has no history yet, each one loads the user's home page so there is a
 * page behind the app, and then reports the app run for the URL.
 */
package torsalor.up.apps.mdc;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.up.UpLayout;

public class MdcListeners{
	
	/**
	 * Routes .mdc URLs to the viewer, .mdm URLs to the maker, and torsalor:mdcmaker to an empty
	 * maker.
	 */
	public static void addListeners(final Browser browser, final UpLayout upLayout){
		
		browser.urlListeners.addExtension(new ExtensionListener(new String[]{"mdc"}){
			// Handled for both online and local addresses.
			@Override public boolean shouldProcessOnline(){return true;}
			@Override public boolean shouldProcessLocal(){return true;}
			@Override public boolean shouldAddToHistory(String url){return false;}
			@Override public void run(Context context, Browser browser, String url){
				MdcViewer.view(upLayout, url);
				// Checked after the viewer opens, so an .mdc opened as the first address still
				// leaves the home page loaded underneath.
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
		
		browser.urlListeners.addExtension(new ExtensionListener(new String[]{"mdm"}){
			@Override public boolean shouldProcessOnline(){return true;}
			@Override public boolean shouldProcessLocal(){return true;}
			@Override public boolean shouldAddToHistory(String url){return false;}
			@Override public void run(Context context, Browser browser, String url){
				MdcMaker.start(upLayout, url);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
		
		// Unlike the extension handlers, this one matches the exact "torsalor:mdcmaker" address,
		// and its history callback also receives the context and browser.
		browser.urlListeners.add(new UrlListener("torsalor:mdcmaker"){
			@Override public boolean shouldAddToHistory(Context context, Browser browser, String url){
				return false;
			}
			@Override public void run(Context context, Browser browser, String url){
				MdcMaker.start(upLayout);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
		
	}
	
}
