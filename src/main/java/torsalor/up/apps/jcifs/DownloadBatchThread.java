/*
 * Copies each selected remote file into a local folder on a worker thread, updating the progress
 * dialog per 1 KB chunk. An entry that cannot be parsed, is not a plain file, has no writable
 * target or fails mid-copy is reported and skipped. At the end the dialog is hidden and one alert
 * reports success if at least one file was copied.
 */
package torsalor.up.apps.jcifs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

class DownloadBatchThread extends Thread {
	
	final DownloadBatchFolderRunnable outer;
	private final ArrayList selectedItem;
	private final Jcifs.JcifsPage page;
	private final Browser browser;
	private final String folder;
	
	DownloadBatchThread(DownloadBatchFolderRunnable outer, ArrayList selectedItem, Jcifs.JcifsPage page, Browser browser, String folder) {
		this.outer = outer;
		this.selectedItem = selectedItem;
		this.page = page;
		this.browser = browser;
		this.folder = folder;
	}
	
	@Override public void run() {
		// Starting from isEmpty() means an empty selection reports success; otherwise success
		// needs one completed copy, so with 3 picks and 1 copied the alert still says succeeded.
		boolean anyDownloaded = selectedItem.isEmpty();
		for(int i=0; i<selectedItem.size(); i++) {
			SmbFile file;
			int index = (Integer) selectedItem.get(i);
			// The download selector lists only files, so each index goes straight into page.files
			// with no folder offset.
			String path = page.files.get(index);
			try {
				file = new SmbFile(path);
			} catch (MalformedURLException e) {
				browser.application.toast(browser.getContext().getString(R.string.msg_download_failed) + "[" + path + "]");
				continue;
			}
			if(!Jcifs.isFile(file)) { 
				browser.application.toast(browser.getContext().getString(R.string.msg_download_failed) + "[" + path + "]");
				continue;
			}
			
			String targetPath = folder + "/" + file.getName();
			File targetFile = Utilities.prepareWriteFile(targetPath);
			if(targetFile == null) {
				browser.application.toast("Target file error: " + targetPath);
				continue;
			}
			
			browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress) + file.getName());
			
			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			try {
				fileOutput = new FileOutputStream(targetFile);
				inputStream = file.getInputStream();
				int totalSize = file.getContentLength();
				int downloadedSize = 0;
				byte[] buffer = new byte[1024];
				int bufferLength;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					// Multiplying by 100L does the arithmetic in long, so a 30,000,000-byte count
					// gives 3,000,000,000 without wrapping before the division by the total.
					int p = (int) ((downloadedSize * 100L) / totalSize);
					// The range check drops the percent text whenever p leaves 0..100.
					String s = (p >= 0 && p <= 100) ? p + "%" : "";
					browser.progressDialog.show(TorsalorLanguage.PROGRESS_DOWNLOAD + file.getName() + "......" + s);
				}
				inputStream.close();
				// Streams are nulled after closing so the finally block does not close them again;
				// it only closes what an exception left open.
				inputStream = null;
				fileOutput.close();
				fileOutput = null;
				anyDownloaded = true;
			} catch (Exception e) {
				Storage.log(file.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
				browser.application.toast(R.string.msg_download_failed);
			} finally {
				try { if(inputStream != null) inputStream.close(); } catch (Exception e) {}
				try { if(fileOutput != null) fileOutput.close(); } catch (Exception e) {}
			}
		}
		browser.progressDialog.hide();
		browser.application.alert(browser.getContext().getString(anyDownloaded ? R.string.msg_download_succeed : R.string.msg_download_failed));
	}
	
}
