/*
 * Runs after the user chooses a local folder for a single download: it joins that folder with the
 * remote file's name, prepares the local file, and only then shows progress and starts a
 * DownloadThread.
 */
package torsalor.up.apps.jcifs;

import java.io.File;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.apps.filemanager.UpFolderSelector;

class DownloadRunnable implements Runnable {
	
	private final UpFolderSelector folderSelector;
	private final SmbFile file;
	private final Browser browser;
	
	DownloadRunnable(UpFolderSelector folderSelector, SmbFile file, Browser browser) {
		this.folderSelector = folderSelector;
		this.file = file;
		this.browser = browser;
	}
	
	@Override public void run() {
		
		String targetPath = folderSelector.getSelection() + "/" + file.getName();
		File targetFile = Utilities.prepareWriteFile(targetPath);
		// A null from prepareWriteFile stops here with a toast, before any dialog or thread.
		if(targetFile == null) {
			browser.application.toast("Target file error: " + targetPath);
			return;
		}
		
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new DownloadThread(this, targetFile, file, browser, targetPath).start();
	}
	
}
