/*
 * A file interface that rejects paths in the app's private storage and offers no private
 * directory: getPrivateDir returns null and the cleanup call does nothing.
 */
package torsalor.up.javascriptinterface;

import torsalor.core.browser.Browser;
import torsalor.core.storage.TorsalorFile;
import torsalor.up.storage.Storage;

public class UpFile extends TorsalorFile {

	public UpFile(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPath(String path) {
		return !Storage.isPrivatePath(mBrowser.getContext(), path);
	}

	@Override
	public String getPrivateDir() {
		return null;
	}

	@Override
	public void tryToCleanPrivateDir() {

	}

}
