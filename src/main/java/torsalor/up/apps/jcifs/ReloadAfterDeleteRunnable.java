/*
 * UI-thread callback after a single delete that reloads the current page.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class ReloadAfterDeleteRunnable implements Runnable {
	
	final DeleteThread outer;
	private final Browser browser;
	
	ReloadAfterDeleteRunnable(DeleteThread outer, Browser browser) {
		this.outer = outer;
		this.browser = browser;
	}
	
	@Override public void run() {
		// Exceptions from the reload are swallowed.
		try { browser.function.reload(); } catch (Exception e) { }
	}
}
