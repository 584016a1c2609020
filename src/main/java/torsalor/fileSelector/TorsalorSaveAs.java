package torsalor.fileSelector;

import android.widget.EditText;

import java.io.File;

import torsalor.core.browser.Browser;

/**
 * Save-as picker: a folder plus a file name typed below the listing.
 */
public class TorsalorSaveAs extends FileListDialog {

	private EditText mName = null;

	public TorsalorSaveAs(Browser browser) {
		super(browser);
	}

	/** Opens at path with filename suggested; onSelected runs after OK. */
	public void start(String path, String title, String filename, Runnable onSelected) {
		mName = new EditText(mContext);
		mName.setSingleLine(true);
		mName.setText(filename == null ? "" : filename);
		open(path, title, mName, onSelected);
	}

	public String getFilename() {
		return mName == null ? "" : mName.getText().toString();
	}

	/** The chosen folder as a "file://" url. */
	public String getSelection() {
		return mCurrent == null ? null : toUrl(mCurrent);
	}

	/** A usable file name with one of the allowed extensions (when set). */
	public boolean isValidFile(String name) {
		if (name == null) return false;
		name = name.trim();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) return false;
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			if (name.indexOf(c) >= 0) return false;
		}
		return matchesExtension(name);
	}

	@Override
	protected void onFileClick(File file) {
		mName.setText(file.getName());
	}

	@Override
	protected boolean onConfirm() {
		return isValidPath(mCurrent);
	}
}
