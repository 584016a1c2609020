/*
 * Downloads URLs to files. Transfer opens the connection with the app's user agent and the WebView
 * cookies, streams the body into a ".part" file and renames it onto the target. download runs a
 * Transfer on a new thread and posts each status to the listener on the main thread; syncDownload
 * and PageSaver call fetch directly on the current thread. Each Transfer's stop runnable, handed
 * to listeners, sets cancelled and disconnects from any thread. Errors come back as message
 * strings, with "" meaning success.
 */
package torsalor.core.transportation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;

public class TorsalorDownload {

	// Listener status codes
	private static final int STARTED = -1;
	private static final int FAILED = -2;
	private static final int CANCELLED = -3;
	private static final int PROGRESS = 0;
	private static final int FINISHED = 1;

	/**
	 * 30 s each for connecting and for reading, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;
	private static final String MSG_CANCELLED = "Download cancelled.";

	public interface DownloadProgressListener {
		// status: -1 started, 0 progress, 1 finished, -2 failed, -3 cancelled; totalSize is -1 when unknown
		void run(String url, String path, int status, int totalSize, int downloadedSize, String message, Runnable stopTheDownload);
	}

	// Downloads in a new thread; the listener is called on the main thread.
	public static void download(final Browser browser, final DownloadFile file, final DownloadProgressListener listener) {
		// Posting through the main looper makes the listener run on the main thread, whichever
		// thread calls download.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Transfer transfer = new Transfer() {
			// last holds the time of the last progress report. It limits reports to one per 200
			// ms, except that done == total is always reported; when the length is unknown (total
			// -1) that case never occurs.
			private long last = 0;
			@Override
			void onProgress(int total, int done) {
				final long now = SystemClock.uptimeMillis();
				if (now - last >= 200 || done == total) {
					last = now;
					// stop here is the Transfer's own field, so the listener can cancel this
					// download.
					report(handler, listener, file, PROGRESS, total, done, "", stop);
				}
			}
		};
		final Context context = browser.getContext();
		new Thread() {
			@Override
			public void run() {
				report(handler, listener, file, STARTED, -1, 0, "", transfer.stop);
				final String error = transfer.fetch(context, file.url, toFile(file.path));
				if (error.length() == 0) {
					// On success, the written file's length is reported as both the total and the
					// done size.
					final int size = (int) toFile(file.path).length();
					report(handler, listener, file, FINISHED, size, size, "", transfer.stop);
				} else {
					// The error text goes with CANCELLED when stop was called, and with FAILED
					// otherwise.
					report(handler, listener, file, transfer.cancelled ? CANCELLED : FAILED, -1, 0, error, transfer.stop);
				}
			}
		}.start();
	}

	// Blocking download; returns "" on success or the error message.
	public static String syncDownload(Browser browser, DownloadFile file, boolean showProgress, boolean overwrite) {
		final File target = toFile(file.path);
		// Without overwrite, an existing target returns "" without any network access. A null
		// target falls through, and fetch reports "Invalid url or path."
		if (!overwrite && target != null && target.exists()) return "";
		if (showProgress) browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		// Blocks the calling thread until the transfer ends.
		final String rtn = new Transfer().fetch(browser.getContext(), file.url, target);
		if (showProgress) browser.progressDialog.hide();
		return rtn;
	}

	private static void report(Handler handler, final DownloadProgressListener listener, final DownloadFile file, final int status,
			final int total, final int done, final String message, final Runnable stop) {
		// A null listener is skipped; reports are posted in call order, so the listener receives
		// them in that order.
		if (listener == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.run(file.url, file.path, status, total, done, message, stop);
			}
		});
	}

	static File toFile(String path) {
		if (path == null) return null;
		if (path.toLowerCase().startsWith("file://")) path = path.substring(7);
		return new File(path);
	}

	static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) { }
	}

	// One HTTP transfer that can be stopped from another thread.
	static class Transfer {

		/**
		 * volatile because stop runs on a thread other than the one doing the copy.
		 */
		volatile boolean cancelled = false;
		private volatile URLConnection mConnection = null;

		final Runnable stop = new Runnable() {
			@Override
			public void run() {
				// cancelled is set before disconnecting, so the read failure that the disconnect
				// causes is reported as a cancel.
				cancelled = true;
				final URLConnection c = mConnection;
				if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
			}
		};

		void onProgress(int total, int done) {
		}

		// Opens url with the browser's user agent and cookies; fails on HTTP errors.
		URLConnection open(Context context, String url) throws IOException {
			final URLConnection c = new URL(url).openConnection();
			// Stored before the response is requested, so a stop during connecting can disconnect
			// it.
			mConnection = c;
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			if (context != null) c.setRequestProperty("User-Agent", TorsalorApplication.getUserAgent(context));
			// Cookies come from the WebView's CookieManager, so downloads carry the pages'
			// sessions.
			final String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			if (c instanceof HttpURLConnection) {
				final int code = ((HttpURLConnection) c).getResponseCode();
				// Codes of 300 and above throw. Redirects that HttpURLConnection follows by itself
				// never show up here. Connections that aren't HTTP skip this check.
				if (code >= 300) throw new IOException("HTTP " + code + ": " + url);
			}
			return c;
		}

		// Copies the body of an opened connection to target through a ".part" file; returns "" or the error.
		String save(URLConnection c, InputStream in, File target) throws IOException {
			final File dir = target.getParentFile();
			// Missing parent folders are created first.
			if (dir != null && !dir.exists() && !dir.mkdirs()) return "Can not create directory: " + dir;
			final File part = new File(target.getPath() + ".part");
			final OutputStream out = new FileOutputStream(part);
			boolean completed = false;
			try {
				// getContentLength gives -1 when the length is unknown, and that value is passed
				// on as total.
				final int total = c.getContentLength();
				final byte[] buffer = new byte[8192];
				int done = 0;
				int n;
				// cancelled is checked before each read, and the disconnect in stop also ends a
				// read that is already blocked.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					onProgress(total, done);
				}
				completed = true;
			} finally {
				close(out);
				// completed is false only when the copy threw, so a partial ".part" file is
				// removed before the exception propagates.
				if (!completed) part.delete();
			}
			if (cancelled) {
				part.delete();
				return MSG_CANCELLED;
			}
			// An old target is deleted before the rename. If the delete or the rename fails, the
			// ".part" file is dropped, and the old target may already be gone.
			if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
				part.delete();
				return "Can not write file: " + target;
			}
			return "";
		}

		// Downloads url into target; returns "" or the error message.
		String fetch(Context context, String url, File target) {
			if (url == null || target == null) return "Invalid url or path.";
			InputStream in = null;
			try {
				final URLConnection c = open(context, url);
				in = c.getInputStream();
				return save(c, in, target);
			} catch (Exception e) {
				// After stop, the exception caused by the disconnect becomes the cancel message.
				if (cancelled) return MSG_CANCELLED;
				return e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
			} finally {
				close(in);
				// stopConnection disconnects and clears mConnection, so a later stop only sets
				// cancelled.
				stopConnection();
			}
		}

		void stopConnection() {
			final URLConnection c = mConnection;
			if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
			mConnection = null;
		}

	}

}
