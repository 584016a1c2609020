/*
 * A ZIP interface that refuses paths Storage.isPrivatePath reports as inside the app's private
 * storage.
 */
package torsalor.up.javascriptinterface;

import torsalor.core.browser.Browser;
import torsalor.core.storage.TorsalorZIP;
import torsalor.up.storage.Storage;

public class UpZIP extends TorsalorZIP {

	public UpZIP(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPath(String path) {
		return !Storage.isPrivatePath(mBrowser.getContext(), path);
	}

}
