package torsalor.core.lang;

import android.app.Activity;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

/** The app's texts for pages, as prefix + "Language". */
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
}
