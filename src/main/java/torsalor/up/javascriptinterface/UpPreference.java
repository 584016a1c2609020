/*
 * A preference interface that refuses any preference name starting with up in any letter case, so
 * UpSettings and upTheme are both rejected.
 */
package torsalor.up.javascriptinterface;

import torsalor.core.browser.Browser;
import torsalor.core.storage.TorsalorPreference;

public class UpPreference extends TorsalorPreference {

	public UpPreference(Browser browser) {
		super(browser);
	}

	@Override
	protected boolean isValidPreferenceName(String preferenceName) {
		return (preferenceName.toLowerCase().startsWith("up") == false);
	}

}
