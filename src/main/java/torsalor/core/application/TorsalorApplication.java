package torsalor.core.application;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Keeps the user agent built by the browser so that plain HTTP requests and other
 * activities can send the same one.
 */
public class TorsalorApplication {

	private static final String PREFERENCES = "torsalor_application";
	private static final String KEY_USER_AGENT = "user_agent";

	private static String userAgent = null;

	public static String getUserAgent(Context context) {
		if (userAgent == null) {
			userAgent = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_USER_AGENT, null);
		}
		if (userAgent == null) {
			// Nothing stored yet: the system WebView's default
			return WebSettings.getDefaultUserAgent(context);
		}
		return userAgent;
	}

	public static void setUserAgent(Context context, String agent) {
		userAgent = agent;
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_USER_AGENT, agent).commit();
	}
}
