package torsalor.core.storage;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

// File access for pages; every path goes through the isValidPath hook.
public class TorsalorFile implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorFile(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "File";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return renew(this, childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return renew(this, childBrowser);
	}

	protected boolean isValidPath(String path) {
		return true;
	}

	// The pages' private folder in the app's data.
	public String getPrivateDir() {
		return "file://" + mBrowser.getContext().getDir("private_files", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public void tryToCleanPrivateDir() {
		final File dir = toFile(getPrivateDir());
		final File[] files = dir == null ? null : dir.listFiles();
		if (files != null) for (File file : files) delete(file);
	}

	public String read(String path) {
		final File file = resolve(path);
		if (file == null) return null;
		try {
			return new String(read(file), "UTF-8");
		} catch (IOException e) {
			mBrowser.exception(getInterfaceName(), e);
			return null;
		}
	}

	public boolean write(String path, String content) {
		final File file = resolve(path);
		if (file == null) return false;
		OutputStream out = null;
		try {
			final File dir = file.getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			out = new FileOutputStream(file);
			out.write(content == null ? new byte[0] : content.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			mBrowser.exception(getInterfaceName(), e);
			return false;
		} finally {
			close(out);
		}
	}

	public boolean exists(String path) {
		final File file = resolve(path);
		return file != null && file.exists();
	}

	public boolean mkdirs(String path) {
		final File file = resolve(path);
		return file != null && (file.isDirectory() || file.mkdirs());
	}

	// Deletes a file or a whole folder.
	public boolean delete(String path) {
		final File file = resolve(path);
		return file != null && delete(file);
	}

	// Names in a folder as a JSON array, folders end with "/".
	public String list(String path) {
		final File dir = resolve(path);
		final File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return null;
		final JSONArray rtn = new JSONArray();
		for (File file : files) rtn.put(file.getName() + (file.isDirectory() ? "/" : ""));
		return rtn.toString();
	}

	// The canonical file of an accepted path, or null after reporting the error.
	private File resolve(String path) {
		final File file = canonical(path);
		if (file != null && isValidPath(file.getPath())) return file;
		mBrowser.exception(getInterfaceName(), "Invalid path.");
		return null;
	}

	// A path or a url like file:///sdcard/a as a File.
	static File toFile(String path) {
		if (path == null || path.trim().length() == 0) return null;
		return new File(path.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", ""));
	}

	static File canonical(String path) {
		try {
			final File file = toFile(path);
			return file == null ? null : file.getCanonicalFile();
		} catch (IOException e) {
			return null;
		}
	}

	// A copy of the same (sub)class for another browser.
	static JavascriptInterface renew(JavascriptInterface source, Browser browser) {
		try {
			return source.getClass().getConstructor(Browser.class).newInstance(browser);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean delete(File file) {
		final File[] files = file.listFiles();
		if (files != null) for (File child : files) delete(child);
		return file.delete();
	}

	static byte[] read(File file) throws IOException {
		final InputStream in = new FileInputStream(file);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			close(in);
		}
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) { }
	}

}
