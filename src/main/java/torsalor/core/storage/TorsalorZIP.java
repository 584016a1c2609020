/*
 * Writes files and folder trees into a ZipOutputStream that the caller opens and finishes. The
 * array overload hands each item to the single-file overload, which recurses back through the
 * array overload for a folder's children. Entry paths are built by adding names to base. The first
 * failure returns false, and entries already written stay in the stream.
 */
package torsalor.core.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;
import torsalor.core.utilities.Utilities;

// Zip archives; subclasses narrow the paths pages may use with the isValidPath hook.
public class TorsalorZIP extends JavascriptObject {

	public TorsalorZIP(Browser browser) {
		super(browser, "ZIP");
	}

	protected boolean isValidPath(String path) {
		return true;
	}

	/**
	 * Stops at the first item that fails; an empty array returns true.
	 */
	public static boolean appendToZipArchive(File[] files, ZipOutputStream zip, String base) {
		for (File file : files) {
			if (!appendToZipArchive(file, zip, base)) return false;
		}
		return true;
	}

	// Adds a file, or a folder with its content, under the entry path base.
	public static boolean appendToZipArchive(File file, ZipOutputStream zip, String base) {
		final String name = base + file.getName();
		try {
			if (file.isDirectory()) {
				// A folder gets its own entry ending in "/", so empty folders are kept too; e.g.
				// base "a/" and folder "b" give entry "a/b/", and its children are stored under
				// "a/b/".
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				final File[] files = file.listFiles();
				// A folder whose content can't be listed (listFiles returns null) counts as a
				// failure.
				return files != null && appendToZipArchive(files, zip, name + "/");
			}
			final ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			final InputStream in = new FileInputStream(file);
			try {
				Utilities.pipe(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
