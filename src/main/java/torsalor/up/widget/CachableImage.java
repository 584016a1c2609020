/*
 * Describes a named image at a URL and keeps a copy of it in the user's storage cache.
 * Construction starts a download into the cache path when no readable file is there, and it calls
 * OnCached with the name and URL when the download reports status 1. Errors while starting the
 * download are logged with Storage.log rather than thrown. getBitmap and getCachePath later read
 * that same per-user path, returning the fallback bitmap or null while the file is absent.
 */
package torsalor.up.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.up.storage.Storage;

public class CachableImage {
	public final String name;
	public final String description;
	public final String url;
	private final String mUserId;
	public CachableImage(final Browser browser,final String userid,final String imageName,final String imageDescription,final String imageUrl,final OnCached onCached){
		name = imageName;
		description = imageDescription;
		url = imageUrl;
		mUserId = userid;
		// When a readable file is already cached, no download starts and OnCached never fires, so
		// callers must check getCachePath themselves.
		try{
			final String cachePath = Storage.getCachePath(url,userid);
			final File file = new File(Uri.parse(cachePath).getPath());
			if ((!file.exists())||(!file.isFile())||(!file.canRead())){
				final DownloadFile downloadFile = new DownloadFile(url, cachePath);
				TorsalorDownload.download(browser, downloadFile, new TorsalorDownload.DownloadProgressListener(){
					@Override
					public void run(String u,String p, int status, int totalSize, int downloadedSize, String message, Runnable stopTheDownload) {
						// Status 1 means the file has been downloaded into the cache
						if (status==1){
							if (onCached!=null) onCached.run(CachableImage.this.name,CachableImage.this.url);
						}
					}
				});
			}
		} catch (Exception e){			
			Storage.log("CachableImage:"+imageUrl,1, e.getLocalizedMessage(), userid);
		}
	}
	public Bitmap getBitmap(Bitmap defaultBitmap){
		final String cachePath = Storage.getCachePath(url,mUserId);
		final File file = new File(Uri.parse(cachePath).getPath());
		if (file.exists()){
			// decodeFile returns null for a file it cannot decode, and in that case the default
			// bitmap is not substituted.
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} else {
			return defaultBitmap;
		}
	}
	public String getCachePath(){
		String rtn = Storage.getCachePath(url,mUserId);
		final File file = new File(Uri.parse(rtn).getPath());
		if ((!file.exists())||(!file.isFile())||(!file.canRead())) rtn = null;
		return rtn;
	}
	public static abstract class OnCached {
		public abstract void run(String name,String url);
	}
}
