package torsalor.core.storage;

import android.content.Context;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

// File access for pages; subclasses narrow the paths with the isValidPath hook.
public class TorsalorFile extends JavascriptObject {

	public TorsalorFile(Browser browser) {
		super(browser, "File");
	}

	protected boolean isValidPath(String path) {
		return true;
	}

	// The pages' private folder in the app's data.
	public String getPrivateDir() {
		return "file://" + getPrivateFolder().getAbsolutePath();
	}

	public void tryToCleanPrivateDir() {
		final File[] files = getPrivateFolder().listFiles();
		if (files != null) for (File file : files) delete(file);
	}

	private File getPrivateFolder() {
		return mBrowser.getContext().getDir("private_files", Context.MODE_PRIVATE);
	}

	static boolean delete(File file) {
		final File[] files = file.listFiles();
		if (files != null) for (File child : files) delete(child);
		return file.delete();
	}
}
