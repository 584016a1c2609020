/*
 * UI-thread callback after a batch delete that reloads the current page.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class ReloadAfterDeleteBatchRunnable implements Runnable {
	
	final DeleteBatchThread thread;
	private final Browser browser;
	
	ReloadAfterDeleteBatchRunnable(DeleteBatchThread thread, Browser browser) {
		this.thread = thread;
		this.browser = browser;
	}
	
	@Override public void run() {
		// Exceptions from the reload are swallowed.
		try { browser.function.reload(); } catch (Exception e) { }
	}
}
