package torsalor.up.apps.filemanager;

import torsalor.core.browser.Browser;
import torsalor.fileSelector.TorsalorFolderSelector;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * Folder picker rooted at "/", which rejects and hides private storage paths.
 */
public class UpFolderSelector extends TorsalorFolderSelector {

	public UpFolderSelector(Browser browser, User user) {
		super(browser);
		this.setFolderIcon("resource://file_folder");
	}

	@Override
	protected String getRoot() {
		return "/";
	}
	
	@Override
	protected boolean isValidPath(String path) {
		if (!path.startsWith("file://")) {path = "file://" + path;}
		return !Storage.isPrivatePath(mContext, path);
	}
	
	@Override
	protected boolean isHiddenPath(String path) {
		if (!path.startsWith("file://")) {path = "file://" + path;}
		return Storage.isPrivatePath(mContext, path);
	}
}
