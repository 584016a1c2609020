/*
 * Opens a packaged ebook archive and serves its decoded contents to the viewer. parse() closes any
 * earlier archive, indexes the non-directory entries by name, Base64-decodes "index.ebook" into
 * the book's arguments and derives the key from that text. decodeData() must follow parse(): it
 * decodes "data.ebook" into argu.eboData and resolves the two page drawables.
 * getBitmap()/getDrawable() read image entries from the same open archive, and destroy() releases
 * it and clears all parsed state.
 */
package torsalor.up.apps.ebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Utilities;
import torsalor.up.progress.UpCarZipParser;

public class EboParser {
	
	/**
	 * MD5 hex of the decoded index text, set by parse(); decrypt() and decryptData() depend on it.
	 */
	private String enKey = null;
	/**
	 * Raw text the reader typed; when set and passwordType is 1, both decrypt methods mix it into
	 * the key.
	 */
	public String staticPasswordInput = null;
	private ZipFile zf = null;
	/**
	 * Entry name to entry, filled by parse(); a name seen twice keeps the later entry.
	 */
	private final HashMap<String, ZipEntry> map = new HashMap<String, ZipEntry>();
	public EBookArguments argu = new EBookArguments();
	
	public EboParser(Browser browser) {
		this.browser = browser;
	}	
	public final Browser browser;
	
	/**
	 * Only the first argu.ensize bytes are transformed, in place. If ensize is zero, negative or
	 * larger than the buffer, the bytes come back untouched.
	 */
	public byte[] decrypt(byte[] buffer) {
		String key = enKey;
		if (argu.passwordType==1&&staticPasswordInput!=null) key = Utilities.md5(key+staticPasswordInput, true);
		if (argu.ensize<=0||argu.ensize>buffer.length) return buffer;
		int len = key.length();		
		for (int i=0; i<argu.ensize; i++) {			
			// The first byte of the key character at position i % len is subtracted. For example,
			// 10 minus '3' (51) gives -41, which wraps to 215.
			int b1 = key.substring(i%len).getBytes()[0];
			int b2 = buffer[i]-b1;
			if (b2<0) b2 = b2+256;
			buffer[i] = (byte) b2;               
		}
		return buffer;
    }
	
	/**
	 * Same byte-by-byte subtraction as decrypt(), but over the whole buffer with no ensize limit.
	 */
	public byte[] decryptData(byte[] buffer) {
		String key = enKey;
		if (argu.passwordType==1&&staticPasswordInput!=null) key = Utilities.md5(key+staticPasswordInput, true);		
		int len = key.length();		
		for (int i=0; i<buffer.length; i++) {			
			int b1 = key.substring(i%len).getBytes()[0];
			int b2 = buffer[i]-b1;
			if (b2<0) b2 = b2+256;
			buffer[i] = (byte) b2;
		}
		return buffer;
    }	
	
	public Bitmap getBitmap(String path) {
		return getBitmap(path, true);
	}
	
	/**
	 * Looks the path up as an exact entry name. Missing data or a decode failure returns null and
	 * reports only when report is true.
	 */
	public Bitmap getBitmap(String path, boolean report) {
		byte[] data = UpCarZipParser.getZipEntryData(zf, map.get(path));
		if (data == null) {
			if (report) browser.exception("ZipedEbook.getBitmap", "No data in the image file:" + path);
			return null;
		}
		try {
			// Image entries have only their leading ensize bytes transformed.
			data = decrypt(data);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		} catch (Exception e) {
			if (report) browser.exception("ZipedEbook.getBitmap", path+":"+e);
			return null;
		}
	}
	
	public Drawable getDrawable(String path) {
		return getDrawable(path, true);
	}
	
	public Drawable getDrawable(String path, boolean report) {
		String p = path.trim();
		if (p.contains(" ")) p = p.substring(0, p.indexOf(" "));
		while (p.startsWith("\"")) p = p.substring(1);
		while (p.endsWith("\"")) p = p.substring(0, p.length() - 1);
		
		String lower = p.toLowerCase().trim();
		if (lower.startsWith("file:///android_asset/")) {
			return TorsalorDrawable.getDrawable(browser, p, new ColorDrawable(0));
		} else if (lower.startsWith("file://") || lower.startsWith("http://") || lower.startsWith("https://")) {
			// Web and file URLs are mapped to an archive entry by the last path segment of the
			// cleaned URL, e.g. a.png above. A missing image yields a transparent drawable.
			String name = PageSaver.getCleanedUrl(p);
			if (name.contains("/")) name = name.substring(name.lastIndexOf("/") + 1);
			Bitmap bitmap = getBitmap(name, report);
			return bitmap == null ? new ColorDrawable(0) : new BitmapDrawable(bitmap);
		} else {
			return TorsalorDrawable.getDrawable(browser, p, new ColorDrawable(0));
		}
	}
	
	public EboParser parse(String path) {
		// Resets argu, the map and the open archive first, so a parser object can be reused.
		destroy();
		File file = Utilities.prepareReadFile(path);
		if (file == null) {
			browser.exception("ZipedEbook.parse", "Error on reading ZIP file.");
		} else {
			try {
				zf = new ZipFile(file);
			} catch (Exception e) {
				browser.exception("ZipedEbook.parse", e);
				// An unopenable archive still returns this with default arguments; callers read
				// argu to decide what to do.
				return this;
			}
			Enumeration<?> enu = zf.entries();
			while (enu.hasMoreElements()) {
				try {
					ZipEntry entry = (ZipEntry) enu.nextElement();
					if (entry.isDirectory()) continue;
					String name = entry.getName();
					if (name != null) {
						map.put(name, entry);
					} else {
						browser.exception("ZipedEbook.parse", "Null entry name.");
					}
				} catch (Exception e) {
					browser.exception("ZipedEbook.parse", e);
				}
			}
			byte[] data = UpCarZipParser.getZipEntryData(zf, map.get("index.ebook")); 
			if (data == null) {
				browser.exception("ZipedEbook.parse", "No data in the index file.");
			} else {
				try {
					data = Base64.decode(new String(data));
					String str = new String(data, "UTF-8");
					// The key is derived from the same decoded text the arguments are parsed from.
					enKey = Utilities.md5((str), true);
					argu = new EBookArguments(str);					
				} catch (Exception e) {
					browser.exception("ZipedEbook.parse", e);
				}
			}
		}
		return this;
	}
	
	public Drawable background;
	public Drawable pageBack;
	
	public void decodeData() {
		byte[] data2 = UpCarZipParser.getZipEntryData(zf, map.get("data.ebook"));
		if (data2 == null) {
			browser.exception("ZipedEbook.parse", "No data in the data file.");
		} else {
			try {
				byte[] data3 = decryptData(data2);
				argu.eboData = new String(data3, argu.encoding);
			} catch (Exception e) {
				browser.exception("ZipedEbook.parse", e);
			}
			// These run even when decoding the text failed. Lookups here do not report missing
			// images.
			background = getDrawable(argu.background, false);
			pageBack = getDrawable(argu.pageback, false);
		}
	}
	
	public void destroy() {
		// argu is replaced rather than cleared, so any later read sees defaults.
		argu = new EBookArguments();
		map.clear();
		if (zf != null) {
			try {
				zf.close();
			} catch (Exception e) {}			
			zf = null;
		}
	}
	
}
