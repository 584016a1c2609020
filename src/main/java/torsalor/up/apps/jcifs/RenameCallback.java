/*
 * Receives the new name from the rename prompt; blank or null input is ignored, otherwise progress
 * is shown and a RenameThread renames the entry, given the old name it must replace in the URL.
 */
package torsalor.up.apps.jcifs;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.dialog.SingleLinePromptDialog;

class RenameCallback extends SingleLinePromptDialog.SingleLinePromptDialogCallback {

	private final Browser browser;
	private final String smbUrl;
	private final String filename;
	
	RenameCallback(Browser browser, String smbUrl, String filename) {
		this.browser = browser;
		this.smbUrl = smbUrl;
		this.filename = filename;
	}
	
	@Override public void run(String input) {
		if(input == null || input.trim().equals("")) { return; }
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new RenameThread(this, smbUrl, browser, filename, input).start();
	}

}
