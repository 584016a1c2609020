/*
 * Receives the new folder name from the prompt; blank or null input is ignored, otherwise progress
 * is shown and an MkDirThread creates the folder under the stored SMB URL.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.dialog.SingleLinePromptDialog;

class MkDirCallback extends SingleLinePromptDialog.SingleLinePromptDialogCallback {

	private final Browser browser;
	private final String smbUrl;
	
	MkDirCallback(Browser browser, String smbUrl) {
		this.browser = browser;
		this.smbUrl = smbUrl;
	}
	
	@Override public void run(String input) {
		if(input == null || input.trim().equals("")) { return; }
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new MkDirThread(this, smbUrl, input, browser).start();
	}

}
