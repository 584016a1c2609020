/*
 * Opens a ZIP gallery archive, indexes its non-directory entries by name, then reads the Base64
 * "index.gallery" entry to build the item list and an optional argument line. An MD5 of the
 * decoded index text becomes the key that decrypt subtracts from the leading bytes of an image
 * entry before getBitmap decodes it. parse must run before getBitmap, getItem or getEntries. Each
 * parse first calls destroy, which resets arguments, entries and items and closes the previous
 * archive. Most failures are reported through browser.exception rather than thrown, leaving null
 * results or a partly filled item list.
 */
package torsalor.up.apps.remotegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import torsalor.core.browser.Browser;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;

public class GalParser {
	
	/**
	 * Read buffer for getEntryData, 1024 * 1024 bytes per read call.
	 */
	public static final int BUFF_SIZE = 1048576;
	
	private final String mEncoding = "UTF-8";
	
	public class GalGalleryImage{
		public String name;
		
		public String description;
		public String thumbnail;
		public String url;
		public String link;
	}
	
	public final Browser browser;
	/**
	 * Stays null until parse reads the index, then holds the MD5 of the decoded index text.
	 */
	private String enKey = null;
	/**
	 * Appended to the key only while argu.passwordType is 1.
	 */
	public String staticPasswordInput = null;
	
	/**
	 * Works in place and returns the same array. Only the first argu.ensize bytes change, and only
	 * when ensize is positive and not larger than the data. Byte i loses the key byte at position
	 * i mod key length, wrapped into 0..255; e.g. data byte 16 with key byte 97 gives 16 - 97 =
	 * -81, plus 256 = 175.
	 */
	public byte[] decrypt(byte[] data) {
		String finalKey = enKey;
		if(argu.passwordType == 1 && staticPasswordInput != null) finalKey += staticPasswordInput;
		if (argu.ensize > 0 && argu.ensize <= data.length) {
			int keyLength = finalKey.length();
			for (int index = 0; index < argu.ensize; index++) {
				// Takes the first encoded byte of the key character at this position.
				int keyChar = finalKey.substring(index % keyLength).getBytes()[0];
				int byteData = data[index] - keyChar;
				if (byteData < 0) {
					byteData += 256;
				}
				data[index] = (byte) byteData;
			}
		}
		return data;
	}

	/**
	 * The key is the decoded entry name; returns null when the entry is missing or unreadable or
	 * the bytes do not decode as an image.
	 */
	public Bitmap getBitmap(String key) {
		Bitmap rtn = null;
		byte[] imagedata = getEntryData(key);
		if (imagedata == null){ 
			browser.exception("ZipedGallery.getBitmap", "No data in the image file:"+key);
		} else {
			try {
				// getEntryData returns a fresh array, so decrypting it in place touches no stored
				// state.
				imagedata = decrypt(imagedata);
				rtn = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
			} catch (Exception e) {
				browser.exception("ZipedGallery.getBitmap", key+":"+e);
			}
		}
		return rtn;
	}
	
	public GalGalleryImage getItem(int index){
		return pics.get(index);
	}

	public int countItem() {
		return pics.size();
	}
	
	public GalParser(Browser browser) {
		this.browser = browser;
	}
	
	/**
	 * Returns this in every case, so callers check countItem or the reported exceptions to detect
	 * failure.
	 */
	public GalParser parse(String filePath) {
		destroy();
		File file = Utilities.prepareReadFile(filePath);
		if (file != null){
			try {
				zf = new ZipFile(file);
			} catch (Exception e) {
				browser.exception("ZipedGallery.parse", e);
				return this;
			}
		}else{
			browser.exception("ZipedGallery.parse", "Error on reading ZIP file.");
			return this;
		}
		
		// A later entry whose decoded name matches an earlier one replaces it in the map.
		Enumeration<?> iterator = zf.entries();
		while (iterator.hasMoreElements()) {
			try {
				ZipEntry ze = (ZipEntry)iterator.nextElement();
				if (ze.isDirectory()) continue;
				String zeName = zip2string(ze.getName());
				if (zeName != null) {
					map.put(zeName, ze);
				} else {
					browser.exception("ZipedGallery.parse", "Null entry name.");
				}
			} catch (Exception e) {
				browser.exception("ZipedGallery.parse", e);
			}
		}
		
		// The name must match exactly after zip2string decoding.
		byte[] indexfile = getEntryData("index.gallery");
		if (indexfile == null) {
			browser.exception("ZipedGallery.parse", "No data in the index file.");
			return this;
		} else {
			try {
				// The entry holds Base64 text whose decoded bytes are read as UTF-8.
				String config = new String(Base64.decode(new String(indexfile)), "UTF-8");
				// The key covers the whole decoded text, so any change to the index changes how
				// every image decrypts.
				enKey = Utilities.md5(config, true);
				String[] arrayConfig = config.replace("\r", "").split("\n");
				
				int startIndex = 0;
				// A first line starting with "?" carries gallery arguments and is skipped as an
				// item; otherwise argu keeps the defaults set by destroy.
				if(arrayConfig[0].startsWith("?")){
					String newUrl = arrayConfig[0];
					if (!newUrl.startsWith("?")) newUrl = "?"+newUrl;
					argu = new RemoteGalleryArguments(newUrl);
					startIndex = 1;
				}
				
				for (int index = startIndex; index < arrayConfig.length; index++) {
					// Each line is split into key=value pairs separated by ";"; items keep line
					// order, and lines giving no pairs are reported and skipped.
					HashMap<String, String> entryMap = Utilities.string2map(arrayConfig[index], ";", "=", true);
					if (entryMap != null && entryMap.size() != 0) {
						GalGalleryImage gi = new GalGalleryImage();
						gi.name = Escape.unescape(entryMap.get("name"));
						gi.description = Escape.unescape(entryMap.get("description"));
						gi.thumbnail = Escape.unescape(entryMap.get("thumbnail"));
						gi.url = Escape.unescape(entryMap.get("url"));
						gi.link = Escape.unescape(entryMap.get("link"));
						pics.add(gi);
					} else {
						browser.exception("ZipedGallery.parse", "Null map.");
					}
				}
			} catch (Exception e) {
				// Items added before the failure stay in the list.
				browser.exception("ZipedGallery.parse", e);
				return this;
			}
		}
		return this;
	}

