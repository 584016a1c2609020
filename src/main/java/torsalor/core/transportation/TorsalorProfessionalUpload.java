package torsalor.core.transportation;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

// Uploads for pages; subclasses narrow the files with the isValidPath hook.
public class TorsalorProfessionalUpload extends JavascriptObject {

	public TorsalorProfessionalUpload(Browser browser) {
		super(browser, "ProfessionalUpload");
	}

	protected boolean isValidPath(String path) {
		return true;
	}
}
