package torsalor.fileSelector;

import java.io.File;

import torsalor.core.browser.Browser;

/**
 * Folder picker: browse to a folder and confirm it with OK. Files are listed (for orientation)
 * only when an extension filter is set.
 */
public class TorsalorFolderSelector extends FileListDialog {

	public TorsalorFolderSelector(Browser browser) {
		super(browser);
	}

	public void setFolderIcon(String url) {
		mFolderIcon = url;
	}

	public void start(String path, String title, Runnable onSelected) {
		open(path, title, null, onSelected);
	}

	/** The chosen folder as a "file://" url. */
	public String getSelection() {
		return mCurrent == null ? null : toUrl(mCurrent);
	}

	@Override
	protected boolean acceptFile(File file) {
		return hasExtensions() && super.acceptFile(file);
	}

	@Override
	protected boolean onConfirm() {
		return isValidPath(mCurrent);
	}
}
