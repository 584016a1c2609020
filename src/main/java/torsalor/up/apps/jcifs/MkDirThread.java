package torsalor.up.apps.jcifs;

import android.app.Activity;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.up.R;

/**
 * Creates a subfolder named by the user inside smbUrl.
 */
class MkDirThread extends Thread {
	
	final MkDirCallback outer;
	private final String smbUrl;
	private final String input;
	private final Browser browser;
	
	MkDirThread(MkDirCallback outer, String smbUrl, String input, Browser browser) {
		this.outer = outer;
		this.smbUrl = smbUrl;
		this.input = input;
		this.browser = browser;
	}
	
	@Override public void run() {
		String newPath = smbUrl + input + "/";
		try {
			SmbFile targetFolder = new SmbFile(smbUrl);
			// Writability is checked on the parent folder, not on the new path; jcifs reports every
			// share root as read-only, so a share's own root is not checked.
			if(targetFolder.getType() != SmbFile.TYPE_SHARE && !targetFolder.canWrite()) {
				browser.progressDialog.hide();
				browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
				return;
			} 
			SmbFile newFile = new SmbFile(newPath);
			newFile.mkdir();
			if(Jcifs.cache != null) { Jcifs.cache.clear(); }
			((Activity)browser.getContext()).runOnUiThread(new ReloadAfterMkDirRunnable(this, browser));
		} catch (Exception e) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
		}
	}
}
