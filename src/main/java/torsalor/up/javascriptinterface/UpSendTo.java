/*
 * A send-to interface that accepts any path except one that Storage.isPrivatePath reports as
 * inside the app's private storage.
 */
package torsalor.up.javascriptinterface;

import torsalor.communication.TorsalorSendTo;
import torsalor.core.browser.Browser;
import torsalor.up.storage.Storage;

public class UpSendTo extends TorsalorSendTo {

	public UpSendTo(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPath(String path) {
		return !Storage.isPrivatePath(mBrowser.getContext(), path);
	}

}
