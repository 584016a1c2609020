/*
 * UI-thread callback after a rename that reloads the current page.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class ReloadAfterRenameRunnable implements Runnable {
	
	final RenameThread outer;
	private final Browser browser;
	
	ReloadAfterRenameRunnable(RenameThread outer, Browser browser) {
		this.outer = outer;
		this.browser = browser;
	}
	
	@Override public void run() {
		// Exceptions from the reload are swallowed.
		try { browser.function.reload(); } catch (Exception e) { }
	}
}
