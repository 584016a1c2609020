/*
 * Loads every image in a zip archive into bitmaps. An entry whose trimmed, lower-cased name starts
 * with "static." becomes staticBitmap; every other decodable entry becomes a frame, in archive
 * order. parse returns an instance only when both a static image and at least one frame were
 * decoded; otherwise it recycles what was loaded and returns null. The owner must call destroy to
 * recycle the bitmaps.
 */
package torsalor.up.progress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import torsalor.core.utilities.Utilities;

public class UpCarZipParser {
	
	public final Bitmap staticBitmap;
	public final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	/**
	 * An unreadable file or archive leaves staticBitmap null, so parse rejects it. Entries that
	 * fail to read or decode are skipped silently. If several entries match the static prefix, the
	 * last one decoded wins.
	 */
	private UpCarZipParser(String path) {
		File zipFile = Utilities.prepareReadFile(path);
		if (zipFile == null) {
			staticBitmap = null;
			return;
		}
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
		} catch (Exception e) {
			staticBitmap = null;
			return;
		}
		Bitmap sBitmap = null;
		Enumeration<?> entries = zf.entries();
		while (entries.hasMoreElements()) {
			try {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry == null || entry.isDirectory()) continue;
				String filename = entry.getName();
				if (filename == null) continue;
				byte[] bytes = getZipEntryData(zf, entry);
				if (bytes == null || bytes.length == 0) continue;
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bmp == null) continue;
				if (filename.trim().toLowerCase().startsWith("static.")) sBitmap = bmp;
				else bitmaps.add(bmp);
			} catch (Exception e) {
				continue;
			}
		}
		staticBitmap = sBitmap;
		try {
			zf.close();
		} catch (Exception e) {}
	}
	
	public static UpCarZipParser parse(String path) {
		UpCarZipParser rtn = new UpCarZipParser(path);
		if (rtn.staticBitmap == null || rtn.bitmaps.size() == 0) {
			rtn.destroy();
			rtn = null;
		}
		return rtn;
	}
	
	/**
	 * Recycles the static image and every frame, skipping ones already recycled, then empties the
	 * frame list; any exception is swallowed.
	 */
	public void destroy() {
		try {
			if (staticBitmap != null && !staticBitmap.isRecycled()) staticBitmap.recycle();
			if (bitmaps.size() >0) {
				for (int i = 0; i < bitmaps.size(); i++) {
					Bitmap bitmap = bitmaps.get(i);
					if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
				}
			}
			bitmaps.clear();
		} catch (Exception e) { }
	}
	
	
	/**
	 * Reads one entry fully into memory through a 1 MB buffer. A read returning zero or less ends
	 * the loop. Any exception yields null, and an empty entry yields an empty array, which the
	 * constructor skips.
	 */
	public static byte[] getZipEntryData(ZipFile zf, ZipEntry entry) {
		if (zf == null || entry == null) return null;
		byte[] bs = null;
		try {
			InputStream in = zf.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1 * 1024 * 1024];
			while (true) {
				int realLength = in.read(buffer);
				if (realLength <= 0) break;
				out.write(buffer, 0, realLength);
			}
			bs = out.toByteArray();
			in.close();
			out.close();
		} catch (Exception e) {
			bs = null;
		}
		return bs;		
	}
	
}
