/*
 * Downloads an http or https URL to a local file chosen by the page-save interface, keeps a status
 * record for the job in a config file and shows progress in a status-bar notification. start
 * checks the scheme and writes an "ongoing" record. It then runs download on a new thread or on
 * the caller's thread, rewrites the record as succeeded or failed, and runs the caller's finish
 * callback. download streams the response in 1 KB chunks and checks the volatile stop flag between
 * chunks. Each chunk goes through notifyProgress, which throttles updates through the shared
 * currentDownload field.
 */
package torsalor.up.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.receiver._Receiver;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;

public class Downloader {
	
	/**
	 * Status values for the config record: it starts as "ongoing" and is replaced by "succeed" or
	 * "failed" once download returns.
	 */
	public static final String STATUS_SAVE_ONGOING = "ongoing";
	public static final String STATUS_SAVE_SUCCEED = "succeed";
	public static final String STATUS_SAVE_FAILED = "failed";
	
	/**
	 * Keys of the semicolon-separated key=value pairs in the config record; the title and url
	 * values pass through Escape.escape first.
	 */
	public static final String KEY_SAVE_TITLE = "title";
	public static final String KEY_SAVE_STATUS = "status";
	public static final String KEY_SAVE_URL = "url";
	public static final String DATE_SAVE = "date";
	
	private final PageSaver.PageSaveInterface mPageSave;
	private final String mDownloadingIntentUrl;
	private final Context mContext;
	/**
	 * volatile because stop() may run on a different thread from the one running download when
	 * start is given newThread.
	 */
	private volatile boolean stop = false;
	/**
	 * URL of the most recent start call; log tags every message with it.
	 */
	private String mUrl = null;
	public Downloader(Context context,PageSaver.PageSaveInterface pageSave,String downloadingIntentUrl) {
		mContext = context;
		mPageSave = pageSave;
		mDownloadingIntentUrl = downloadingIntentUrl;
	}
	
