/*
 * UI-thread callback after creating a folder that reloads the current page.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class ReloadAfterMkDirRunnable implements Runnable {
	
	final MkDirThread outer;
	private final Browser browser;
	
	ReloadAfterMkDirRunnable(MkDirThread outer, Browser browser) {
		this.outer = outer;
		this.browser = browser;
	}
	
	@Override public void run() {
		// Exceptions from the reload are swallowed.
		try { browser.function.reload(); } catch (Exception e) { }
	}
}
