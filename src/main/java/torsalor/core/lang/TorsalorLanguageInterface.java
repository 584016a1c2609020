package torsalor.core.lang;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

/** Lets pages read TorsalorLanguage's texts: prefix + "Language".get("ACTION_SAVE"). */
public class TorsalorLanguageInterface implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Language";

	private final Browser mBrowser;

	public TorsalorLanguageInterface(Browser browser) {
		mBrowser = browser;
	}

	/** Takes the texts Android already translates from the system resources of the activity's locale. */
	public static void init(Activity activity) {
		TorsalorLanguage.ACTION_COPY = activity.getString(android.R.string.copy);
		TorsalorLanguage.ACTION_SELECT_ALL = activity.getString(android.R.string.selectAll);
		TorsalorLanguage.TITLE_ALERT = activity.getString(android.R.string.dialog_alert_title);
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		return new TorsalorLanguageInterface(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorLanguageInterface(childBrowser);
	}

	// javascript interface

	/** The text named name (e.g. "TITLE_ERROR"), or null. */
	@android.webkit.JavascriptInterface
	public String get(String name) {
		try {
			final Field field = TorsalorLanguage.class.getField(name);
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) return (String) field.get(null);
		} catch (Exception e) {
		}
		return null;
	}
}
