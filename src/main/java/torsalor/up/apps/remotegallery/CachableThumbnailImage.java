/*
 * Holds one gallery entry's name, description, thumbnail URL, full image URL and link, and caches
 * both images on disk per user at the path Storage.getCachePath gives for each URL. Creating an
 * entry starts a thumbnail download when the cached copy is missing or unreadable. getThumbnail
 * and getBitmap read what is cached and fall back to a default bitmap. downloadImage fetches the
 * full image on demand behind the browser's progress dialog.
 */
package torsalor.up.apps.remotegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class CachableThumbnailImage {
	
	/**
	 * Callback that receives the entry name and a location. From the constructor the location is
	 * the thumbnail URL; from downloadImage it is the local cache path.
	 */
	public static abstract class OnCached{
		public abstract void run(String name, String url);
	}
	
	public final String name, description, thumbnail, url, link;
	public final Browser mBrowser;
	private final String mUserId;
	
	public CachableThumbnailImage(final Browser browser, final String userid, final String name, final String description, final String thumbnail, final String url, final String link, final OnCached onCached){
		this.mBrowser = browser;
		this.name = name;
		this.description = description;
		this.thumbnail = thumbnail;
		this.url = url;
		this.link = link;
		this.mUserId = userid;
		
		// Download the thumbnail into the cache if it is not readable there yet.
		String cache = Storage.getCachePath(this.thumbnail, userid);
		// The cache path is parsed as a URI, and only its path part is used for the file checks.
		File thumbnailFile = new File(Uri.parse(cache).getPath());
		if(!thumbnailFile.exists() || !thumbnailFile.isFile() || !thumbnailFile.canRead()){
			final DownloadFile download = new DownloadFile(this.thumbnail, cache);
			TorsalorDownload.download(browser, download, new TorsalorDownload.DownloadProgressListener(){
				@Override
				public void run(String url, String file, int status, int total, int current, String msg, Runnable stop) {
					// Only status 1 calls onCached and every other status is ignored, so a failed
					// thumbnail download leaves getThumbnail returning the default.
					switch(status){
					case -1:
						break;
					case -2:
						break;
					case -3:
						break;
					case 0:
						break;
					case 1:
						if(onCached != null) onCached.run(CachableThumbnailImage.this.name, CachableThumbnailImage.this.thumbnail);
						break;
					}
				}
			});
		}
	}
	
	public Bitmap getThumbnail(Bitmap defaultBitmap){
		String cache = Storage.getCachePath(thumbnail, mUserId);
		File cacheFile = new File(Uri.parse(cache).getPath());
		// This checks only that the file exists, unlike getCacheThumbnail and downloadImage, which
		// also need a readable regular file; if the file cannot be decoded, decodeFile returns
		// null rather than the default.
		if(cacheFile.exists()){
			return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		}else{
			return defaultBitmap;
		}
	}
	
	public Bitmap getBitmap(Bitmap defaultBitmap){
		String cache = Storage.getCachePath(url, mUserId);
		File cacheFile = new File(Uri.parse(cache).getPath());
		if(cacheFile.exists()){
			return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		}else{
			return defaultBitmap;
		}
	}
	
	public String getCacheThumbnail(){
		String cache = Storage.getCachePath(thumbnail, mUserId);
		File imageFile = new File(Uri.parse(cache).getPath());
		if(imageFile.exists() && imageFile.isFile() && imageFile.canRead()){
			return cache;
		}else{
			return null;
		}
	}
	
	public void downloadImage(final OnCached runnable, final User.OnServerReturn onError){
		final String cache = Storage.getCachePath(url, mUserId);
		File imageFile = new File(Uri.parse(cache).getPath());
		
		// An already cached full image skips both the dialog and the download, and the callback
		// runs at once on the calling thread.
		if(imageFile.exists() && imageFile.isFile() && imageFile.canRead()){
			if(runnable != null) runnable.run(name, cache);
			return;
		}
		
		final DownloadFile download = new DownloadFile(url, cache);
		// The dialog is hidden only on statuses 1, -2 and -3; statuses -1 and 0 leave it showing.
		mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		TorsalorDownload.download(mBrowser, download, new TorsalorDownload.DownloadProgressListener(){
			@Override
			public void run(String url, String file, int status, int total, int current, String msg, Runnable stop) {
				switch(status){
				case -1:
					break;
				case -2:
					mBrowser.progressDialog.hide();
					if(onError != null) onError.run(msg);
					break;
				case -3:
					mBrowser.progressDialog.hide();
					if(onError != null) onError.run(msg);
					break;
				case 0:
					break;
				case 1:
					mBrowser.progressDialog.hide();	
					if(runnable != null) runnable.run(name, cache);
					break;
				}
			}
		});
	}
	
}
