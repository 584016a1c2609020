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

public class RemoteGalleryImage {

	/**
	 * Receives the item name and the local path or URI string of the ready file.
	 */
	public static abstract class OnCached{
		public abstract void run(String name, String path);
	}
	
	public final Browser mBrowser;
	public final String name;
	public final String description;
	public final String thumbnail;
	public final String url;
	public final String link;
	private final String mUserId;
	
	public RemoteGalleryImage(final Browser browser, final String userid, final String imageName, final String imageDescription, final String thumbUrl, final String imageUrl,
			final String link, final OnCached onCached){
		mBrowser = browser;
		this.name = imageName;
		this.description = imageDescription;
		this.thumbnail = thumbUrl;
		this.url = imageUrl;
		this.link = link;
		mUserId = userid;
		if(thumbnail.toLowerCase().startsWith("file://")){
			if(onCached != null){
				onCached.run(name, thumbnail);
			}
		}else{
			final String cache = Storage.getCachePath(thumbnail, userid);
			// The cache path is a URI string, so its path part locates the file.
			final File cacheFile = new File(Uri.parse(cache).getPath());
			if(!(cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead())){
				final DownloadFile downloadFile = new DownloadFile(thumbnail, cache);
				TorsalorDownload.download(browser, downloadFile, new TorsalorDownload.DownloadProgressListener() {
					@Override
					public void run(String fromUrl, String to, int progressType, int totalSize, int downloadedSize, String message, Runnable stopTheDownload) {
						// Only progress type 1 calls onCached, with the cache URI; every other
						// type is ignored here.
						switch(progressType){
						case -1:
							break;
						case -2:
							break;
						case -3:
							break;
						case 0:
							break;
						case 1:
							if(onCached != null){
								onCached.run(RemoteGalleryImage.this.name, cache);
							}
							break;
						}
					}
				});
			}
		}
	}
	
	/**
	 * decodeFile returns null for an undecodable file, and that null then replaces the default.
	 */
	public Bitmap getThumbnail(Bitmap defaultBitmap){
		if(thumbnail.toLowerCase().startsWith("file://")){
			final File cacheFile = new File(Uri.parse(thumbnail).getPath());
			if(cacheFile.exists()){
				defaultBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		}else{
			final String cache = Storage.getCachePath(thumbnail, mUserId);
			final File cacheFile = new File(Uri.parse(cache).getPath());
			if(cacheFile.exists()){
				defaultBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		}
		return defaultBitmap;
	}
	
	/**
	 * Same lookup as getThumbnail, applied to the full image URL.
	 */
	public Bitmap getBitmap(Bitmap defaultBitmap){
		if(url.toLowerCase().startsWith("file://")){
			final File cacheFile = new File(Uri.parse(url).getPath());
			if(cacheFile.exists()){
				defaultBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		}else{
			final String cache = Storage.getCachePath(url, mUserId);
			final File cacheFile = new File(Uri.parse(cache).getPath());
			if(cacheFile.exists()){
				defaultBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		}
		return defaultBitmap;
	}
	
	/**
	 * Calls runnable at once when the file is local or already cached, calls onError when a local
	 * file is missing, and otherwise downloads into the cache.
	 */
	public void downloadImage(final OnCached runnable, final User.OnServerReturn onError){
		if(url.toLowerCase().startsWith("file://")){
			final File cacheFile = new File(Uri.parse(url).getPath());
			if(cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()){
				if(runnable != null){
					runnable.run(name, url);
				}
			}else{
				if(onError != null){
					onError.run("Local file does not exist.");
				}
			}
		}else{
			final String cache = Storage.getCachePath(url, mUserId);
			final File cacheFile = new File(Uri.parse(cache).getPath());
			if(cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()){
				if(runnable != null){
					runnable.run(name, cache);
				}
			}else{
				final DownloadFile downloadFile = new DownloadFile(url, cache);
				// The dialog is hidden only for progress types -2, -3 and 1, so a download ending
				// with any other type leaves it showing.
				mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				TorsalorDownload.download(mBrowser, downloadFile, new TorsalorDownload.DownloadProgressListener() {
					@Override
					public void run(String fromUrl, String to, int progressType, int totalSize, int downloadedSize, String message, Runnable stopTheDownload) {
						switch(progressType){
						case -1:
							break;
						case -2:
							mBrowser.progressDialog.hide();
							// Types -2 and -3 both pass the download message to onError.
							if(onError != null) onError.run(message);
							break;
						case -3:
							mBrowser.progressDialog.hide();
							if(onError != null) onError.run(message);
							break;
						case 0:
							break;
						case 1:
							mBrowser.progressDialog.hide();
							if(runnable != null){
								runnable.run(RemoteGalleryImage.this.name, cache);
							}
							break;
						}
					}
				});
			}
		}
	}
}
