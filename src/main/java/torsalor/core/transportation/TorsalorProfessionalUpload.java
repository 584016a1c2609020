package torsalor.core.transportation;

import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

// Uploads a local file by an HTTP multipart/form-data POST.
public class TorsalorProfessionalUpload implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorProfessionalUpload(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "ProfessionalUpload";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return getNewInterface(childBrowser);
	}

	// A copy of the same (sub)class for another browser.
	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		try {
			return getClass().getConstructor(Browser.class).newInstance(childBrowser);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean isValidPath(String path) {
		return true;
	}

	// Posts the file as form field `name`; returns the response body, or null on error.
	public String upload(String url, String name, String path) {
		HttpURLConnection c = null;
		try {
			final File file = TorsalorDownload.toFile(path);
			if (file == null || !file.isFile() || !isValidPath(file.getCanonicalPath())) {
				mBrowser.exception(getInterfaceName(), "Invalid path.");
				return null;
			}
			final String boundary = "----TorsalorUpload" + Long.toHexString(System.currentTimeMillis());
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) type = "application/octet-stream";
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setChunkedStreamingMode(8192);
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			c.setRequestProperty("User-Agent", TorsalorApplication.getUserAgent(mBrowser.getContext()));
			final String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			final OutputStream out = c.getOutputStream();
			try {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name.replace("\"", "%22")
						+ "\"; filename=\"" + file.getName().replace("\"", "%22") + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
				final InputStream in = new FileInputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				} finally {
					TorsalorDownload.close(in);
				}
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			} finally {
				TorsalorDownload.close(out);
			}
			final int code = c.getResponseCode();
			final InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			final String body = in == null ? "" : new String(PageSaver.readAll(in), "UTF-8");
			TorsalorDownload.close(in);
			if (code >= 400) {
				mBrowser.exception(getInterfaceName(), "HTTP " + code + ": " + body);
				return null;
			}
			return body;
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

}
