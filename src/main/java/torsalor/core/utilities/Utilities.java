package torsalor.core.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.transportation.PageSaver;

public class Utilities {

	/** Called with the local path or URL once a cached copy is ready. */
	public interface CacheRunnable {
		void run(String url);
	}

	public static class CompratorFileByLastModifiedDesc implements Comparator<File> {
		@Override
		public int compare(File a, File b) {
			final long x = a.lastModified();
			final long y = b.lastModified();
			return x > y ? -1 : (x < y ? 1 : 0);
		}
	}

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** A "file://" URL or a plain path as a File. */
	public static File toFile(String pathOrUrl) {
		if (pathOrUrl == null) return null;
		if (pathOrUrl.startsWith("file://")) {
			final String path = Uri.parse(pathOrUrl).getPath();
			return path == null ? null : new File(path);
		}
		return new File(pathOrUrl);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void pipe(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
	}

	private static void log(LogListeners.LogListener listener, Context context, int level, String message) {
		if (listener != null) listener.run(context, null, level, message);
	}

	/** HTTP GET of url decoded with charset; null on any failure (reported to logListener: 0 error, 1 exception). */
	public static String getContent(Context context, String url, LogListeners.LogListener logListener, String charset) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// a phone's HTTP stack sends a space in the address (a name such as "Up team") as %20
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			final String userAgent = context == null ? null : TorsalorApplication.getUserAgent(context);
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
			final int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				log(logListener, context, 0, url + ": HTTP " + code);
				return null;
			}
			in = conn.getInputStream();
			return new String(readAll(in), charset == null ? "UTF-8" : charset);
		} catch (Exception e) {
			log(logListener, context, 1, url + ": " + e);
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
			if (conn != null) conn.disconnect();
		}
	}

	/** Bytes of a local file (path or "file://" URL); null when it can't be read. */
	public static byte[] getContent(String pathOrUrl) {
		final File file = prepareReadFile(pathOrUrl);
		if (file == null) return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (IOException e) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	/** Writes bytes to a path or "file://" URL, creating folders as needed. */
	public static boolean putContent(String pathOrUrl, byte[] bytes) {
		final File file = prepareWriteFile(pathOrUrl);
		if (file == null || bytes == null) return false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}

	/** The file if it exists and is readable, else null. */
	public static File prepareReadFile(String pathOrUrl) {
		final File file = toFile(pathOrUrl);
		return (file != null && file.isFile() && file.canRead()) ? file : null;
	}

	/** The file with its parent folders created; null if it can't be written. */
	public static File prepareWriteFile(String pathOrUrl) {
		final File file = toFile(pathOrUrl);
		if (file == null || file.isDirectory()) return null;
		final File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) return null;
		if (file.exists() && !file.canWrite()) return null;
		return file;
	}

	public static boolean copy(String source, String destination) {
		final File from = prepareReadFile(source);
		final File to = prepareWriteFile(destination);
		if (from == null || to == null) return false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			pipe(in, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}

	public static void copyAssetToExternalStorage(Context context, String assetName, String destination) {
		final File to = prepareWriteFile(destination);
		if (to == null) return;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(to);
			pipe(in, out);
		} catch (IOException e) {
			to.delete();
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}

	/** Splits "k=v;k=v" (separators are regular expressions) into a map; trim trims keys and values. */
	public static HashMap<String, String> string2map(String string, String itemSeparator, String pairSeparator, boolean trim) {
		if (string == null) return null;
		final HashMap<String, String> map = new HashMap<String, String>();
		final String[] items = string.split(itemSeparator);
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() == 0) continue;
			final String[] pair = items[i].split(pairSeparator, 2);
			String key = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			if (trim) {
				key = key.trim();
				value = value.trim();
			}
			if (key.length() > 0) map.put(key, value);
		}
		return map;
	}

	private static String hex(byte[] digest, boolean lowerCase) {
		final StringBuilder sb = new StringBuilder(digest.length * 2);
		for (int i = 0; i < digest.length; i++) sb.append(String.format(Locale.US, lowerCase ? "%02x" : "%02X", digest[i] & 0xFF));
		return sb.toString();
	}

	/** MD5 of the UTF-8 bytes as hex. */
	public static String md5(String string, boolean lowerCase) {
		if (string == null) return null;
		try {
			return hex(MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8")), lowerCase);
		} catch (Exception e) {
			return null;
		}
	}

	/** Lower-case hex MD5 of a file's content; null if it can't be read. */
	public static String md5file(String pathOrUrl) {
		final File file = prepareReadFile(pathOrUrl);
		if (file == null) return null;
		InputStream in = null;
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
			return hex(digest.digest(), true);
		} catch (Exception e) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	public static int getInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float getFloat(String s, float defaultValue) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** "x,y" (commas or spaces) as int[length]; missing or bad items take defaultValue; null for null. */
	public static int[] getIntArray(String s, int length, int defaultValue) {
		if (s == null) return null;
		final String[] parts = s.trim().split("[,\\s]+");
		final int[] rtn = new int[length];
		for (int i = 0; i < length; i++) rtn[i] = i < parts.length ? getInt(parts[i], defaultValue) : defaultValue;
		return rtn;
	}

	/** Value of attribute name in an HTML tag string (quotes kept off); null if absent. */
	public static String getAttribute(String tag, String name) {
		if (tag == null || name == null) return null;
		final Matcher m = Pattern.compile("[\\s<]" + Pattern.quote(name) + "\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find()) return null;
		final String v = m.group(1);
		return (v.startsWith("\"") || v.startsWith("'")) ? v.substring(1, v.length() - 1) : v;
	}

	/** Lower-case extension of a path or URL (query and fragment ignored); "" if none. */
	public static String getExtension(String pathOrUrl) {
		final String s = PageSaver.getCleanedUrl(pathOrUrl);
		final int slash = s.lastIndexOf('/');
		final int dot = s.lastIndexOf('.');
		return (dot > slash && dot < s.length() - 1) ? s.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	/** MIME type from the extension; null if unknown. */
	public static String getMime(String pathOrUrl) {
		final String ext = getExtension(pathOrUrl);
		return ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/** Opens a local file with another app chosen by its MIME type. */
	public static void open(Context context, String pathOrUrl) {
		final File file = toFile(pathOrUrl);
		if (file == null) return;
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), getMime(file.getName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/** Asks the media scanner to rescan the external storage. */
	public static void scanMediaStore(final Context context) {
		new Thread() {
			public void run() {
				final ArrayList<String> paths = new ArrayList<String>();
				collectFiles(Environment.getExternalStorageDirectory(), paths);
				if (!paths.isEmpty()) MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
			}
		}.start();
	}

	private static void collectFiles(File dir, ArrayList<String> paths) {
		final File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) collectFiles(f, paths);
			else paths.add(f.getAbsolutePath());
		}
	}

	/** Intent that starts this app's launcher activity on url (used for home-screen shortcuts). */
	public static Intent getStartMeIntent(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final ComponentName component = launch == null ? null : launch.getComponent();
		if (component != null) intent.setComponent(component);
		else intent.setPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static String getDateAndTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
