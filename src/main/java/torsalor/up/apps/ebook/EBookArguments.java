/*
 * Holds e-book display and access settings read from the query string of an e-book URL. Every
 * field starts with a default and is replaced only when its key is present.
 */
package torsalor.up.apps.ebook;

import java.util.HashMap;

import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;

public class EBookArguments {
	/**
	 * Codes for passwordType. Parsing maps any other number to PASSWORD_NONE.
	 */
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;
	
	public static final String BACKGROUND = "file:///android_asset/pageBg.jpg";
	
	public String url = "";
	/**
	 * 1 is the default. Only an eBookOrientation of "landscape" sets it to 0.
	 */
	public int orientation = 1;
	public int startIndex = 0;
	public String encoding = "UTF-8";
	public boolean tryFlip = true;
	public int fontsize = 28;
	public String fontcolor = "#000000";
	public int pagemargin = 30;
	public String pageback = BACKGROUND;
	public String background = BACKGROUND;
	public String headertext = "";
	public String menubg = "darkred";
	public String eboData = "";
	public String eboId = null;
	public String userId = null;
	public String userName = null;
	public int ensize = 0;
	public String password = null;
	public int passwordType = PASSWORD_NONE;

	public EBookArguments() {}

	/**
	 * Returns null when the URL has no '?'. Otherwise everything after the first '?' is split into
	 * key/value pairs on "&" and "=".
	 */
	public static HashMap<String, String> getUrlArguments(String url) {
		if (!url.contains("?")) return null;
		return Utilities.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
	}
	public EBookArguments(final String url) {
		// The stored URL is the cleaned form, while the arguments are parsed from the raw URL, so
		// the query values are still read.
		this.url = PageSaver.getCleanedUrl(url);
		final HashMap<String, String> argus = getUrlArguments(url);
		// With no query string, every field keeps its default.
		if (argus == null) {
			return;
		}
		if (argus.containsKey("eBookOrientation")) {
			if (argus.get("eBookOrientation").equals("landscape")) orientation = 0;
		}
		if (argus.containsKey("eBookEncoding")) {
			encoding = argus.get("eBookEncoding");
		}
		if (argus.containsKey("eBookStart")) {
			startIndex = Utilities.getInt(argus.get("eBookStart"), 0);
		}
		if (argus.containsKey("eBookTryFlip")) {
			// Any value other than "false", compared without regard to case, keeps flipping on.
			tryFlip = !argus.get("eBookTryFlip").equalsIgnoreCase("false");
		}
		if (argus.containsKey("fontsize")) {
			// Values that are not numbers fall back to the same defaults as the fields, so a bad
			// value changes nothing.
			fontsize = Utilities.getInt(argus.get("fontsize"), 28);
		}
		if (argus.containsKey("fontcolor")) {
			fontcolor = Escape.unescape(argus.get("fontcolor"));
		}
		if (argus.containsKey("pagemargin")) {
			pagemargin = Utilities.getInt(argus.get("pagemargin"), 30);
		}
		if (argus.containsKey("pageback")) {
			pageback = Escape.unescape(argus.get("pageback"));
		}
		if (argus.containsKey("background")) {
			background = Escape.unescape(argus.get("background"));
		}
		if (argus.containsKey("headertext")) {
			headertext = Escape.unescape(argus.get("headertext"));
		}
		if (argus.containsKey("menubg")) {
			menubg = Escape.unescape(argus.get("menubg"));
		}
		if (argus.containsKey("eboid")) {
			eboId = argus.get("eboid");
		}
		if (argus.containsKey("userid")) {
			userId = argus.get("userid");
		}
		if (argus.containsKey("username")) {
			userName = argus.get("username");
		}
		if (argus.containsKey("ensize")) {
			ensize = Utilities.getInt(argus.get("ensize"), 0);
		}
		if (argus.containsKey("password")) {
			password = argus.get("password");
		}
		if (argus.containsKey("passwordType")) {
			// For example, "passwordType=2" gives PASSWORD_DYNAMIC, while "5" or "abc" gives
			// PASSWORD_NONE.
			final int t = Utilities.getInt(argus.get("passwordType"), 0);
			if (t == PASSWORD_STATIC) {
				passwordType = PASSWORD_STATIC;
			} else if (t == PASSWORD_DYNAMIC) {
				passwordType = PASSWORD_DYNAMIC;
			} else {
				passwordType = PASSWORD_NONE;
			}
		}
	}
}
