package torsalor.up.apps.gallery;

import java.util.HashMap;

import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;

public class GalleryArguments {
	public String url = "";
	public String encoding = "UTF-8"; // Used in URL arguments.
	public float width = 0.8f; // Used in URL arguments.
	public float height = 0.8f; // Used in URL arguments.
	public float spacing = 0.0f; // Used in URL arguments.
	public boolean reflect = true; // Used in URL arguments.
	public String animation = "rotation:0 0 0;zoom:-400;"; // Used in URL arguments.
	
	public int orientation = 1; // Used in URL arguments. 
	public boolean menu = true; // Used in URL arguments.
	
	public String galId = null; // Used in URL arguments.
	public String userId = null; // Used in URL arguments.
	public String userName = null; // Used in URL arguments.
	
	public int ensize = 0; // Used in URL arguments.
	
	public String password = null; // Used in URL arguments.
	
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;
	
	public int passwordType = PASSWORD_NONE; // Used in URL arguments.
	
	public GalleryArguments() {}
	
	public GalleryArguments(final String url) {
		// The stored url is the cleaned one, but the arguments below are parsed from the raw url
		// passed in.
		this.url = PageSaver.getCleanedUrl(url);
		final HashMap<String, String> argus = getUrlArguments(url); 
		if (argus != null) {
			if (argus.containsKey("galleryEncoding")) encoding = argus.get("galleryEncoding");
			// Only the exact value "landscape" sets orientation 0; any other value keeps the
			// default 1.
			if (argus.containsKey("galleryOrientation") && argus.get("galleryOrientation").equals("landscape")) {
				orientation = 0; 
			}
			// Any value other than "0", including an empty one, turns the menu on.
			if (argus.containsKey("menu")) menu = !argus.get("menu").equals("0");
			if (argus.containsKey("galleryAnimation")) animation = Escape.unescape(argus.get("galleryAnimation"));
			// An unparsable width falls back to 0.8, the same as the default.
			if (argus.containsKey("width")) width = Utilities.getFloat(argus.get("width"), (float)0.8);
			if (argus.containsKey("height")) height = Utilities.getFloat(argus.get("height"), (float)0.8);
			if (argus.containsKey("spacing")) spacing = Utilities.getFloat(argus.get("spacing"), 0f);
			if (argus.containsKey("reflect")) reflect = !argus.get("reflect").equals("0");
			if (argus.containsKey("galid")) galId = argus.get("galid");
			if (argus.containsKey("userid")) userId = argus.get("userid");
			if (argus.containsKey("username")) userName = argus.get("username");
			if (argus.containsKey("ensize")) ensize = Utilities.getInt(argus.get("ensize"), 0);
			if (argus.containsKey("password")) password = argus.get("password");
			// Values other than 1 or 2, including unparsable ones, give PASSWORD_NONE.
			if (argus.containsKey("passwordType")) {
				final int type = Utilities.getInt(argus.get("passwordType"), 0);
				if (type == 1) passwordType = PASSWORD_STATIC;
				else if (type == 2) passwordType = PASSWORD_DYNAMIC;
				else passwordType = PASSWORD_NONE;
			}
		}
	}
	
	private static HashMap<String, String> getUrlArguments(final String url) {
		// Without a '?' this returns null and every field keeps its default. Pairs are split on
		// '&' and '='.
		return (!url.contains("?")) ? null : Utilities.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
	}
}
