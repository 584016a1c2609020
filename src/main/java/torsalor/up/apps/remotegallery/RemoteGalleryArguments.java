/*
 * Holds RemoteGallery's display options with their defaults; any of them can be overridden by
 * query parameters of a gallery URL, whose cleaned form becomes the content address.
 */
package torsalor.up.apps.remotegallery;

import java.util.HashMap;

import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.widget.PageSaver;

public class RemoteGalleryArguments {
	
	public String url = "", encoding = "UTF-8", animation = "rotation:0 0 0;zoom:-400;";
	public float width = 150, height = 240;
	public int spacing = 50;
	public boolean menu = true, reflect = true;
	public int orientation = 1; // 0 for landscape & 1 for portrait.
	
	public RemoteGalleryArguments(){}
	
	public RemoteGalleryArguments(String url){
		this.url = PageSaver.getCleanedUrl(url);
		HashMap<String, String> argus = getUrlArguments(url);
		// With no query string, every default stays.
		if(argus == null) return;
		if(argus.containsKey("galleryOrientation") && argus.get("galleryOrientation").equals("landscape")) orientation = 0;
		if(argus.containsKey("galleryEncoding")) encoding = argus.get("galleryEncoding");
		if(argus.containsKey("galleryAnimation")) animation = Escape.unescape(argus.get("galleryAnimation"));
		// Only the exact value "0" turns menu or reflect off; any other value leaves them on.
		if(argus.containsKey("menu")) menu = argus.get("menu").equals("0") ? false : true;
		// An unparseable width or height becomes -1, which RemoteGallery treats as fill parent; an
		// unparseable spacing falls back to 50.
		if(argus.containsKey("width")) width = Utilities.getFloat(argus.get("width"), -1);
		if(argus.containsKey("height")) height = Utilities.getFloat(argus.get("height"), -1);
		if(argus.containsKey("spacing")) spacing = Utilities.getInt(argus.get("spacing"), 50);
		if(argus.containsKey("reflect")) reflect = argus.get("reflect").equals("0") ? false : true;
	}
	
	public static HashMap<String, String> getUrlArguments(String url){
		// Returns null when the URL has no '?'. Otherwise the text after the first '?' is split on
		// '&' into name=value pairs.
		if(!url.contains("?")) return null;
		return Utilities.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
	}
	
}