	/**
	 * Reads the whole entry into memory; returns null when no archive is open, the name is
	 * unknown, or reading fails.
	 */
	private byte[] getEntryData(String zipEntryName) {
		byte[] rtn = null;
		if (zf == null) {
			browser.exception("ZipedGallery", "ZipFile is null.");
		} else {
			ZipEntry ze = (ZipEntry) map.get(zipEntryName);
			if (ze == null) {
				browser.exception("ZipedGallery", "ZipEntry is null:"+zipEntryName);
			} else{
				InputStream is = null;
				try{
					is = zf.getInputStream(ze);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] b = new byte[BUFF_SIZE];
					int realLength = 0;
					while (true) {
						realLength = is.read(b);
						// read returns -1 at end of stream, which ends the copy.
						if(realLength <= 0) break;
						baos.write(b, 0, realLength);
					}
					rtn = baos.toByteArray();
					baos.close();
				}catch(Exception e){
					browser.exception("ZipedGallery.getEntryData", zipEntryName+":"+e);
				}finally{
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							
						}
					}
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Builds a JSON array with one object per indexed entry, in HashMap order rather than archive
	 * order; size fields are -1 when the archive does not record them. Returns "[]" for an archive
	 * with no indexed entries and null when none is open.
	 */
	public String getEntries() {
		String rtn;
		if (zf != null) {
			rtn = "";
			Collection<ZipEntry> c = map.values();
			Iterator<ZipEntry> s = c.iterator();
			while (s.hasNext()) {
				ZipEntry ze = (ZipEntry) s.next();
				if (ze != null) {
					String subrtn = "";
					try {
						subrtn += "{";
						subrtn += "\"name\":\"" + zip2string(ze.getName()) + "\"";
						subrtn += ",\"size\":" + ze.getSize();
						subrtn += ",\"compressedSize\":" + ze.getCompressedSize();
						subrtn += ",\"lastModification\":" + ze.getTime();
						subrtn += ",\"isDirectory\":" + String.valueOf(ze.isDirectory());
						subrtn += "}";
						if (!rtn.equals("")) rtn += ",";
						rtn += subrtn;
					} catch (Exception e) {
						browser.exception("ZipedGallery.getEntries", e);
					}
				}
			}
			rtn = "[" + rtn + "]";
		} else {
			browser.exception("ZipedGallery", "ZipFile is null.");
			rtn = null;
		}
		return rtn;
	}
	
	/**
	 * Turns each character back into its ISO-8859-1 byte and decodes those bytes as UTF-8; e.g.
	 * "Ã©" (bytes 0xC3 0xA9) becomes "é". Null input or a failure gives null.
	 */
	private String zip2string(String text){
		String rtn = null;
		if(text != null){
			try {
				rtn = new String(text.getBytes("8859_1"), mEncoding);
			} catch (Exception e) {
				browser.exception("ZipedGallery.zip2string", e);
			}
		}
		return rtn;
	}

	/**
	 * Null whenever no archive is open; getEntryData and getEntries check this.
	 */
	private ZipFile zf = null;
	private final HashMap<String, ZipEntry> map = new HashMap<String, ZipEntry>();
	private final ArrayList<GalGalleryImage> pics = new ArrayList<GalGalleryImage>();
	public RemoteGalleryArguments argu = new RemoteGalleryArguments();
	
	/**
	 * Can be called repeatedly, since zf is nulled after closing; close errors are ignored.
	 */
	public void destroy() {
		argu = new RemoteGalleryArguments();
		pics.clear();
		map.clear();
		if (zf != null) {
			try {
				zf.close();
			} catch (Exception e) {
				
			}
			zf = null;
		}
	}
}
