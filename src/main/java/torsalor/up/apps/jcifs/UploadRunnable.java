/*
 * Runs after the user picks local files to upload: it collects the chosen paths, shows progress
 * and starts an UploadThread that copies them into the stored SMB folder.
 */
package torsalor.up.apps.jcifs;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.apps.filemanager.UpFileSelector;

class UploadRunnable implements Runnable {
	
	private final UpFileSelector fileSelector;
	private final Browser browser;
	private final String smbUrl;
	
	UploadRunnable(UpFileSelector fileSelector, Browser browser, String smbUrl) {
		this.fileSelector = fileSelector;
		this.browser = browser;
		this.smbUrl = smbUrl;
	}
	
	@Override public void run() {
		ArrayList<String> sources = fileSelector.getSelectionList();
		
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new UploadThread(this, smbUrl, browser, sources).start();
	}
	
}
