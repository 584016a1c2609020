/*
 * Streams one remote SMB file into an already prepared local file on a worker thread, showing a
 * percentage while it copies. On success it hides the progress and asks whether to open the file.
 * On any exception it logs the failure with the user's id, hides the progress and shows a download
 * error.
 */
package torsalor.up.apps.jcifs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

class DownloadThread extends Thread {

	final DownloadRunnable outer;
	private final File targetFile;
	private final SmbFile file;
	private final Browser browser;
	private final String targetPath;
	
	DownloadThread(DownloadRunnable outer, File targetFile, SmbFile file, Browser browser, String targetPath) {
		this.outer = outer;
		this.targetFile = targetFile;
		this.file = file;
		this.browser = browser;
		this.targetPath = targetPath;
	}
	
	@Override public void run() {
		try {
			// Try-with-resources closes both streams before the dialog is hidden, whether the copy
			// ends normally or throws.
			try (FileOutputStream fileOutput = new FileOutputStream(targetFile);
					InputStream inputStream = file.getInputStream()) {
				int totalSize = file.getContentLength();
				// downloadedSize is a long, so downloadedSize * 100 does not wrap for an int-sized
				// file; at 25,000,000 bytes it is 2,500,000,000.
				long downloadedSize = 0;
				byte[] buffer = new byte[1024];
				int bufferLength;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					int p = (int) ((downloadedSize * 100) / totalSize);
					// The percent text is dropped whenever p leaves 0..100.
					String s = (p >= 0 && p <= 100) ? p + "%" : "";
					browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING + s);
				}
			}
			browser.progressDialog.hide();
			
			browser.application.confirm(browser.getContext().getString(R.string.downloadfile), browser.getContext().getString(R.string.msg_download_open), new OpenDownloadedRunnable(this, browser, targetPath));
		} catch (Exception e) {
			Storage.log(file.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.msg_download_failed));
		}
	}
}
