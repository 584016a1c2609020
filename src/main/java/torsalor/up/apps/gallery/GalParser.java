/*
 * Opens a gallery ZIP archive and exposes its image list and image bitmaps. parse first calls
 * destroy, then indexes every non-directory entry by name and reads the Base64 "index.gallery"
 * entry. In that entry, an optional first line starting with "?" becomes argu, each other line one
 * GalGalleryImage, and an MD5 of the index text becomes the key. getBitmap reads an entry by name
 * and runs decrypt on it before decoding. Errors go to browser.exception and parse returns this in
 * every case, so callers see a failure only as an empty or short item list.
 */
package torsalor.up.apps.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import torsalor.core.browser.Browser;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.progress.UpCarZipParser;

public class GalParser {
	
	public final Browser browser;
	/**
	 * Derived from the index text by parse; null until an index has been read.
	 */
	private String enKey = null;
	/**
	 * Appended to the key only when argu.passwordType is 1.
	 */
	public String staticPasswordInput = null;
	
	private ZipFile zf = null;
	private final HashMap<String, ZipEntry> map = new HashMap<String, ZipEntry>();
	private final ArrayList<GalGalleryImage> pics = new ArrayList<GalGalleryImage>();
	
	public GalleryArguments argu = new GalleryArguments();
	
	public class GalGalleryImage {
		public String name;
		public String description;
		public String thumbnail;
		public String url;
		public String link;
	}
	
	public GalParser(Browser browser) {
		this.browser = browser;
	}
	
	public byte[] decrypt(byte[] source) {
		
		final String key = (argu.passwordType == 1 && staticPasswordInput != null) ? enKey + staticPasswordInput : enKey;
		
		if (argu.ensize > 0 && argu.ensize <= source.length) {
			final int len = key.length();
			// Only the first argu.ensize bytes change, and only when that count fits within the
			// data; otherwise the bytes come back unchanged. Each byte has the next key byte
			// subtracted, cycling through the key, with 256 added below zero. Example: 10 with key
			// char 'a' (97) gives -87, then 169, stored as byte -87. The array is changed in place
			// and also returned.
			for(int i = 0; i < argu.ensize; i++) {
				int plus = key.substring(i % len).getBytes()[0];
				int na = source[i] - plus;
				if (na < 0) na += 256;
				source[i] = (byte)na;
			}
		}
		return source;
	}
	
	public Bitmap getBitmap(String filename) {
		
		// Needs a prior successful parse; the name must match an entry path exactly as it is
		// stored in the archive.
		byte[] data = UpCarZipParser.getZipEntryData(zf, map.get(filename));
		if (data == null) {
			browser.exception("ZipedGallery.getBitmap", "No data in the image file:" + filename);
			return null;
		}
		
		Bitmap bitmap;
		try {
			data = decrypt(data);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			browser.exception("ZipedGallery.getBitmap", filename + ":" + e);
			bitmap = null;
		}
		
		return bitmap;
		
	}
	
	public GalGalleryImage getItem(int index) {
		return pics.get(index);
	}
	
	public int countItem() {
		return pics.size();
	}
	
	public GalParser parse(String galPath) {
		
		destroy();
		
		final File zipFile = Utilities.prepareReadFile(galPath);
		if (zipFile == null) {
			browser.exception("ZipedGallery.parse", "Error on reading ZIP file.");
			return this;
		}
		
		try {
			// The ZipFile stays open for later getBitmap calls until destroy closes it.
			zf = new ZipFile(zipFile);
		} catch (Exception e) {
			browser.exception("ZipedGallery.parse", e);
			return this;
		}
		
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			try {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (!entry.isDirectory()) {
					String filename = entry.getName();
					if (filename != null) {
						// Directory entries are skipped; a failure on one entry is reported and
						// the loop moves on to the next.
						map.put(filename, entry);
					} else {
						browser.exception("ZipedGallery.parse", "Null entry name.");
					}
				}
			} catch (Exception e) {
				browser.exception("ZipedGallery.parse", e);
			}
		}
		
		byte[] data = UpCarZipParser.getZipEntryData(zf, map.get("index.gallery"));
		if (data == null) {
			browser.exception("ZipedGallery.parse", "No data in the index file.");
			return this;
		}
		
		try {
			data = Base64.decode((new String(data)));
			final String str = new String(data, "UTF-8");
			// The key is the MD5 of the decoded index text as a whole, before it is split into
			// lines.
			enKey = Utilities.md5(str, true);
			String[] s = str.replace("\r", "").split("\n");
			int contentStart = 0;
			// Only a first line starting with "?" is read as settings; otherwise every line, the
			// first included, is an item and argu keeps the defaults set by destroy.
			if(s[0].startsWith("?")){
				String c = s[0];
				if (!c.startsWith("?")) c = "?" + c;
				argu = new GalleryArguments(c);
				contentStart = 1;
			}
			for (int i = contentStart; i < s.length; i++) {
				final HashMap<String, String> map = Utilities.string2map(s[i], ";", "=", true);
				// Blank or unparsable lines are reported and skipped without stopping the parse.
				if (map != null && map.size() != 0) {
					GalGalleryImage image = new GalGalleryImage();
					image.name = Escape.unescape(map.get("name"));
					image.description = Escape.unescape(map.get("description"));
					image.thumbnail = Escape.unescape(map.get("thumbnail"));
					image.url = Escape.unescape(map.get("url"));
					image.link = Escape.unescape(map.get("link"));
					pics.add(image);
				} else {
					browser.exception("ZipedGallery.parse", "Null map.");
				}
			}
		} catch (Exception e) {
			browser.exception("ZipedGallery.parse", e);
		}
		
		return this;
		
	}
	
	/**
	 * Clears the items, arguments and entry map and closes the archive, ignoring close errors, so
	 * the parser can be reused for another archive.
	 */
	public void destroy() {
		pics.clear();
		argu = new GalleryArguments();
		map.clear();
		if (zf != null) {
			try {
				zf.close();
			} catch (Exception e) {}
			zf = null;
		}
	}
	
}
