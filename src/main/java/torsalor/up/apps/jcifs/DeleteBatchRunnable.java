/*
 * Receives the indexes picked in the multi-select list and, unless none were picked, shows a
 * progress dialog and hands them to a DeleteBatchThread that deletes the entries off the UI
 * thread.
 */
package torsalor.up.apps.jcifs;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.widget.MultiItemSelector;

class DeleteBatchRunnable extends MultiItemSelector.SelectedRunnable {
	
	private final Browser browser;
	private final Jcifs.JcifsPage page;
	
	DeleteBatchRunnable(Browser browser, Jcifs.JcifsPage page) {
		this.browser = browser;
		this.page = page;
	}
	
	@Override public void run(ArrayList<Integer> selectedItem) {
		if(selectedItem.size() == 0) { return; }
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new DeleteBatchThread(this, selectedItem, page, browser).start();
	}
	
}