	/**
	 * Byte count at the last notification actually posted; notifyProgress measures its 100 KB
	 * throttle from here, and start resets it to 0 for each job.
	 */
	private long currentDownload = 0;
	public void start(final String filename,final long filesize,final String url,final Runnable finishRunnable,boolean newThread) {
		mUrl = url;
		currentDownload = 0;
		if (mUrl != null && (mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://"))) {
			final String path = mPageSave.getNonHtmlPath(mUrl);
			final String cfg = mPageSave.getConfigPath(mUrl);
			// Produces a record such as "status=ongoing;title=<escaped name>;url=<escaped
			// url>;date=<now>".
			final String config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_ONGOING + ";" + KEY_SAVE_TITLE + "=" + Escape.escape(filename) + ";" + KEY_SAVE_URL + "=" + Escape.escape(mUrl) + ";" + DATE_SAVE + "=" + Utilities.getDateAndTime();
			// If the ongoing record cannot be written, nothing is downloaded and finishRunnable is
			// not run.
			if (!Utilities.putContent(cfg, config.getBytes())) {
				log("can not create config file:" + cfg);
			} else {
				final Runnable runnable = new Runnable() {
					public void run() {
						// download blocks until the file is complete, fails or is stopped, so the
						// record rewrite and the callback always come after it on the same thread.
						final boolean rtn = download(url, path, filename, filesize);
						String config = "";
						if (rtn) {config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_SUCCEED + ";" + KEY_SAVE_TITLE + "=" + Escape.escape(filename) + ";" + KEY_SAVE_URL + "=" + Escape.escape(url) + ";" + DATE_SAVE + "=" + Utilities.getDateAndTime();
						} else {config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_FAILED + ";" + KEY_SAVE_TITLE + "=" + Escape.escape(filename) + ";" + KEY_SAVE_URL + "=" + Escape.escape(url) + ";" + DATE_SAVE + "=" + Utilities.getDateAndTime();
						}
						// A failed rewrite is only logged; the finish callback still runs.
						if (!Utilities.putContent(cfg, config.getBytes())) {
							log("can not update config file.");
						}
						if (finishRunnable != null) {finishRunnable.run();}
					}
				};
				// With newThread false, start blocks its caller for the whole transfer.
				if (newThread) {
					new Thread(runnable).start();
				} else {
					runnable.run();
				}
			}
		} else {
			final String msg = "Only http address can be downloaded.";
			log(msg);
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only raises the flag, which download checks after each chunk it reads; start does not reset
	 * it, so it stays set for this instance.
	 */
	public void stop() {stop = true;}
	
	private boolean download(String url, String path,String filename,long filesize) {
		final int timeout = 30000;
		// Each download gets its own notification id, taken from the low 32 bits of the current
		// time.
		final int id = (int) System.currentTimeMillis();
		// downloaded equals total here, so the throttle lets this first notice through and records
		// 1 as currentDownload.
		notifyProgress(id, "Loading......", 1, 1, filename, null, false);
		try {
			URL sourceUrl = new URL(url);
			// A null target file leads to the "Target file error." branch below, without any
			// network access.
			File targetFile = Utilities.prepareWriteFile(path);
			if (targetFile != null) {
				HttpURLConnection urlConnection = (HttpURLConnection)sourceUrl.openConnection();
				// Sends the WebView's cookies for this URL, so the download shares the browser
				// session.
				final CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie(url);
				if (cookie != null) {urlConnection.setRequestProperty("Cookie", cookie);}
				urlConnection.setRequestProperty("User-Agent", TorsalorApplication.getUserAgent(mContext));
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				urlConnection.connect();
				// Copies Set-Cookie headers back into the CookieManager. The index starts at 1
				// because header key 0 is the status line with a null key, and a null key ends the
				// loop.
				if (cookieManager.acceptCookie()) {
					String cookieVal = null;
					String sessionCookie = "";
					String cookieKey = null;
					int i = 1;
		            while ((cookieKey = urlConnection.getHeaderFieldKey(i)) != null){
		                if (cookieKey.equalsIgnoreCase("set-cookie")){
		                	cookieVal = urlConnection.getHeaderField(i);
		                	// Keeps only the name=value part before the first ';' and drops
		                	// attributes such as path or expiry.
		                	int end = cookieVal.indexOf(";");
		                	if (end >= 0) {cookieVal = cookieVal.substring(0, end);}
		                	sessionCookie += (cookieVal + ";");
		                }
		                i ++;
		            }
		            if (sessionCookie != ""){
		            	cookieManager.setCookie(url, cookieVal);
		            }
				}
				FileOutputStream fileOutput = new FileOutputStream(targetFile);
				InputStream inputStream = null;
				try {
				inputStream = urlConnection.getInputStream();
				// getContentLength gives -1 when the length is unknown and is not replaced. A
				// reported 0 falls back to the caller's filesize.
				long totalSize = urlConnection.getContentLength();
				if (totalSize == 0) {totalSize = filesize;}
				int downloadedSize = 0;
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// The loop ends when read returns -1 at end of stream, and also on a 0-length
				// read.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					// The chunk just read is dropped, the notification is removed and false is
					// returned, so start records "failed".
					if (stop) {
						inputStream.close();
						fileOutput.close();
						urlConnection.disconnect();
						hideNotify(id);
						return false;
					} else {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						notifyProgress(id, null, downloadedSize, totalSize, filename, null, false);
					}
				}
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
				// Passing downloaded as the total forces this notice through the throttle at 100%
				// with the file path, so tapping it opens the saved file.
				notifyProgress(id, null, downloadedSize, downloadedSize, filename, path, true);
				return true;
				} finally {
					try {
						if (inputStream != null) {inputStream.close();}
					} finally {
						fileOutput.close();
						urlConnection.disconnect();
					}
				}
			} else {
				log("target file error.");
				notifyProgress(id, "Target file error.", 1, 1, filename, null, true);
				return false;
			}
		} catch (Exception e) {
			log(e.getLocalizedMessage());
			notifyProgress(id, "Download error.", 1, 1, filename, null, true);
			return false;
		}
	}

	private void hideNotify(int id) {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	
	@SuppressWarnings("deprecation")
	private void notifyProgress(int id,String message,long downloaded,long total,String filename,String path,boolean cancelable) {
		// Skips the update unless downloaded is 0, equals total, or has grown by 102400 bytes
		// since the last shown value. For example, with 204800 last shown, 250000 is skipped and
		// 307200 is shown.
		if (downloaded != 0 && downloaded != total && (downloaded - currentDownload < 1024 * 100)) {return;}
		currentDownload = downloaded;
		// With total 0 there is no percentage. 512000 of 1024000 gives 50. A total of -1 gives a
		// negative value, so the ticker is empty.
		final int progress = total == 0 ? -1 : Math.round(downloaded * 100f / total);
		String ticker = progress < 0 ? "" : progress + "%";
		if (message == null) {
			if (total <= 0) {
				// Integer division runs before Math.round, so 1536 bytes shows as "1k".
				message = ticker + "<" + Math.round(downloaded / 1024) + "k>";
			} else {
				message = ticker + "<" + Math.round(downloaded / 1024) + "k" + "/" + Math.round(total / 1024) + "k>";
			}
		} else {
			// A supplied message is used as both ticker and text, without a percentage.
			ticker = message;
		}
		final Notification notification = new Notification();
		notification.icon = R.drawable.godown;
		notification.tickerText = ticker;
		notification.when = System.currentTimeMillis();
		final Intent intent;
		// A finished download with a path gives an intent carrying the file path to _Receiver.
		// While the download runs, FLAG_NO_CLEAR stops the user from swiping the notice away
		// unless it is cancelable.
		if (progress == 100 && path != null) {
			intent = new Intent(mContext, _Receiver.class);
			intent.setData(Uri.parse(path));
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			if (mDownloadingIntentUrl != null) {
				intent = new Intent(mContext, _Receiver.class);
				intent.setData(Uri.parse(mDownloadingIntentUrl));
				if (cancelable) {notification.flags = Notification.FLAG_AUTO_CANCEL;} else {notification.flags = Notification.FLAG_NO_CLEAR;}
			} else {
				intent = new Intent();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
		}
		// FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras
		// instead of creating another.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, filename);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the same id replaces this download's previous notification instead of stacking a
		// new one.
		notificationManager.notify(id, notification);
	}

	private void log(String message) {mPageSave.log(mUrl, this.getClass().getName(), message);}

}
