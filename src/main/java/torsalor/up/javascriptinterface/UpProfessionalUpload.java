/*
 * A professional upload interface whose path check rejects only the locations that
 * Storage.isPrivatePath reports as inside the app's private storage.
 */
package torsalor.up.javascriptinterface;

import torsalor.core.browser.Browser;
import torsalor.core.transportation.TorsalorProfessionalUpload;
import torsalor.up.storage.Storage;

public class UpProfessionalUpload extends TorsalorProfessionalUpload {

	public UpProfessionalUpload(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPath(String path) {
		return !Storage.isPrivatePath(mBrowser.getContext(), path);
	}

}
