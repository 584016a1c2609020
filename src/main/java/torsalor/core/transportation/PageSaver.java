/*
 * Saves a page for offline reading. start runs save on the calling thread or on a new one and
 * records the status in a config file. save downloads the url: an HTML response has its src/href
 * attributes and style-block url() references rewritten so stored images, scripts, style sheets
 * and icons point to local copies named by the MD5 of their url, and other links become absolute.
 * Any other response is saved as it is. The PageSaveInterface supplies every path and receives the
 * log messages.
 */
package torsalor.core.transportation;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;

// Saves a web page with its images, scripts and style sheets for offline reading.
public class PageSaver {

	/**
	 * If getConfigPath returns null, no config is written. If getHtmlPath or getNonHtmlPath
	 * returns null, the save fails. If getFilesDir returns null, nothing is stored and the links
	 * are only made absolute.
	 */
	public interface PageSaveInterface {
		String getConfigPath(String url);
		String getHtmlPath(String url);
		String getNonHtmlPath(String url);
		String getFilesDir(String url);
		void remove(String url);
		void log(String url, String func, String message);
	}

	// HTML is handled as ISO-8859-1 so that every byte is kept as it is whatever the page encoding.
	private static final String BYTES = "ISO-8859-1";
	/**
	 * TAG matches opening tags of these elements, and ATTR matches their src or href value in
	 * double quotes, single quotes or no quotes. STYLE captures a style block as opening tag, body
	 * and closing tag. In CSS_URL the \1 backreference makes the closing quote match the opening
	 * one.
	 */
	private static final Pattern TAG = Pattern.compile("<(img|script|link|embed|source|input|iframe|a)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("\\b(src|href)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern STYLE = Pattern.compile("(<style\\b[^>]*>)(.*?)(</style>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)", Pattern.CASE_INSENSITIVE);

	private final Context mContext;
	private final PageSaveInterface mInterface;

	public PageSaver(Context context, PageSaveInterface pageSaveInterface) {
		mContext = context;
		mInterface = pageSaveInterface;
	}

	// The url without its query and fragment.
	public static String getCleanedUrl(String url) {
		// A null url gives "".
		if (url == null) return "";
		int i = url.indexOf('#');
		if (i >= 0) url = url.substring(0, i);
		i = url.indexOf('?');
		if (i >= 0) url = url.substring(0, i);
		return url;
	}

	// Downloads url into dir (named by its md5) and returns the local path, or "" on failure.
	public static String download(Browser browser, String dir, boolean useCache, String url, boolean showProgress) {
		if (dir == null || url == null) return "";
		// The same url maps to the same file name, which is what lets useCache reuse an earlier
		// download.
		final String path = dir + "/" + Utilities.md5(url, true) + getExtension(url);
		final File file = TorsalorDownload.toFile(path);
		// A cached file is reused only when it isn't empty.
		if (useCache && file.exists() && file.length() > 0) return path;
		if (showProgress) browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		final String error = new TorsalorDownload.Transfer().fetch(browser.getContext(), url, file);
		if (showProgress) browser.progressDialog.hide();
		// Transfer.fetch returns "" on success.
		return error.length() == 0 ? path : "";
	}

	// Blocking download of url to path.
	public boolean downloadDownloadable(String url, String path) {
		final String error = new TorsalorDownload.Transfer().fetch(mContext, url, TorsalorDownload.toFile(path));
		if (error.length() > 0) mInterface.log(url, "downloadDownloadable", error);
		return error.length() == 0;
	}

	// Saves the page; its state goes to the config file, onDone runs at the end either way.
	public void start(final String title, final String url, final Runnable onDone, boolean newThread) {
		final Runnable job = new Runnable() {
			@Override
			public void run() {
				String t = title;
				if (t == null || t.trim().length() == 0) {
					t = getCleanedUrl(url);
					t = t.substring(t.lastIndexOf('/') + 1);
				}
				// remove runs before the "ongoing" config is written, so whatever it deletes for
				// this url is gone before the new files appear.
				mInterface.remove(url);
				// The config moves from "ongoing" to "succeed" or "failed"; a process that dies
				// mid-save leaves "ongoing".
				writeConfig(url, t, "ongoing");
				writeConfig(url, t, save(url) ? "succeed" : "failed");
				if (onDone != null) onDone.run();
			}
		};
		// With newThread false, start returns only after onDone has run.
		if (newThread) new Thread(job).start(); else job.run();
	}

	private void writeConfig(String url, String title, String status) {
		final String path = mInterface.getConfigPath(url);
		if (path == null) return;
		// The fields are "key=value" pairs separated by ";", with the title and url passed through
		// Escape.escape.
		final String config = "status=" + status + ";title=" + Escape.escape(title) + ";url=" + Escape.escape(url) + ";date=" + Utilities.getDateAndTime();
		if (!Utilities.putContent(TorsalorDownload.toFile(path).getPath(), config.getBytes())) {
			mInterface.log(url, "writeConfig", "Can not write file: " + path);
		}
	}

	private boolean save(String url) {
		final TorsalorDownload.Transfer transfer = new TorsalorDownload.Transfer();
		InputStream in = null;
		try {
			final URLConnection c = transfer.open(mContext, url);
			in = c.getInputStream();
			final String type = c.getContentType();
			// A null content type takes the non-HTML branch; "text/html" and
			// "application/xhtml+xml" both contain "html".
			if (type != null && type.toLowerCase().contains("html")) {
				final String htmlPath = mInterface.getHtmlPath(url);
				if (htmlPath == null) throw new IOException("No html path.");
				final String dir = mInterface.getFilesDir(url);
				// ISO-8859-1 is used both ways, so the bytes come out unchanged. c.getURL() is the
				// URL after any redirect, so relative links resolve against the address the page
				// actually came from.
				final String html = rewriteHtml(new String(Utilities.readAll(in), BYTES), c.getURL(), dir == null ? null : TorsalorDownload.toFile(dir));
				if (!Utilities.putContent(TorsalorDownload.toFile(htmlPath).getPath(), html.getBytes(BYTES))) throw new IOException("Can not write file: " + htmlPath);
			} else {
				final String path = mInterface.getNonHtmlPath(url);
				if (path == null) throw new IOException("No file path.");
				// The stream opened above is reused, so the file is written through a ".part" file
				// and renamed into place.
				final String error = transfer.save(c, in, TorsalorDownload.toFile(path));
				if (error.length() > 0) throw new IOException(error);
			}
			return true;
		} catch (Exception e) {
			mInterface.log(url, "save", e.toString());
			return false;
		} finally {
			TorsalorDownload.close(in);
			transfer.stopConnection();
		}
	}

	// Stores the page's resources in dir and points the page to them; links become absolute.
	private String rewriteHtml(String html, URL base, File dir) {
		final StringBuffer sb = new StringBuffer();
		final Matcher tags = TAG.matcher(html);
		while (tags.find()) {
			final String name = tags.group(1).toLowerCase();
			final String tag = tags.group();
			// Anchors and iframes are never stored, only made absolute; with no dir, nothing is
			// stored.
			boolean store = dir != null && !name.equals("a") && !name.equals("iframe");
			// A link tag is stored only if "stylesheet" or "icon" appears anywhere in its text,
			// e.g. rel="stylesheet"; others, such as rel="canonical", are only made absolute.
			if (name.equals("link")) store = store && (tag.toLowerCase().contains("stylesheet") || tag.toLowerCase().contains("icon"));
			// quoteReplacement is needed because URLs can contain "$" or "\", which
			// appendReplacement would otherwise treat as group references.
			tags.appendReplacement(sb, Matcher.quoteReplacement(rewriteTag(tag, base, store ? dir : null)));
		}
		tags.appendTail(sb);
		if (dir == null) return sb.toString();
		final StringBuffer out = new StringBuffer();
		final Matcher styles = STYLE.matcher(sb);
		while (styles.find()) {
			styles.appendReplacement(out, Matcher.quoteReplacement(styles.group(1) + rewriteCss(styles.group(2), base, dir) + styles.group(3)));
		}
		styles.appendTail(out);
		return out.toString();
	}

	private String rewriteTag(String tag, URL base, File dir) {
		final StringBuffer sb = new StringBuffer();
		final Matcher m = ATTR.matcher(tag);
		while (m.find()) {
			String value = m.group(2);
			// Quotes are stripped, and "&amp;" is decoded because the value is still HTML-encoded.
			if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1, value.length() - 1);
			String target = resolve(base, value.replace("&amp;", "&").trim());
			if (target != null && dir != null) {
				final String local = store(target, dir);
				if (local != null) target = local;
			}
			final String replacement = target == null ? m.group() : m.group(1) + "=\"" + target.replace("\"", "&quot;") + "\"";
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String rewriteCss(String css, URL base, File dir) {
		final StringBuffer sb = new StringBuffer();
		final Matcher m = CSS_URL.matcher(css);
		while (m.find()) {
			// Relative urls resolve against base: the page URL for style blocks, or the style
			// sheet's own URL when called from store.
			final String target = resolve(base, m.group(2).trim());
			final String local = target == null ? null : store(target, dir);
			// A reference that can't be stored keeps its original url() text unchanged.
			m.appendReplacement(sb, Matcher.quoteReplacement(local == null ? m.group() : "url(\"" + local + "\")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Absolute http(s) url of a reference, or null for anchors, scripts, data and mail links.
	private static String resolve(URL base, String value) {
		// Empty values and "#..." anchors give null. Other values are resolved against base, and
		// only http and https results are kept.
		if (value.length() == 0 || value.startsWith("#")) return null;
		try {
			final URL url = new URL(base, value);
			final String protocol = url.getProtocol();
			return protocol.equals("http") || protocol.equals("https") ? url.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	// Downloads a resource once into dir and returns its local url, or null on failure.
	private String store(String url, File dir) {
		final String ext = getExtension(url);
		final File file = new File(dir, Utilities.md5(url, true) + ext);
		// An existing file is reused, so a resource shared by several tags or sheets is downloaded
		// once per dir. Because fetch renames from ".part" only after a full copy, an existing
		// file means a finished download.
		if (!file.exists()) {
			final String error = new TorsalorDownload.Transfer().fetch(mContext, url, file);
			if (error.length() > 0) {
				mInterface.log(url, "store", error);
				return null;
			}
			// A downloaded style sheet is rewritten once, right after download, so its own url()
			// references are stored too. Recursion ends because a sheet's file exists before it is
			// rewritten: if a.css refers to b.css and b.css refers back, the second visit to a.css
			// returns at once.
			if (ext.equalsIgnoreCase(".css")) {
				try {
					final byte[] css = Utilities.getContent(file.getPath());
					// A failed rewrite is only logged; the local path is still returned.
					if (css == null || !Utilities.putContent(file.getPath(), rewriteCss(new String(css, BYTES), new URL(url), dir).getBytes(BYTES))) {
						mInterface.log(url, "store", "Can not rewrite file: " + file);
					}
				} catch (IOException e) {
					mInterface.log(url, "store", e.toString());
				}
			}
		}
		return "file://" + file.getAbsolutePath();
	}

	// Extension of the url's last path segment, e.g. ".png", or "".
	private static String getExtension(String url) {
		String name = getCleanedUrl(url);
		name = name.substring(name.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		if (dot < 0) return "";
		final String ext = name.substring(dot);
		// Only 1 to 5 letters or digits count: "/a/b.tar.gz" gives ".gz", "/x.php?y" gives ".php",
		// "/f.reallylong" gives "", and "/v1.2/" gives "" because the last segment is empty.
		return ext.matches("\\.[A-Za-z0-9]{1,5}") ? ext : "";
	}

}
