package torsalor.core.lang;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.JavascriptObject;

/** Lets pages read TorsalorLanguage's texts: prefix + "Language".get("ACTION_SAVE"). */
public class TorsalorLanguageInterface extends JavascriptObject {

	public TorsalorLanguageInterface(Browser browser) {
		super(browser, "Language");
	}

	/** Takes the texts Android already translates from the system resources of the activity's locale. */
	public static void init(Activity activity) {
		TorsalorLanguage.ACTION_COPY = activity.getString(android.R.string.copy);
		TorsalorLanguage.ACTION_SELECT_ALL = activity.getString(android.R.string.selectAll);
		TorsalorLanguage.TITLE_ALERT = activity.getString(android.R.string.dialog_alert_title);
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
