/*
 * Reads an MDC address into public fields. The constructor stores the URL cleaned by PageSaver and
 * copies the recognised query keys. Any key that is missing leaves its default in place.
 */
package torsalor.up.apps.mdc;

import java.util.HashMap;

import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;

public class MdcArguments{
	
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;
	
	public String url = "";
	public String encoding = "UTF-8";
	
	public String mdcId = null;
	public String mdctitle = null;

	public String userId = null;
	public String userName = null;
	
	public int ensize = 0;
	public int coverTime = -1;
	public String password = null;
	public int passwordType = PASSWORD_NONE;
	
	public MdcArguments(){}
	
	/**
	 * Keys are matched exactly as written, so "coverTime" and "passwordType" need their capitals
	 * while the other keys are lower case; only mdctitle is unescaped.
	 */
	public MdcArguments(String url){//?mdcid=xxx&mdctitle=xxx&userid=xxx&username=xxx
		this.url = PageSaver.getCleanedUrl(url);
		final HashMap<String, String> argus = getUrlArguments(url);
		if (argus != null){
			if (argus.containsKey("mdcid")) this.mdcId = argus.get("mdcid");
			if (argus.containsKey("mdctitle")) this.mdctitle = Escape.unescape(argus.get("mdctitle"));
			if (argus.containsKey("userid")) this.userId = argus.get("userid");
			if (argus.containsKey("username")) this.userName = argus.get("username");
			if (argus.containsKey("ensize")) this.ensize = Utilities.getInt(argus.get("ensize"), 0);
			// A coverTime that is present but not a number becomes 0, not the default of -1; an
			// absent key keeps -1.
			if (argus.containsKey("coverTime")) this.coverTime = Utilities.getInt(argus.get("coverTime"), 0);
			if (argus.containsKey("password")) this.password = argus.get("password");
			// Any value other than 1 or 2, for example "5" or text, becomes PASSWORD_NONE.
			if (argus.containsKey("passwordType")){
				final int t = Utilities.getInt(argus.get("passwordType"), PASSWORD_NONE);
				if (t == PASSWORD_STATIC){
					this.passwordType = PASSWORD_STATIC;
				}else if (t == PASSWORD_DYNAMIC){
					this.passwordType = PASSWORD_DYNAMIC;
				}else{
					this.passwordType = PASSWORD_NONE;
				}
			}
		}
	}
	
	/**
	 * Takes everything after the first "?" and splits it into pairs on "&" and "="; for
	 * "a.mdc?mdcid=7&userid=u" this gives {mdcid=7, userid=u}. With no "?" it returns null and
	 * every field keeps its default.
	 */
	private static HashMap<String, String> getUrlArguments(String url){
		if (!url.contains("?")) return null;
		final String subString = url.substring(url.indexOf("?") + 1);
		return Utilities.string2map(subString, "\\&", "=", false);
	}
	
}
