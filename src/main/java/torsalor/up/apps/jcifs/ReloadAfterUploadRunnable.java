/*
 * UI-thread callback after an upload that reloads the current page.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class ReloadAfterUploadRunnable implements Runnable {
	
	final UploadThread outer;
	private final Browser browser;
	
	ReloadAfterUploadRunnable(UploadThread outer, Browser browser) {
		this.outer = outer;
		this.browser = browser;
	}
	
	@Override public void run() {
		// Exceptions from the reload are swallowed.
		try { browser.function.reload(); } catch (Exception e) { }
	}
}
