package torsalor.core.storage;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

// Named preference files for pages; subclasses narrow the names with the isValidPreferenceName hook.
public class TorsalorPreference extends JavascriptObject {

	public TorsalorPreference(Browser browser) {
		super(browser, "Preference");
	}

	protected boolean isValidPreferenceName(String preferenceName) {
		return true;
	}
}
