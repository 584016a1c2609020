/*
 * Opens an MDC archive, a ZIP whose "index.mdc" entry is Base64 text. It indexes every file entry
 * by name and turns the index into MdcItem records plus optional MdcArguments. parse must run
 * first, since it fills the zip handle, entry map, item list and the key derived from the index
 * text that decrypt, getBitmap and cacheZipEntry rely on. Images are decrypted in memory through
 * decrypt. Other media are copied into a cache file and read back through a Stream that decrypts
 * with getDecrypter. destroy closes the open stream and the ZIP and resets all parsed state; parse
 * calls it first, so one parser can be reused for another archive.
 */
package torsalor.up.apps.mdc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.progress.UpCarZipParser;
import torsalor.up.standard.UpDialog;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class MdcParser {

	/**
	 * MD5 of the decoded index text, set by parse; decrypt and getDecrypter append
	 * staticPasswordInput to it when argu.passwordType is 1.
	 */
	private String enKey = null;

	public String staticPasswordInput = null;

	private ZipFile zf = null;
	private final HashMap<String, ZipEntry> map = new HashMap<String, ZipEntry>();
	private final ArrayList<MdcItem> pics = new ArrayList<MdcItem>();
	/**
	 * The single currently open media stream; createCacheAndRun closes the old one before
	 * replacing it.
	 */
	private Stream stream = null;

	public MdcArguments argu = new MdcArguments();

	public final Browser browser;

	public MdcParser(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Decrypts in place and returns the same array. Only the first argu.ensize bytes change, and
	 * only when ensize is between 1 and b.length; otherwise the array is returned untouched. Byte
	 * i has the first byte of key character (i mod key length) subtracted, wrapping modulo 256.
	 * Example: the value 5 with key character '0' (48) gives -43, then +256 gives 213, which is
	 * stored as the byte 0xD5.
	 */
	public byte[] decrypt(byte[] b) {
		String key = (argu.passwordType == 1) && (staticPasswordInput != null) ? enKey + staticPasswordInput : enKey;
		if ((argu.ensize > 0) && (argu.ensize <= b.length)) {
			int size = key.length();
			for (int i = 0; i < argu.ensize; i++) {
				int pIndex = i % size;
				int cIndex = i;
				int temp = b[cIndex] - key.substring(pIndex).getBytes()[0];
				if (temp < 0) temp = temp + 256;
				b[cIndex] = (byte) temp;
			}
		}
		return b;
	}

	/**
	 * Reads the whole entry into memory, decrypts its leading bytes and decodes it; a missing
	 * entry or a decode failure is reported to the browser and yields null.
	 */
	public Bitmap getBitmap(String path) {
		final byte[] b = UpCarZipParser.getZipEntryData(zf, map.get(path));
		if (b == null) {
			browser.exception("ZipedMdc.getBitmap", "No data in the image file:" + path);
			return null;
		}
		try {
			final byte[] bb = decrypt(b);
			return BitmapFactory.decodeByteArray(bb, 0, bb.length);
		} catch (Exception error) {
			browser.exception("ZipedMdc.getBitmap", path + ":" + error);
			return null;
		}
	}

	public MdcItem getItem(int i) {
		return pics.get(i);
	}

	public int countItem() {
		return pics.size();
	}

	public static abstract class OnUriReady {
		public abstract void run(Uri uri);
	}

	/**
	 * The entry is cached with a null decrypter, so the cache file stays encrypted on disk; the
	 * Stream built from it decrypts while reading, using getDecrypter.
	 */
	public void createCacheAndRun(String path, final String mime, final User user, final OnUriReady runnable) {
		if (runnable == null) return;
		cacheZipEntry(path, new UpDialog.OnPromptReturn() {
			@Override
			public void run(String cacheUrl) {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
					} catch (Exception error) { }
				}
				// A null stream means the callback is never called, though the previous stream has
				// already been closed.
				final Stream myStream = StreamFromEncryptFile.getStream(browser, user, cacheUrl, mime, getDecrypter());
				stream = myStream;
				if (myStream != null) {
					((Activity) browser.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							runnable.run(myStream.uri);
						}
					});
				}
			}
		}, user, null, Storage.getCacheDir(user.id));
	}
	
	/**
	 * Captures the key as it stands now, so a later change to staticPasswordInput does not affect
	 * a decrypter already handed out.
	 */
	public StreamFromEncryptFile.Decrypter getDecrypter() {
		final String myEnKey = (argu.passwordType == 1) && (staticPasswordInput != null) ? enKey + staticPasswordInput : enKey;
		final int plus = MdcMaker.key2plus(myEnKey);
		return new StreamFromEncryptFile.Decrypter() {
			@Override
			public byte[] decrypt(byte[] b, long realOffset, int offset, int length) {
				MdcMaker.decodeVideo(b, realOffset, offset, length, plus);
				return b;
			}
		};
	}

	/**
	 * Reports an error and returns without calling runnable when no archive is open or the path is
	 * not an entry.
	 */
	public void cacheZipEntry(String path, final UpDialog.OnPromptReturn runnable, final User user, final StreamFromEncryptFile.Decrypter decrypter, String cacheDir) {
		if (zf == null) {
			browser.exception("ZipedMdc.cacheZipEntry", "ZipFile is null.");
			return;
		}
		final ZipEntry entry = map.get(path);
		if (entry == null) {
			browser.exception("ZipedMdc.cacheZipEntry", "ZipEntry is null:" + path);
			return;
		}
		// The file name is the MD5 of "mdcId:path", so the same entry of the same archive maps to
		// the same cache file and is copied only once.
		final String cache = cacheDir + "/" + Utilities.md5(argu.mdcId + ":" + path, true);
		final File cacheFile = new File(Uri.parse(cache).getPath());
		if (cacheFile.exists()) {
			// A cache hit calls runnable at once on the caller's thread, without showing the
			// progress dialog.
			if (runnable != null) runnable.run(cache);
			return;
		}
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			public void run() {
				InputStream is = null;
				FileOutputStream os = null;
				try {
					is = zf.getInputStream(entry);
					os = new FileOutputStream(cacheFile); 
					final byte[] buffer = new byte[1024 * 1024];
					int realLength;
					while ((realLength = is.read(buffer)) > 0) {
						// Chunks are decrypted with offsets of 0, so the decrypter cannot tell
						// where each chunk sits in the entry; createCacheAndRun avoids this by
						// passing null.
						if (decrypter != null) decrypter.decrypt(buffer, 0, 0, realLength);
						os.write(buffer, 0, realLength);
					}
					is.close();
					os.close();
				} catch (Exception error) {
					browser.exception("ZipedMdc.getEntryData", entry.getName() + ":" + error);
					browser.progressDialog.hide();
					// A failed copy removes the partial file so a later call does not take it as a
					// valid cache hit.
					cacheFile.delete();
					return;
				} finally {
					try { if (is != null) is.close(); } catch (Exception e) { }
					try { if (os != null) os.close(); } catch (Exception e) { }
				}
				browser.progressDialog.hide();
				if (runnable != null) runnable.run(cache);
			}
		}.start();
	}

	/**
	 * Always returns this; failures are reported through browser.exception and leave whatever was
	 * parsed so far, which may be nothing.
	 */
	public MdcParser parse(String mdcPath) {
		destroy();
		File zipFile = Utilities.prepareReadFile(mdcPath);
		if (zipFile != null) {
			try {
				zf = new ZipFile(zipFile);
			} catch (Exception error) {
				browser.exception("ZipedMdc.parse", error);
				return this;
			}
			// Directory entries are skipped; each file entry is stored under its full name, which
			// getBitmap and cacheZipEntry look up by path.
			Enumeration<?> zList = zf.entries();
			while (zList.hasMoreElements()) {
				try {
					ZipEntry entry = (ZipEntry) zList.nextElement();
					if (!entry.isDirectory()) {
						final String name = entry.getName();
						if (name != null) map.put(name, entry);
						else browser.exception("ZipedMdc.parse", "Null entry name.");
					}
				} catch (Exception error) { browser.exception("ZipedMdc.parse", error); }
			}
			byte[] b = UpCarZipParser.getZipEntryData(zf, map.get("index.mdc"));
			if (b == null) {
				browser.exception("ZipedMdc.parse", "No data in the index file.");
				return this;
			}
			try {
				b = Base64.decode(new String(b));
				final String index = new String(b, "UTF-8");
				enKey = Utilities.md5(index, true);
				final String[] indexArray = index.replace("\r", "").split("\n");
				int startIndex = 0;
				// An optional first line starting with "?" holds the arguments, and items are read
				// from the following line.
				if (indexArray[0].startsWith("?")) {
					String argu = indexArray[0];
					if (!argu.startsWith("?")) argu = "?" + argu;
					this.argu = new MdcArguments(argu);
					startIndex = 1;
				}
				for (int i = startIndex; i < indexArray.length; i++) {
					// Each remaining line is a set of ";"-separated name=value pairs; each value
					// is unescaped, and a missing key leaves that field as whatever
					// Escape.unescape returns for null.
					final HashMap<String, String> itemMap = Utilities.string2map(indexArray[i], ";", "=", true);
					if ((itemMap != null) && (itemMap.size() != 0)) {
						MdcItem item = new MdcItem();
						item.type = itemMap.get("type");
						item.name = Escape.unescape(itemMap.get("name"));
						item.description = Escape.unescape(itemMap.get("description"));
						item.thumbnail = Escape.unescape(itemMap.get("thumbnail"));
						item.url = Escape.unescape(itemMap.get("url"));
						item.link = Escape.unescape(itemMap.get("link"));
						item.length = Escape.unescape(itemMap.get("length"));
						pics.add(item);
					} else browser.exception("ZipedMdc.parse", "Null map.");
				}
				return this;
			} catch (Exception error) {
				browser.exception("ZipedMdc.parse", error);
				return this;
			}
		} else {
			browser.exception("ZipedMdc.parse", "Error on reading ZIP file.");
			return this;
		}
	}

	public void destroy() {
		if (stream != null) {
			try {
				stream.close();
				stream = null;
			} catch (Exception error) { }
		}
		
		// Arguments go back to defaults so settings from the previous archive do not carry over
		// into the next parse.
		argu = new MdcArguments();
		pics.clear();
		map.clear();
		if (zf != null) {
			try {
				zf.close();
			} catch (Exception error) { }
			zf = null;
		}
	}
}
