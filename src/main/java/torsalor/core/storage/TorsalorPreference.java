package torsalor.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

// Named preference files for pages; names go through the isValidPreferenceName hook.
public class TorsalorPreference implements JavascriptInterface {

	protected Browser mBrowser;

	public TorsalorPreference(Browser browser) {
		mBrowser = browser;
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "Preference";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return TorsalorFile.renew(this, childBrowser);
	}

	protected boolean isValidPreferenceName(String preferenceName) {
		return true;
	}

	public String get(String name, String key, String defaultValue) {
		final SharedPreferences preferences = open(name);
		return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
	}

	public boolean put(String name, String key, String value) {
		final SharedPreferences preferences = open(name);
		return preferences != null && preferences.edit().putString(key, value).commit();
	}

	public boolean remove(String name, String key) {
		final SharedPreferences preferences = open(name);
		return preferences != null && preferences.edit().remove(key).commit();
	}

	public boolean clear(String name) {
		final SharedPreferences preferences = open(name);
		return preferences != null && preferences.edit().clear().commit();
	}

	private SharedPreferences open(String name) {
		if (name == null || name.trim().length() == 0 || name.contains("/") || !isValidPreferenceName(name)) {
			mBrowser.exception(getInterfaceName(), "Invalid preference name.");
			return null;
		}
		return mBrowser.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

}
