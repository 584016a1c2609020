/*
 * Runs once the user has picked a local destination folder: it reads that folder from the
 * selector, shows a progress dialog and starts a DownloadBatchThread that copies the selected
 * files into it.
 */
package torsalor.up.apps.jcifs;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.up.R;
import torsalor.up.apps.filemanager.UpFolderSelector;

class DownloadBatchFolderRunnable implements Runnable {
	
	final DownloadBatchRunnable outer;
	private final UpFolderSelector folderSelector;
	private final Browser browser;
	private final ArrayList selectedItem;
	private final Jcifs.JcifsPage page;
	
	DownloadBatchFolderRunnable(DownloadBatchRunnable outer, UpFolderSelector folderSelector, Browser browser, ArrayList selectedItem, Jcifs.JcifsPage page) {
		this.outer = outer;
		this.folderSelector = folderSelector;
		this.browser = browser;
		this.selectedItem = selectedItem;
		this.page = page;
	}
	
	@Override public void run() {
		// The folder string is fixed here and passed to the thread, which appends "/" and each
		// file name to it.
		String folder = folderSelector.getSelection();
		browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress));
		new DownloadBatchThread(this, selectedItem, page, browser, folder).start();
	}
	
}
