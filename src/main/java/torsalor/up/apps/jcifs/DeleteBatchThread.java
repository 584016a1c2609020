/*
 * Deletes each selected entry of a cached listing page on a worker thread. A failure warns for
 * that entry and the loop goes on to the next. After the loop it empties the shared listing cache
 * and reloads the page on the UI thread.
 */
package torsalor.up.apps.jcifs;

import android.app.Activity;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.up.R;

class DeleteBatchThread extends Thread {
	
	final DeleteBatchRunnable outer;
	private final ArrayList selectedItem;
	private final Jcifs.JcifsPage page;
	private final Browser browser;
	
	DeleteBatchThread(DeleteBatchRunnable outer, ArrayList selectedItem, Jcifs.JcifsPage page, Browser browser) {
		this.outer = outer;
		this.selectedItem = selectedItem;
		this.page = page;
		this.browser = browser;
	}
	
	@Override public void run() {
		for(int i=0; i<selectedItem.size(); i++) {
			int index = (Integer) selectedItem.get(i);
			String path;
			// Indexes follow the selector's order, folders first and then files, so
			// 0..folders.size()-1 are folders and the rest are offset into files; with 2 folders,
			// index 3 is files.get(1).
			if(index > page.folders.size() - 1) {
				path = page.files.get(index - page.folders.size());
			} else {
				path = page.folders.get(index);
			}
			try {
				SmbFile targetFolder = new SmbFile(path);
				if(!targetFolder.canWrite()) {
					browser.application.toast(browser.getContext().getString(R.string.jcifs_permission));
				} else {
					targetFolder.delete();
				}
			} catch (Exception e) {
				browser.application.toast(browser.getContext().getString(R.string.msg_deletefile_failed) + "[" + path + "]");
			}
		}
		if(Jcifs.cache != null) { Jcifs.cache.clear(); }
		((Activity)browser.getContext()).runOnUiThread(new ReloadAfterDeleteBatchRunnable(this, browser));
	}
	
}
