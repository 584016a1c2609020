/*
 * Takes the indexes of the files picked for download and, unless none were picked, opens a local
 * folder chooser at the SD card root whose callback starts the batch download.
 */
package torsalor.up.apps.jcifs;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.storage.Storage;
import torsalor.up.widget.MultiItemSelector;

class DownloadBatchRunnable extends MultiItemSelector.SelectedRunnable {
	
	private final Browser browser;
	private final Jcifs.JcifsPage page;
	
	DownloadBatchRunnable(Browser browser, Jcifs.JcifsPage page) {
		this.browser = browser;
		this.page = page;
	}
	
	@Override public void run(ArrayList<Integer> selectedItem) {
		if(selectedItem.size() == 0) { return; }
		// The selector is passed into its own callback so the callback can read the chosen folder.
		UpFolderSelector folderSelector = new UpFolderSelector(browser, null);
		folderSelector.start(Storage.getSdCardRoot(), "", new DownloadBatchFolderRunnable(this, folderSelector, browser, selectedItem, page));
	}
	
}
