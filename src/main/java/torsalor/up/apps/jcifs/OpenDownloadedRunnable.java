/*
 * Confirm callback after a single download: loads the saved local path in the browser so the user
 * can open the file just fetched.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;

class OpenDownloadedRunnable implements Runnable {
	
	final DownloadThread outer;
	private final Browser browser;
	private final String targetPath;
	
	OpenDownloadedRunnable(DownloadThread outer, Browser browser, String targetPath) {
		this.outer = outer;
		this.browser = browser;
		this.targetPath = targetPath;
	}
	
	@Override public void run() {
		browser.function.load(targetPath);
	}
}
