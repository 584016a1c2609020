/*
 * Turns the query of an app URL into display options and a list of risky permissions, using
 * defaults for any missing parameter or a URL with no query.
 */
package torsalor.up.apps;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.utilities.Utilities;

public class AppActivityArguments {
	public final String orientation;
	public final boolean titlebar;
	public final boolean statusbar;
	public final boolean fullscreen;
	public final boolean browserprogressdialog;
	public final boolean browserzoombutton;
	/**
	 * Lowercased, deduplicated and limited to risky entries; null when the parameter is absent or
	 * blank, and possibly empty when no entry is risky.
	 */
	public final ArrayList<String> permissions;

	public AppActivityArguments(final String url) {
		final HashMap<String, String> argus = getUrlArguments(url);
		if (argus != null) {
			orientation = argus.containsKey("torsalorOrientation") ? argus.get("torsalorOrientation") : "auto";
			// The bars, the progress dialog and the zoom button are hidden only for the value
			// "false" in any case, while fullscreen turns on only for "true"; so
			// "torsalorTitleBar=no" still shows the title bar.
			titlebar = (!argus.containsKey("torsalorTitleBar") || !argus.get("torsalorTitleBar").equalsIgnoreCase("false"));
			statusbar = (!argus.containsKey("torsalorStatusBar") || !argus.get("torsalorStatusBar").equalsIgnoreCase("false"));
			fullscreen = argus.containsKey("torsalorFullScreen") && argus.get("torsalorFullScreen").equalsIgnoreCase("true");
			browserprogressdialog = (!argus.containsKey("torsalorBrowserProgressDialog") || !argus.get("torsalorBrowserProgressDialog")
					.equalsIgnoreCase("false"));
			browserzoombutton = (!argus.containsKey("torsalorBrowserZoomButton") || !argus.get("torsalorBrowserZoomButton").equalsIgnoreCase("false"));
			if (argus.containsKey("torsalorPermissions")) {
				final String tmp = argus.get("torsalorPermissions");
				if (tmp == null || tmp.trim().length() == 0) {
					permissions = null;
				} else {
					// For " Camera,camera " both items trim and lowercase to "camera", so it is
					// added at most once, and only if PermissionDialog rates it risky.
					final String[] items = tmp.split(",");
					permissions = new ArrayList<String>();
					for (int i = 0; i < items.length; i++) {
						final String permission = items[i].trim().toLowerCase();
						if (!permissions.contains(permission) && PermissionDialog.isRiskyPermission(permission)) {
							permissions.add(permission);
						}
					}
				}
			} else {
				permissions = null;
			}
		} else {
			orientation = "auto";
			titlebar = true;
			statusbar = true;
			browserprogressdialog = true;
			browserzoombutton = true;
			fullscreen = false;
			permissions = null;
		}
	}

	/**
	 * Returns null when the URL has no "?"; otherwise the text after the first "?" is split into
	 * pairs on "&" and "=".
	 */
	public static HashMap<String, String> getUrlArguments(final String url) {
		if (!url.contains("?")) {
			return null;
		} else {
			final String query = url.substring(url.indexOf("?") + 1);
			return Utilities.string2map(query, "\\&", "=", false);
		}
	}
}
