/*
 * Renames one SMB entry on a worker thread after checking it is writable, then empties the listing
 * cache and reloads on the UI thread; a failed check or any exception shows the permission error.
 */
package torsalor.up.apps.jcifs;

import android.app.Activity;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.up.R;

class RenameThread extends Thread {
	
	final RenameCallback outer;
	private final String smbUrl;
	private final Browser browser;
	private final String filename;
	private final String input;
	
	RenameThread(RenameCallback outer, String smbUrl, Browser browser, String filename, String input) {
		this.outer = outer;
		this.smbUrl = smbUrl;
		this.browser = browser;
		this.filename = filename;
		this.input = input;
	}
	
	@Override public void run() {
		try {
			SmbFile targetFolder = new SmbFile(smbUrl);
			if(!targetFolder.canWrite()) {
				browser.progressDialog.hide();
				browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
				return;
			} 
			// Replace only the last path segment, not every occurrence of the name
			String newPath;
			int pos = smbUrl.lastIndexOf(filename);
			if(pos < 0) { newPath = smbUrl; }
			else { newPath = smbUrl.substring(0, pos) + input + smbUrl.substring(pos + filename.length()); }
			if(newPath.endsWith("/")) { newPath = newPath.substring(0, newPath.length()-1); }
			SmbFile newFile = new SmbFile(newPath);
			targetFolder.renameTo(newFile);
			if(Jcifs.cache != null) { Jcifs.cache.clear(); }
			((Activity)browser.getContext()).runOnUiThread(new ReloadAfterRenameRunnable(this, browser));
		} catch (Exception e) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
		}
	}
}
