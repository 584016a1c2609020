package torsalor.core.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

// Zips and unzips for pages; every path goes through the isValidPath hook.
public class TorsalorZIP implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorZIP(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "ZIP";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	protected boolean isValidPath(String path) {
		return true;
	}

	// Writes the file or folder at source into a new archive at target.
	public boolean zip(String source, String target) {
		final File sourceFile = resolve(source);
		final File targetFile = resolve(target);
		if (sourceFile == null || targetFile == null || !sourceFile.exists()) return false;
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
			final boolean rtn = appendToZipArchive(sourceFile, zip, "");
			zip.close();
			return rtn;
		} catch (IOException e) {
			mBrowser.exception(getInterfaceName(), e);
			return false;
		} finally {
			TorsalorFile.close(zip);
		}
	}

	// Extracts an archive into a folder; entries that would land outside it are refused.
	public boolean unzip(String archive, String folder) {
		final File archiveFile = resolve(archive);
		final File dir = resolve(folder);
		if (archiveFile == null || dir == null) return false;
		ZipFile zip = null;
		try {
			zip = new ZipFile(archiveFile);
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				final ZipEntry entry = entries.nextElement();
				final File file = new File(dir, entry.getName()).getCanonicalFile();
				if (!file.getPath().startsWith(dir.getPath() + File.separator)) throw new IOException("Invalid entry: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				final InputStream in = zip.getInputStream(entry);
				final OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					TorsalorFile.close(in);
					TorsalorFile.close(out);
				}
			}
			return true;
		} catch (IOException e) {
			mBrowser.exception(getInterfaceName(), e);
			return false;
		} finally {
			TorsalorFile.close(zip);
		}
	}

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
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				final File[] files = file.listFiles();
				return files != null && appendToZipArchive(files, zip, name + "/");
			}
			final ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			final InputStream in = new FileInputStream(file);
			try {
				copy(in, zip);
			} finally {
				TorsalorFile.close(in);
			}
			zip.closeEntry();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
	}

	private File resolve(String path) {
		final File file = TorsalorFile.canonical(path);
		if (file != null && isValidPath(file.getPath())) return file;
		mBrowser.exception(getInterfaceName(), "Invalid path.");
		return null;
	}

}
