/*
 * An encryption interface that accepts any path except one that Storage.isPrivatePath reports as
 * inside the app's private storage.
 */
package torsalor.up.javascriptinterface;

import torsalor.core.browser.Browser;
import torsalor.security.TorsalorEncryption;
import torsalor.up.storage.Storage;

public class UpEncryption extends TorsalorEncryption {

	public UpEncryption(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPath(String path) {
		return !Storage.isPrivatePath(mBrowser.getContext(), path);
	}

}
