/*
 * Copies local files into one SMB folder on a worker thread. Write access to the folder is checked
 * once before any file is copied. Each source is then uploaded in turn with a percent in the
 * progress dialog, and a failed source is logged and announced in a notification without stopping
 * the rest. After the loop the listing cache is emptied and the page reloaded on the UI thread,
 * whether or not any file succeeded.
 */
package torsalor.up.apps.jcifs;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

class UploadThread extends Thread {
	
	final UploadRunnable outer;
	private final String smbUrl;
	private final Browser browser;
	private final ArrayList sources;
	
	UploadThread(UploadRunnable outer, String smbUrl, Browser browser, ArrayList sources) {
		this.outer = outer;
		this.smbUrl = smbUrl;
		this.browser = browser;
		this.sources = sources;
	}
	
	@Override public void run() {
		
		try {
			SmbFile targetFolder = new SmbFile(smbUrl);
			// Writability is checked once for the folder. If the check fails or throws, nothing is
			// uploaded. jcifs reports every share root as read-only, so a share's own root is not checked.
			if(targetFolder.getType() != SmbFile.TYPE_SHARE && !targetFolder.canWrite()) {
				browser.progressDialog.hide();
				browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
				return;
			} 
		} catch (Exception e) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_permission));
			return;
		}
		
		for(int i = 0; i<sources.size(); i++) {
			
			// A source that prepareReadFile rejects is skipped with a toast.
			final File srcFile = Utilities.prepareReadFile((String) sources.get(i));
			if(srcFile == null) {
				browser.application.toast("Source file error: " + srcFile);
				continue;
			}
			// The name after the last "/" is substituted into the progress and failure texts,
			// which carry the literal word "filename".
			final String filename = srcFile.getPath().substring(srcFile.getPath().lastIndexOf("/")+1);
			
			SmbFileOutputStream fileOutput = null;
			FileInputStream inputStream = null;
			try {
				String targetPath;
				if(smbUrl.endsWith("/")) {
					targetPath = smbUrl + srcFile.getName();
				} else {
					targetPath = smbUrl + "/" + srcFile.getName();
				}
                SmbFile targetFile = new SmbFile(targetPath);
                targetFile.createNewFile();
                
				fileOutput = new SmbFileOutputStream(targetFile);
				inputStream = new FileInputStream(srcFile);
				int totalSize = (int) srcFile.length();
				int downloadedSize = 0;
				byte[] buffer = new byte[1024];
				int bufferLength;
				String ongoing = browser.getContext().getString(R.string.msg_upload_ongoing);
				ongoing = ongoing.replace("filename", filename);
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					// The percent text is dropped whenever p leaves 0..100. The product is
					// computed as a long.
					int p = (int) ((downloadedSize * 100L) / totalSize);
					String s = (p >= 0 && p <= 100) ? p + "%" : "";
					browser.progressDialog.show(ongoing + "......" + s);
				}
				// Closing inside the try reports a failed close as an upload failure; the finally
				// block closes again only as cleanup and ignores errors.
				inputStream.close();
				fileOutput.close();
				
			} catch (Exception e) {
				String fail = browser.getContext().getString(R.string.msg_upload_failed);
				fail = fail.replace("filename", filename);
				Storage.log(srcFile.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
				// Failures go to a notification rather than a toast, and the loop index i is
				// passed along with the text.
				TorsalorNotification.show(browser.getContext(), i, R.drawable.godown, fail, fail, fail, null, true);
				continue;
			} finally {
				try { if(inputStream != null) { inputStream.close(); } } catch (Exception ignored) { }
				try { if(fileOutput != null) { fileOutput.close(); } } catch (Exception ignored) { }
			}
		}
		
		// The cache is emptied so a later load lists the folder again with the uploaded files.
		if(Jcifs.cache != null) { Jcifs.cache.clear(); }
		((Activity)browser.getContext()).runOnUiThread(new ReloadAfterUploadRunnable(this, browser));
	}
}
