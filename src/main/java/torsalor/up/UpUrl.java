/*
 * Maps file paths to icons and hint colors by extension, and holds the fixed addresses the app
 * loads or calls. getFileIconRes and getFileHintColor use the same steps: take the name after the
 * last slash, then the lowercase text after its last dot, and match it against fixed lists. Each
 * falls back to a default when there is no dot or no match. getFileIcon wraps the chosen id as a
 * drawable, and UpStart downloads its splash picture from START_BG.
 */
package torsalor.up;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class UpUrl {
	
	public static final String ICON_SELECTED = "resource://selected";
	public static final String ICON_UNSELECTED = "resource://unselected";
	public static final String ICON_FOLDER = "resource://file_folder";
	public static final String ICON_FILE = "resource://file_unknown";
	
	/**
	 * One string of extension:icon pairs, each ended by a semicolon, so several extensions can
	 * share one icon. It is kept apart from the branches in getFileIconRes, so a new file type
	 * must be added in both places.
	 */
	public static final String ICON_FILES = 
			"gal:resource://file_gal;" +//normal
			"gam:resource://file_gam;" +
			"mdc:resource://file_mdc;" +
			"mdm:resource://file_mdm;" +
			"ebo:resource://file_ebo;" +//special
			"apk:resource://file_apk;" +//android
			"js:resource://file_js;" + //web
			"css:resource://file_css;" +
			"html:resource://file_html;" +
			"htm:resource://file_html;" +
			"xml:resource://file_html;" +
			"3gp:resource://file_video;" + //video
			"3gpp:resource://file_video;" +
			"mp4:resource://file_video;" +
			"wmv:resource://file_video;" +
			"3ga:resource://file_audio;" + //audio
			"amr:resource://file_audio;" +
			"mp3:resource://file_audio;" +
			"wma:resource://file_audio;" +
			"ogg:resource://file_audio;" +
			"txt:resource://file_txt;" + //txt
			"cfg:resource://file_txt;" +
			"log:resource://file_txt;" +
			"php:resource://file_txt;" +
			"jsp:resource://file_txt;" +
			"asp:resource://file_txt;" +
			"java:resource://file_txt;" +
			"swf:resource://file_swf;" +
			"pdf:resource://file_pdf;" +
			"doc:resource://file_word;" + //office
			"ppt:resource://file_ppt;" +
			"pps:resource://file_ppt;" +
			"xls:resource://file_xls;" +
			"docx:resource://file_word;" + //office
			"pptx:resource://file_ppt;" +
			"xlsx:resource://file_xls;" +
			"zip:resource://file_zip;" + //zip
			"gz:resource://file_zip;" +
			"gzip:resource://file_zip;";
	
	/**
	 * For example, "/sdcard/Music/Song.MP3" gives the name "Song.MP3" and the extension "mp3", so
	 * the audio icon. "archive.tar.gz" gives "gz", and a name with no dot such as "README" keeps
	 * file_unknown. A dot in a folder name is ignored because the slash cut comes first.
	 */
	public static int getFileIconRes(Context context, String path) {
		int res = R.drawable.file_unknown;
		String ext = path.substring(path.lastIndexOf("/")+1);
		if (ext.contains(".")) {
			ext = ext.substring(ext.lastIndexOf(".")+1).toLowerCase();
			if (ext.equals("gal")) {
				res = R.drawable.file_gal;
			} else if (ext.equals("gam")) {
				res = R.drawable.file_gam;
			} else if (ext.equals("ebo")) {
				res = R.drawable.file_ebo;
			} else if (ext.equals("mdc")) {
				res = R.drawable.file_mdc;
			} else if (ext.equals("mdm")) {
				res = R.drawable.file_mdm;
			} else if (ext.equals("apk")) {
				res = R.drawable.file_apk;
			} else if (ext.equals("txt")) {
				res = R.drawable.file_txt;
			} else if (ext.equals("swf")) {
				res = R.drawable.file_swf;
			} else if (ext.equals("pdf")) {
				res = R.drawable.file_pdf;
			} else if (ext.equals("js")) {
				res = R.drawable.file_js;
			} else if (ext.equals("css")) {
				res = R.drawable.file_css;
			} else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				res = R.drawable.file_html;
			} else if (ext.equals("3gp") || ext.equals("3gpp") || ext.equals("mp4") || ext.equals("wmv")) {
				res = R.drawable.file_video;
			} else if (ext.equals("3ga") || ext.equals("amr") || ext.equals("mp3") || ext.equals("wma") || ext.equals("ogg")) {
				res = R.drawable.file_audio;
			} else if (ext.equals("doc") || ext.equals("dot") || ext.equals("docx")) {
				res = R.drawable.file_word;
			} else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps")) {
				res = R.drawable.file_ppt;
			} else if (ext.equals("xls") || ext.equals("xlsx")) {
				res = R.drawable.file_xls;
			} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				res = R.drawable.file_image;
			} else if (ext.equals("zip") || ext.equals("gz") || ext.equals("gzip")) {
				res = R.drawable.file_zip;
			}
		}
		return res;
	}
	
	public static Drawable getFileIcon(Context context, String path) {
		// Looks up, in the given context's resources, the drawable for the id that getFileIconRes
		// picks.
		return context.getResources().getDrawable(getFileIconRes(context, path));
	}
	
	/**
	 * Extensions fall into a few groups that share a color, and text, script, style and markup
	 * files all share one. Unlisted extensions and names without a dot get the same default color,
	 * so a new group needs its own branch before the final else.
	 */
	public static int getFileHintColor(String path) {
		int color;
		String ext = path.substring(path.lastIndexOf("/")+1);
		if (ext.contains(".")) {
			ext = ext.substring(ext.lastIndexOf(".")+1).toLowerCase();
			if (ext.equals("apk")) {
				color = Color.parseColor("#F82525");
			} else if (ext.equals("txt") || ext.equals("js") || ext.equals("css")) {
				color = Color.parseColor("#E89202");
			} else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				color = Color.parseColor("#E89202");
			} else if (ext.equals("3gp") || ext.equals("3ga") || ext.equals("3gpp") || ext.equals("amr") ||
					ext.equals("mp3") || ext.equals("mp4") || ext.equals("wmv") || ext.equals("wma")) {
				color = Color.parseColor("#FF8040");
			} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				color = Color.parseColor("#4394BC");
			} else {
				color = Color.parseColor("#306A87");
			}
		} else {
			color = Color.parseColor("#306A87");
		}
		return color;
	}
	
	/**
	 * Download source for the splash picture; UpStart saves the file to the user's startup picture
	 * path.
	 */
	public static final String START_BG = "http://images.example/updownloads/startup/download.php";
	public static final String PASSWORD_BG = "http://images.example/updownloads/password/download.php";
	
	public static final String PROGRESS_CAR = "http://images.example/updownloads/car/index.php";
	public static final String PROGRESS_UPDATE = "http://images.example/updownloads/progress/update.php";
	public static final String PROGRESS_JUMP = "http://images.example/updownloads/progress/jump.php";
	
	public static final String HOMEUPGRADE = "http://portal.example/version/homeUpgrade.php";
	public static final String UPGRADE = "http://portal.example/version/upgrade.php";
	
	public static final String TORSALOR_SYSTEMCONTENT = "file:///android_asset/systemcontent.html";
	public static final String NAV_APPS = "http://portal.example/apps/index.php";
	public static final String NAV_SITES = "http://portal.example/sites/index.php";
	public static final String TORSALOR_DEVGUIDE = "http://portal.example/help/index.php";
	public static final String DEFAULT_HOME = "file:///android_asset/index.html";
	/**
	 * Ends with an empty word= parameter, so the search text must be appended, encoded as a query
	 * value.
	 */
	public static final String SEARCH_SITE = "http://accounts.example/user/search.php?word=";
	
	public static final String APP_REPORT = "http://portal.example/apps/statistics.php";
	
	public static final String FLASH_PLAYER = "http://www.vendor.example/game/flashplayer/download.php";
	
	/**
	 * Remote endpoints grouped by prefix. Each is a fixed HTTP address, so moving a server means
	 * editing these constants.
	 */
	public static final String USER_SYNC = "http://accounts.example/user/sync.php";
	public static final String USER_REGISTER = "http://accounts.example/user/register.php";
	public static final String USER_LOGIN = "http://accounts.example/user/login.php";
	public static final String USER_UPLOADPHOTO = "http://accounts.example/user/uploadPhoto.php";
	public static final String USER_PASSWORD = "http://accounts.example/user/password.php";
	public static final String USER_UPDATEPHONENUMBER = "http://accounts.example/user/updatePhoneNumber.php";
	public static final String USER_UPLOADCONTACTS = "http://accounts.example/user/uploadContacts.php";
	
	public static final String FRIEND_ALL = "http://accounts.example/user/friendAll.php";
	public static final String FRIEND_FROMCONTACTS = "http://accounts.example/user/friendFromContacts.php";
	public static final String FRIEND_ADD = "http://accounts.example/user/friendAdd.php";
	public static final String FRIEND_DELETE = "http://accounts.example/user/friendDelete.php";
	public static final String FRIEND_SYNC = "http://accounts.example/user/friendSync.php";
	
	public static final String GAL_DYNAMIC_PASSWORD = "http://accounts.example/gal/dynamicPassword.php";
	public static final String MDC_DYNAMIC_PASSWORD = "http://accounts.example/mdc/dynamicPassword.php";
	public static final String EBO_DYNAMIC_PASSWORD = "http://accounts.example/ebo/dynamicPassword.php";
	
	public static final String SHARE_GET = "http://share.example/shareGet.php";
	public static final String SHARE_ADD = "http://share.example/shareAdd.php";
	public static final String SHARE_DONE = "http://share.example/shareDone.php";
	public static final String SHARE_WEB = "http://share.example/shareWeb.php";
	
	public static final String RESULT_OK = "_OK_";
	
}
