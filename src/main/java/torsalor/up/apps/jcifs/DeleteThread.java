/*
 * Deletes one SMB entry on a worker thread; a failed write check or any exception hides the
 * progress and shows the permission error, and success reloads on the UI thread.
 */
package torsalor.up.apps.jcifs;

import android.app.Activity;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.up.R;

class DeleteThread extends Thread {
	
	private final String smbUrl;
	private final Browser browser;
	
	DeleteThread(String smbUrl, Browser browser) {
		this.smbUrl = smbUrl;
		this.browser = browser;
	}
	
	@Override public void run() {
		try {
			SmbFile targetFolder = new SmbFile(smbUrl);
			if(!targetFolder.canWrite()) {
				browser.progressDialog.hide();
				browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
				return;
			} 
			targetFolder.delete();
			// Emptying the cache means the next Jcifs.load of any path misses it and lists the
			// server again rather than serving the page from before the delete.
			if(Jcifs.cache != null) { Jcifs.cache.clear(); }
			((Activity)browser.getContext()).runOnUiThread(new ReloadAfterDeleteRunnable(this, browser));
		} catch (Exception e) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
		}
	}
}
