/*
 * Runs background file downloads and keeps one Downloader per URL in mDownloaders. The static
 * download method checks the URL, works out a file name from the Content-Disposition header or the
 * URL's last segment, shows a toast, logs the request and broadcasts a DOWNLOAD intent with the
 * URL, name and size. stopDownload and stopAllDownloads broadcast DOWNLOAD_STOP instead.
 * onStartCommand handles both actions: it replaces any running downloader for the same URL, or
 * stops one or all downloaders. Each Downloader writes into the current user's download storage
 * and gets a callback that calls stopSelf with its request's start id.
 */
package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.Downloader;

public class DownloadService extends Service {
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
	public static final String EXTRA_DOWNLOAD_FILENAME = "downloadFileName";
	public static final String EXTRA_DOWNLOAD_FILESIZE = "downloadFileSize";
	
	/**
	 * Keyed by the exact URL string, so a second request for the same URL stops and drops the
	 * first before the new one is added. Only onStartCommand reads or changes it.
	 */
	private final HashMap<String, Downloader> mDownloaders = new HashMap<String, Downloader>();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand (final Intent _intent, int flags, final int startId) {
		if (_intent==null || _intent.getAction()==null) {
			return START_NOT_STICKY;
		} else {
			final String action = _intent.getAction();
			if (action.equalsIgnoreCase(UpIntent.DOWNLOAD(this))) {
				final String url = _intent.getStringExtra(EXTRA_DOWNLOAD_URL);
				// baseName keeps only the last path segment, so Storage.getDownloadFile never
				// receives a directory part. A missing extra stays null.
				final String filename = baseName(_intent.getStringExtra(EXTRA_DOWNLOAD_FILENAME));
				// A missing size extra becomes 0.
				final long filesize = _intent.getLongExtra(EXTRA_DOWNLOAD_FILESIZE, 0);
				if (url!=null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
					if (mDownloaders.containsKey(url)) {
						mDownloaders.get(url).stop();
						mDownloaders.remove(url);
					}
					final User user = new User(this);
					// Only the non-HTML path, the config path and logging use storage. The HTML
					// path and files dir return null and remove does nothing. Every path uses the
					// captured filename and user id rather than relying on the argument alone.
					final Downloader downloader = new Downloader(this, new PageSaver.PageSaveInterface() {
						public String getHtmlPath(String md5) {
							return null;
						}
						public String getNonHtmlPath(String url) {
							return Storage.getDownloadFile(url, filename, user.id);
						}
						public String getConfigPath(String md5) {
							return Storage.getDownloadConfig(md5, filename, user.id);
						}
						public String getFilesDir(String md5) {
							return null;
						}
						public void log(String url, String func, String msg) {
							Storage.log(url, 1, func + ":" + msg, user.id);
						}
						public void remove(String md5) {}
					}, "torsalor:downloadmanager");
					// stopSelf(startId) stops the service only if no later start id has been
					// delivered, so one finished download does not end the service while newer
					// requests exist.
					downloader.start(filename, filesize, url, new Runnable() {
						public void run() {
							stopSelf(startId);
						}
					}, true);
					mDownloaders.put(url, downloader);
				}
				return START_STICKY;
			} else if (action.equalsIgnoreCase(UpIntent.DOWNLOAD_STOP(this))) {
				final String url = _intent.getStringExtra(EXTRA_DOWNLOAD_URL);
				try {
					// A null or blank URL means stop every downloader, which is how
					// stopAllDownloads asks for it with an empty string.
					if (url==null || url.trim().equals("")) {
						Iterator<String> it = mDownloaders.keySet().iterator();
						while (it.hasNext()) mDownloaders.get(it.next()).stop();
						mDownloaders.clear();
					} else if (mDownloaders.containsKey(url)) {
						mDownloaders.get(url).stop();
						mDownloaders.remove(url);
					}
				} catch (Exception e) {
					// Errors while stopping are logged under the URL at level 1 instead of being
					// thrown.
					Storage.log(url, 1, getClass().getName() + ".stop: " + e.getLocalizedMessage(), new User(this).id);
				}
				return START_STICKY;
			} else {
				return START_NOT_STICKY;
			}
		}
	}
	
	public static void download(final Context context, final String _url, final String userAgent, final String _contentDisposition, final String mimetype, final long contentLength) {
		// Non-http(s) or null URLs get a toast, and nothing is broadcast.
		if (_url==null || !(_url.toLowerCase().startsWith("http://") || _url.toLowerCase().startsWith("https://"))) {
			Toast.makeText(context, R.string.msg_downloadsupport, Toast.LENGTH_LONG).show();
			return;
		}
		
		String filename = null;
		
		// Take the file name from the Content-Disposition header, else from the url
  	    if (_contentDisposition!=null && _contentDisposition.contains("filename=")) {
  	    	// The name is the text after the first "filename=", cut at the first space or
  	    	// semicolon, with quotes removed. For example, attachment; filename="a.pdf"; x=1 gives
  	    	// "a.pdf"; then "a.pdf" after the space cut, "a.pdf" after the semicolon cut, and
  	    	// a.pdf once the quotes go.
  	    	filename = _contentDisposition.split("filename=")[1];
  	    	if (filename.contains(" ")) filename = filename.substring(0, filename.indexOf(" "));
  	    	if (filename.contains(";")) filename = filename.substring(0, filename.indexOf(";"));
  	    	if (filename.contains("'")) filename = filename.replace("'", "");
  	    	if (filename.contains("\"")) filename = filename.replace("\"", "");
		} else filename = PageSaver.getCleanedUrl(_url.substring(_url.lastIndexOf("/") + 1));
  	    
  	    // Unescaping comes before baseName, so any slash the decoding produces is also stripped.
  	    filename = baseName(Escape.unescape(filename));
 		Toast.makeText(context, context.getResources().getString(R.string.msg_later_started) + filename,
 				Toast.LENGTH_SHORT).show();

 		// Logged at level 2, with URL, header, final name, MIME type and length joined by '/'.
 		Storage.log("DownloadService.download", 2, _url + "/" + _contentDisposition + "/" + filename + "/" + mimetype + "/" + contentLength, new User(context).id);
 		
 		Intent intent = new Intent();
		intent.setAction(UpIntent.DOWNLOAD(context));
		intent.putExtra(EXTRA_DOWNLOAD_URL, _url);
		intent.putExtra(EXTRA_DOWNLOAD_FILENAME, filename);
		intent.putExtra(EXTRA_DOWNLOAD_FILESIZE, contentLength);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The name is cut after whichever of '/' or '\' comes last. With neither, lastIndexOf gives
	 * -1, so it keeps the whole name; for example, "dir\x.bin" becomes "x.bin". "." and ".."
	 * become empty, and null stays null.
	 */
	private static String baseName(final String name) {
		if (name==null) return null;
		String n = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (n.equals(".") || n.equals("..")) n = "";
		return n;
	}
	
	public static void stopDownload(final Context context, final String url) {
		final Intent intent = new Intent();
		intent.setAction(UpIntent.DOWNLOAD_STOP(context));
		intent.putExtra(EXTRA_DOWNLOAD_URL, url);
		context.sendBroadcast(intent);
	}
	
	public static void stopAllDownloads(final Context context) {
		final Intent intent = new Intent();
		intent.setAction(UpIntent.DOWNLOAD_STOP(context));
		// The empty URL hits the stop-all branch in onStartCommand.
		intent.putExtra(EXTRA_DOWNLOAD_URL, "");
		context.sendBroadcast(intent);
	}
}
