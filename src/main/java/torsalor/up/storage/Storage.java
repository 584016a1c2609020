package torsalor.up.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.PageSaver;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.core.utilities.Utilities;
import torsalor.multimedia.TorsalorImage;
import torsalor.up.R;
import torsalor.up.service.DownloadService;
import torsalor.up.user.User;

public class Storage {
	
	//Resources
	
	public static Drawable getResourceDrawable(Context context,int resId) {
		// Decodes the resource to a full bitmap and wraps it; a resource that cannot be decoded
		// leaves a null bitmap inside the drawable.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
		return new BitmapDrawable(bitmap);
	}
	
	public static void copyText(Context context,String string) {
		// Uses the android.text clipboard service, replacing whatever text it held, then confirms
		// with a short toast from R.string.msg_copied.
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(string);
		Toast.makeText(context,context.getResources().getString(R.string.msg_copied),Toast.LENGTH_SHORT).show();
	}
	
	//Files
	
	public static String getPathFromUri(Context context,Uri uri) {
		String rtn = "";
		String protocol = uri.getScheme();
		String path = uri.getPath();
		if (protocol==null) {
			rtn = "";
		} else if (protocol.equals("file")) {
			rtn = "file://"+path;
		} else if (protocol.equals("content")) {
        	// A content uri is resolved by dropping its last path segment to get the table uri and
        	// querying the _data column where _id equals that segment; a path /x/y/42 becomes a
        	// query on the same authority with path /x/y and _id 42.
        	String id = uri.getLastPathSegment();
        	String newuri = "content://"+uri.getHost()+path.substring(0,path.lastIndexOf("/"));
    	    ContentResolver cr = context.getContentResolver();
    	    Cursor cursor = cr.query(Uri.parse(newuri),new String[]{"_data"}," _id=?",new String[]{id},null);
    	    // Only the first row is read, and the cursor is closed whenever it is non-null, even
    	    // when it held no rows.
    	    if (cursor!=null && cursor.getCount()!=0) {
    	    	cursor.moveToFirst();
    	        rtn = "file://"+cursor.getString(0);
    	    }
    	    if (cursor!=null) cursor.close();
		}
		return rtn;
	}
	
	public static boolean isValidFileName(String name) {
		// Rejects empty names and any name containing one of the listed punctuation characters;
		// dots, spaces, hyphens and letters in any script pass. A null name throws at the first
		// equals call.
		if (name.equals("")) return false;
		if (name.contains("/")) return false;
		if (name.contains("~")) return false;
		if (name.contains("!")) return false;
		if (name.contains("@")) return false;
		if (name.contains("#")) return false;
		if (name.contains("$")) return false;
		if (name.contains("%")) return false;
		if (name.contains("^")) return false;
		if (name.contains("&")) return false;
		if (name.contains("*")) return false;
		if (name.contains("+")) return false;
		if (name.contains("\\")) return false;
		if (name.contains(";")) return false;
		if (name.contains(",")) return false;
		if (name.contains("?")) return false;
		if (name.contains("|")) return false;
		if (name.contains("\"")) return false;
		if (name.contains("'")) return false;
		return true;
	}
	
	public static String size2string(long size) {
		// Binary units with integer division, so fractions drop: 1023 gives "1023", 1536 gives
		// "1K", 5,000,000 gives "4M". No unit is appended below 1024 and there is none above M, so
		// a two-gigabyte size prints as 2048M.
		String rtn = "";
		if (size<1024) {
			rtn = String.valueOf(size);
		} else if (size<1024*1024) {
			size = size/1024;
			if (size==0) size = 1;
			rtn = size+"K";
		} else {
			size = size/(1024*1024);
			if (size==0) size = 1;
			rtn = size+"M";
		}
		return rtn;
	}
	
	public static boolean isPrivatePath(Context context,String path) {
		if (path.toLowerCase().startsWith("file://")) path = path.substring(7);
		File file = new File(path);
		return file.getAbsolutePath().startsWith(context.getCacheDir().getParent());
	}
	/**
	 * The user's vault: a private folder that "vault://" urls point into.
	 */
	public static String getVaultPath(Context context, String userid) {
		return getUpRootInPrivate(context, userid) + "/vault";
	}
	public static boolean isVaultPath(Context context, String userid, String path) {
		if (path.toLowerCase().startsWith("file://")) path = path.substring(7);
		return new File(path).getAbsolutePath().startsWith(Uri.parse(getVaultPath(context, userid)).getPath());
	}
	private static String getUpPrivate(Context context) {
		return "file://"+context.getCacheDir().getParent()+"/.UpBrowser";
	}
	public static long getUpPrivateSize(Context context) {
		// Recursive byte total via getFileSize; 0 when the folder is missing or unreadable.
		return getFileSize(getUpPrivate(context));
	}
	public static String getUpRootInPrivate(Context context,String userid) {
		return getUpPrivate(context)+"/"+userid;
	}
	public static String getPasswordBackground(Context context) {
		// One file for the whole app, not per user.
		return getUpPrivate(context)+"/password.jpg";
	}
	
	/**
	 * Divisor applied to both width and height of a page bitmap in saveSnapshot.
	 */
	static public final int SNAPSHOT_SCALE = 2;
	/**
	 * Snapshot count kept per user; removeSnapshotExceedQuota trims to this before each save.
	 */
	static public final int SNAPSHOT_QUOTA = 100;
	
	public static RectF getImageSize(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.substring(7),options);
        return new RectF(0,0,options.outWidth,options.outHeight);
	}
	
	public static String getSdCardRoot() {
		// getContactsFile and getUpRootInSdCard repeat this same mounted check before building
		// their paths.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		return "file://"+Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static String getContactsFile() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		// Sits directly in the shared .UpBrowser folder on external storage, not under any user's
		// folder.
		return "file://"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/.UpBrowser/contacts.cfg";
	}
	
	public static String getUpRootInSdCard(String userid) {
		// Per-user root on external storage and the base for the home, cache, gallery, log,
		// download, upload and later folders; it is not created here.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.UpBrowser";
		return "file://"+dir+"/"+userid;
	}
	
	//Builds a file name from the title (or the URL) with a timestamp suffix and an allowed extension.
	private static String getUniqueName(String name1,String name2,String allowedTypes,String defaultType) {
		// Falls back to name2 when name1 is null or blank.
		String name = name1;
		if (name==null || name.trim().equals("")) name = name2;
		if (name.contains("?")) name = name.substring(0,name.indexOf("?"));
		if (name.contains("#")) name = name.substring(0,name.indexOf("#"));
		if (name.contains("=")) name = name.substring(0,name.indexOf("="));
		if (name.contains("://")) name = name.substring(name.indexOf("://")+3);
		while (name.startsWith("/")) name = name.substring(1);
		while (name.endsWith("/")) name = name.substring(0,name.length()-1);
		name = name.replace("/","_").replace("|","_").replace(" ","_");
		final long now = System.currentTimeMillis();
		// java.sql Date text without dashes followed by Time text without colons gives
		// yyyymmddhhmmss in the default zone, at one-second resolution.
		final String time = new Date(now).toString().replace("-","")+new Time(now).toString().replace(":","");
		// With no dot the default type is appended. With a dot, the text after the last dot is
		// matched case-insensitively against the comma list: "h_a_pic.PNG" keeps its type as
		// "h_a_pic_<time>.PNG", while "h.com" with list jpg,jpeg,png keeps the whole name and
		// becomes "h.com_<time>.jpg".
		if (!name.contains(".")) {
			name = name+"_"+time+"."+defaultType;
		} else {
			final String pref = name.substring(0,name.lastIndexOf("."));
			final String type = name.substring(name.lastIndexOf(".")+1);
			boolean go = false;
			String[] list = allowedTypes.split(",");
			for (int i=0;i<list.length;i++) {
				if (type.equalsIgnoreCase(list[i].trim())) go = true;
			}
			if (go) {
				name = pref+"_"+time+"."+type;
			} else {
				name = name+"_"+time+"."+defaultType;
			}
		}
		return name;
	}
	
	public static boolean removeFiles(String url) {
		// Deletes depth-first so each directory is empty by the time its own delete runs. Only the
		// root's delete result is returned; a null url or a missing or unwritable path gives false
		// and deletes nothing.
		boolean rtn = false;
		if (url!=null) {
			File root = new File(Uri.parse(url).getPath());
			if (root!=null && root.exists() && root.canWrite()) {
				if (root.isDirectory()) {
					String[] files = root.list();
					for (int i = files.length-1;i>=0;i--) {
						removeFiles("file://"+root.getAbsolutePath()+"/"+files[i]);
					}
				}
				rtn = root.delete();
			}
		}
		return rtn;
	}
	
	public static boolean copyFiles(String source,String destination) {
		boolean rtn = false;
		// Refusing a destination inside the source keeps the recursive copy from walking into its
		// own output. A directory copy reports true whatever
		// the results of its children.
		if (destination.equals(source) || destination.startsWith(source + "/")) return rtn;
		final File sourceRoot = new File(Uri.parse(source).getPath());
		if (sourceRoot==null || !sourceRoot.exists() || !sourceRoot.canRead()) return rtn;
		final File destinationRoot = new File(Uri.parse(destination).getPath());
		if (sourceRoot.isDirectory()) {
			destinationRoot.mkdirs();
			String[] files = sourceRoot.list();
			for (int i = files.length-1;i>=0;i--) {
				copyFiles("file://"+sourceRoot.getAbsolutePath()+"/"+files[i],"file://"+destinationRoot.getAbsolutePath()+"/"+files[i]);
			}
			rtn = true;
		} else {
			// Single files go to Utilities.copy with the urls as given, and its result is
			// returned.
			rtn = Utilities.copy(source,destination);
		}
		return rtn;
	}
	
	public static void sendShortcutToDesktop(Context context,String label,Bitmap icon,String url) {
		// A null icon is logged as an exception-type entry and nothing is sent.
		if (icon==null) {
			log("sendShortcutToDesktop",1,"Null bitmap.",new User(context).id);
			return;
		}
		// The icon is scaled into a fixed 72x72 ARGB bitmap; a drawing failure is logged and the
		// shortcut is still sent with whatever was drawn.
		final Bitmap bitmap = Bitmap.createBitmap(72,72,Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		try {
			canvas.drawBitmap(icon,new Rect(0,0,icon.getWidth(),icon.getHeight()),new Rect(0,0,72,72),null);
		} catch (Exception e) {
			log("sendShortcutToDesktop",1,e.getLocalizedMessage(),new User(context).id);
		}
		// The caller's icon is recycled here, so it must not be used after this call.
		icon.recycle();
		// Sent as the launcher install-shortcut broadcast, whose target intent comes from
		// Utilities.getStartMeIntent for the url.
		final Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,bitmap);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,label);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,Utilities.getStartMeIntent(context,url));
		intent.putExtra("duplicate",true);
		context.sendBroadcast(intent);
		Toast.makeText(context,context.getString(R.string.msg_desktoppshorcut_sent),Toast.LENGTH_SHORT).show();
	}
		
	//Time
	
	public static String getTimeString() {
		// Fixed-width digit fields, so these strings sort in time order as plain text.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return df.format(new Date(System.currentTimeMillis()));
	}
	public static String getStandardTime() {
		// Same pattern that string2Timestamp parses, so the two round-trip at second precision.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date(System.currentTimeMillis()));
	}
	public static String getStandardTime(long time) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date(time));
	}
	
	/**
	 * Accumulator filled by countFolder; counts exclude the root folder itself and size sums file
	 * lengths only.
	 */
	public static class FolderInfo {
		public int numberOfFolder = 0;
		public int numberOfFile = 0;
		public long size = 0;
		public long lastModified = 0;
	}
	/**
	 * Counts the folders and files under a file:// folder url, all levels down, with their total
	 * size and the folder's own modification time.
	 */
	public static FolderInfo getFolderInfo(String url) {
		final FolderInfo info = new FolderInfo();
		final File root = new File(Uri.parse(url).getPath());
		// lastModified is the root's own time, 0 when the path does not exist; the counts come
		// from the recursive walk.
		info.lastModified = root.lastModified();
		countFolder(root, info);
		return info;
	}
	private static void countFolder(File folder, FolderInfo info) {
		// listFiles gives null for a missing or unreadable folder or a plain file, which ends this
		// branch without counting anything.
		final File[] files = folder.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				info.numberOfFolder++;
				countFolder(file, info);
			} else {
				info.numberOfFile++;
				info.size += file.length();
			}
		}
	}
	
	public static long getFileSize(String url) {
		long result = 0;
		if (!url.startsWith("file://")) return result;
		final File root = new File(Uri.parse(url).getPath());
		if (root==null || !root.exists() || !root.canRead()) return result;
		if (root.isDirectory()) {
			String[] files = root.list();
			for (int i = files.length-1;i>=0;i--) {
				result = result+getFileSize("file://"+root.getAbsolutePath()+"/"+files[i]);
			}
		} else {
			return root.length();
		}
		return result;
	}
	
	public static long string2Timestamp(String time) {
		// Parses yyyy-MM-dd HH:mm:ss in the default zone; any failure, including null input,
		// yields -1.
		long rtn = -1;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = df.parse(time);
			rtn = date.getTime();
		} catch (Exception e) {
			rtn = -1;
		}
		return rtn;
	}
	
	public static String getOffsetTimeString(String string) {		
		// Parse, shift with getOffsetTime, then format again in the standard pattern.
		return getStandardTime(getOffsetTime(string2Timestamp(string)));
	}
	
	public static long getOffsetTime(long time) {
		// Adds the default zone's offset at that instant and subtracts eight hours, so in a zone
		// eight hours ahead of UTC the value is unchanged and in UTC it moves back eight hours. A
		// -1 failure value from string2Timestamp is shifted as well.
		int offset = TimeZone.getDefault().getOffset(time);
		
		return time+offset-8*60*60*1000;
	}
	
	public static String millis2string(Context context,long time) {
		String rtn = "";
		// Non-positive input gives an empty string. Worked: 3,725,000 ms is 3725 s, so 1 hour with
		// 125 s left, then 2 minutes and 5 seconds, each number followed by its unit string; zero
		// parts are left out, and anything under one second yields empty text.
		if (time<=0) return rtn;
		time = (long)Math.ceil(time/1000);
		int hour = (int)Math.floor(time/3600);
		time = time%3600;
		int minute = (int)Math.floor(time/60);
		int second = (int)(time%60);
		rtn = "";
		if (hour!=0) rtn = rtn+hour+context.getString(R.string.hour);
		if (minute!=0) rtn = rtn+minute+context.getString(R.string.minute_short);
		if (second!=0) rtn = rtn+second+context.getString(R.string.second);
		return rtn;
	}
	
	public static String string2Before(Context context,String string) {	
		String rtn;
		try {
			// Applies the same shift as getOffsetTimeString before comparing with the current
			// clock; a negative result returns Error text instead of a relative phrase.
			long lastTime = getOffsetTime(string2Timestamp(string));
			if (lastTime<0) return "Error:"+lastTime;
			long now = System.currentTimeMillis();
			// Holds seconds, not milliseconds; a positive value takes the before suffix, zero or
			// negative takes after.
			long millis = (now - lastTime)/1000;
			String postfix;
			if (millis>0) {
				postfix = context.getString(R.string.before);
			} else {
				postfix = context.getString(R.string.after);
			}
			millis = Math.abs(millis);
			// Buckets use fixed 30-day months and 365-day years with integer division: 90,000 s is
			// past the 86,400 day boundary and gives 1 day, and 5,000,000 s gives 1 month.
			if (millis<60) {
				rtn = millis+context.getString(R.string.second)+postfix;
			} else if (millis<3600) {
				rtn = (millis/60)+context.getString(R.string.minute)+postfix;
			} else if (millis<24*60*60) {
				rtn = (millis/3600)+context.getString(R.string.hour)+postfix;
			} else if (millis<30*24*60*60) {
				rtn = (millis/(24*60*60))+context.getString(R.string.day)+postfix;
			} else if (millis<365*24*60*60) {
				rtn = (millis/(30*24*60*60))+context.getString(R.string.month)+postfix;
			} else {
				rtn = (millis/(365*24*60*60))+context.getString(R.string.year)+postfix;;
			}
		} catch (Exception e) {
			// Exceptions become text rather than propagating, so callers always receive a string.
			rtn = "Exception:"+e.getLocalizedMessage();
		}
		return rtn;
	}
	
	//Home
	
	public static String getAppIconPath(String userid) {
		// Null when external storage is unmounted; otherwise the folder is created on demand, a
		// failed mkdirs is ignored and the path is still returned.
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/app_icon";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getStartupUrl() {
		String rtn = null;
		// The startup file is consumed: read, then deleted, so its url is returned once. Bytes
		// decode with the platform default charset; a missing file or a directory gives null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.UpBrowser";
		String url = "file://"+dir+"/startup.cfg";
		File file = new File(Uri.parse(url).getPath());
		if (file.exists() && file.isFile()) {
			byte[] bytes = Utilities.getContent(url);
			file.delete();
			if (bytes!=null) rtn = new String(bytes);
		}
		return rtn;
	}
	
	public static String getStartUpPicPath(String userid) {
		String rtn;
		// Lives in the cache folder, so clearCache removes it; null when the cache folder cannot
		// be made.
		String root = getCacheDir(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/"+"startup.jpg";
		}
		return rtn;
	}
	
	public static String getStartUpPic(String userid) {
		String rtn;
		String pic = getStartUpPicPath(userid);
		if (pic==null) {
			rtn = null;
		} else {
			File file = new File(Uri.parse(pic).getPath());
			if (!file.exists()) {
				rtn = null;
			} else if (file.length()==0) {
				rtn = null;
			} else {
				rtn = pic;
				// Today's fields are read before the same Calendar is moved to the file time;
				// reversing that order would compare the file with itself. A picture not modified
				// on today's local date is deleted and null returned, as is an empty or missing
				// file.
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.setTimeInMillis(file.lastModified());
				int fyear = calendar.get(Calendar.YEAR);
				int fmonth = calendar.get(Calendar.MONTH);
				int fday = calendar.get(Calendar.DAY_OF_MONTH);
				if (year!=fyear || month!=fmonth || day!=fday) {
					file.delete();
					rtn = null;
				}
			}
		}
		return rtn;
	}
	
	public static String getUserPhoto(Context context,String userid) {
		String rtn;
		// Only builds the path; neither folder nor file is checked or created, and context is not
		// used.
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/photo.png";
		}
		return rtn;
	}
	
	public static String getNotepadPath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/notepad";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getAudioPath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/audio";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getVideoPath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/video";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getPhotoPath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/photo";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getFingerDrawingPath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/fingerdrawing";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getSharePath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/share";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	public static String getLanSharePath(String userid) {
		String rtn;
		String root = getUpRootInSdCard(userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/lanshare";
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		}
		return rtn;
	}
	
	//Favorites
	
	/**
	 * Get the path for the favorite icon of URL.
	 * @param context
	 * @return
	 */
	public static String getFavoriteIconPath(Context context,String userid,String url) {
		String rtn;
		// Path is the private user root, the user id again, favorite, then the md5 of the url with
		// .jpg; nothing is created here.
		String root = getUpRootInPrivate(context,userid);
		if (root==null) {
			rtn = null;
		} else {
			rtn = root+"/"+userid+"/favorite/"+Utilities.md5(url,true)+".jpg";
		}
		return rtn;
	}
	
	//Snapshots
	
	private static void removeSnapshotExceedQuota(Context context,String userid) {
		try {
	    	// listFiles returns null when the folder is missing, which throws here and is caught
	    	// and logged rather than propagated.
	    	File snapshotRoot = new File(getSnapshotRoot(context,userid).substring(7));
	    	File[] snapshots = snapshotRoot.listFiles();
			if (snapshots.length>=SNAPSHOT_QUOTA) {
				// Sorted with Utilities.CompratorFileByLastModifiedDesc, then every entry at index
				// SNAPSHOT_QUOTA or later is deleted: with 105 files indices 104 down to 100 go,
				// leaving 100, and with exactly 100 the loop does not run.
				Arrays.sort(snapshots,new Utilities.CompratorFileByLastModifiedDesc());
				for (int i=snapshots.length-1;i>=SNAPSHOT_QUOTA;i--) {
					snapshots[i].delete();
				}
			}
		} catch (Exception e) {
			Storage.log("removeSnapshotExceedQuota",1,e.getLocalizedMessage(),userid);
		}
	}
	
	/**
	 * Get the snapshot directory.
	 * @param context
	 * @param userid
	 * @return
	 */
	public static String getSnapshotRoot(Context context,String userid) {
		String root = getUpRootInPrivate(context,userid);
		if (root==null) {
			return null;
		} else {
			// The user id appears twice, once inside the private root and once below it, the same
			// shape as the favorite icon path.
			return root+"/"+userid+"/snapshot";
		}
	}
	public static String getSnapshotPath(Context context,String url,String userid) {
		String root = getSnapshotRoot(context,userid);
		if (root==null) {
			return null;
		} else {
			// Keyed by the md5 of the url, so each url has one file that every save overwrites.
			return root+"/"+Utilities.md5(url,true)+".jpg";
		}
	}
	
	/**
	 * Get the thumbnail of URL.
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap getSnapshot(Context context,String url,String userid) {
		// A missing or undecodable file falls back to the favicon resource.
		Bitmap rtn = BitmapFactory.decodeFile(getSnapshotPath(context,url,userid).substring(7));
		if (rtn==null) rtn = BitmapFactory.decodeResource(context.getResources(),R.drawable.favicon);
		return rtn;
	}
	
	/**
	 * Save the snapshot of the url. The scale is 2.
	 * @param url
	 * @param bitmap
	 * @return success
	 */
	public static boolean saveSnapshot(Context context,String url,Bitmap bitmap,String userid) {
		// Quota trimming runs before the null checks, so it happens on every call.
		removeSnapshotExceedQuota(context,userid);
		boolean rtn = false;
		if (url==null || bitmap==null) return rtn;
		// Integer division halves each side: 800x600 becomes 400x300.
		Bitmap snapshot = Bitmap.createBitmap(bitmap.getWidth()/SNAPSHOT_SCALE,bitmap.getHeight()/SNAPSHOT_SCALE,Bitmap.Config.ARGB_8888);
		Canvas snapshotCanvas = new Canvas(snapshot);
		snapshotCanvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new Rect(0,0,snapshot.getWidth(),snapshot.getHeight()),null);
		try {
			File targetFile = Utilities.prepareWriteFile(getSnapshotPath(context,url,userid));
			if (targetFile!=null) {
				FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
				try {
					// JPEG at quality 80; the stream is closed in finally even if compress throws.
					snapshot.compress(Bitmap.CompressFormat.JPEG,80,fileOutputStream);
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}
				// Both the scaled copy and the caller's bitmap are recycled only after a
				// successful write, so after a true result the caller must not draw the bitmap it
				// passed.
				snapshot.recycle();
				bitmap.recycle();
				rtn = true;
			} else {
				rtn = false;
			}
		}catch (Exception e) {
			rtn = false;
		}
		return rtn;
	}
	
	/**
	 * Remove the snapshot of URL.
	 * @param context
	 * @param url
	 * @param userid
	 */
	public static void removeSnapshot(Context context,String url,String userid) {
		File file = new File(Uri.parse(getSnapshotPath(context,url,userid)).getPath());
		// A missing file is ignored and the delete result is not reported.
		if (file!=null && file.exists()) file.delete();
	}
	
	//Cache
	
	/**
	 * Get cache directory.
	 * @param userid
	 * @return
	 */
	public static String getCacheDir(String userid) {
		// Created on demand; null when storage is unmounted or mkdirs fails, and callers such as
		// getCachePath pass that null on.
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		String rtn = root+"/cache";
		File file = new File(Uri.parse(rtn).getPath());
		if (!file.exists()) { 
			if (file.mkdirs()==false) {
				rtn = null;
			}
		}
		return rtn;
	}
	
	public static String getCachePath(String url,String userid) {
		String cacheDir = getCacheDir(userid);
		// The extension starts at the first dot of the last path segment: /a/b.tar.gz keeps
		// .tar.gz, /a/b keeps none. The name hashes the full url, so different query strings give
		// different files.
		String ext = Uri.parse(url).getPath();
		ext = ext.substring(ext.lastIndexOf("/")+1);
		if (ext.contains(".")) {
			ext = ext.substring(ext.indexOf("."));
		} else {
			ext = "";
		}
		return (cacheDir==null)?null:cacheDir+"/"+Utilities.md5(url,true)+ext;
	}
	
	public static void saveCacheAndRun(final Browser browser,String url,boolean forceUpdate,final Utilities.CacheRunnable runnable,String userid) {
		// Only http and https urls are cached; any other url goes to the runnable unchanged and at
		// once.
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			if (runnable!=null) runnable.run(url);
			return;
		}
		final String localUrl = getCachePath(url,userid);
		final File file = new File(Uri.parse(localUrl).getPath());
		// An existing cache file is used directly unless forceUpdate, which deletes it and
		// downloads again.
		if (file.exists()) {
			if (forceUpdate) {
				file.delete();
			} else {
				if (runnable!=null) runnable.run(localUrl);
				return;
			}
		}
		final DownloadFile downloadFile = new DownloadFile(url,localUrl);
		TorsalorDownload.DownloadProgressListener listener = new TorsalorDownload.DownloadProgressListener() {
			@Override
			public void run(String fromUrl,String toPath,int status,int total,int size,String msg,Runnable stop) {
				String pName = TorsalorLanguage.PROGRESS_ONGOING;
				// Statuses: -1 starts at 0%, -2 and -3 hide the dialog and toast failure without
				// running the runnable, 0 reports progress, 1 hides the dialog and runs the
				// runnable with the saved path.
				if (status==-1) {
					browser.progressDialog.showWithRunnable(pName+"0%",stop);
				} else if (status==-2) {
					browser.progressDialog.hide();
					browser.application.toast(R.string.msg_cachefailed);
				} else if (status==-3) {
					browser.progressDialog.hide();
					browser.application.toast(R.string.msg_cachefailed);
				} else if (status==0) {
					// size*100L forces long arithmetic so large byte counts cannot overflow int;
					// 512 of 2048 shows 25%, and a negative total shows no percent.
					String s = (total<0)?"":(size*100L/total+"%");
					browser.progressDialog.showWithRunnable(pName+s+" ",stop);
				} else if (status==1) {
					browser.progressDialog.hide();
					if (runnable!=null) runnable.run(toPath);
				}
			}
		};
		TorsalorDownload.download(browser,downloadFile,listener);
	}
	
	/**
	 * Remove the cached files by URL.
	 * @param context
	 * @param url
	 * @param userid
	 */
	public static void removeCache(Context context,String url,String userid) {
		// A null path means the cache folder is unavailable, so nothing is removed.
		String path = getCachePath(url,userid);
		if (path==null) return;
		File file = new File(Uri.parse(path).getPath());
		if (file!=null && file.exists()) file.delete();
	}
	
	/**
	 * Clear cached files.
	 * @param userid
	 */
	public static void clearCache(String userid) {
		// Removes the cache folder itself, not only its contents; getCacheDir recreates it on the
		// next call.
		removeFiles(getCacheDir(userid));
	}
	
	//Gallery
	
	public static String getGalRoot(String userid) {
		// Created on demand; null if storage is unmounted or mkdirs fails.
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		String rtn = root+"/gal";
		File file = new File(Uri.parse(rtn).getPath());
		if (!file.exists()) {
			if (file.mkdirs()==false) {
				rtn = null;
			}
		}
		return rtn;
	}
	
	public static String getNewGalDir(String userid) {
		String root = Uri.parse(getGalRoot(userid)).getPath();
		long time = System.currentTimeMillis();
		File file = new File(root+"/"+String.valueOf(time));
		while (file.exists()) {
			time++;
			file = new File(root+"/"+String.valueOf(time));
		}
		file.mkdirs();
		return "file://"+file.getAbsolutePath();
	}
	
	//E-Book
	
	public static String getEboRoot(String userid) {
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		String rtn = root+"/ebo";
		File file = new File(Uri.parse(rtn).getPath());
		if (!file.exists()) {
			if (file.mkdirs()==false) {
				rtn = null;
			}
		}
		return rtn;
	}
	
	public static String getNewEboDir(String userid) {
		// Same naming scheme as getNewGalDir, under the e-book root.
		String root = Uri.parse(getEboRoot(userid)).getPath();
		long time = System.currentTimeMillis();
		File file = new File(root+"/"+String.valueOf(time));
		while (file.exists()) {
			time++;
			file = new File(root+"/"+String.valueOf(time));
		}
		file.mkdirs();
		return "file://"+file.getAbsolutePath();
	}
	
	//Music & Video
	
	public static String getMdcRoot(String userid) {
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		String rtn = root+"/mdc";
		File file = new File(Uri.parse(rtn).getPath());
		if (!file.exists()) {
			if (file.mkdirs()==false) {
				rtn = null;
			}
		}
		return rtn;
	}
	
	public static String getNewMdcDir(String userid) {
		String root = Uri.parse(getMdcRoot(userid)).getPath();
		long time = System.currentTimeMillis();
		File file = new File(root+"/"+String.valueOf(time));
		while (file.exists()) {
			time++;
			file = new File(root+"/"+String.valueOf(time));
		}
		file.mkdirs();
		return "file://"+file.getAbsolutePath();
	}	
	
	//Save image
	
	/**
	 * Get the directory of saved images.
	 * @param userid
	 * @return
	 */
	public static String getImageDir(String userid) {
		// Not created here; saveImage passes each target url through Utilities.prepareWriteFile
		// before writing.
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		return root+"/save/image";
	}
	public static boolean isImageFile(String url,String userid) {
		// Plain string prefix test against the image folder url, so only urls built the same way
		// match; getBoundedImage and getImage use it as their gate.
		return url.startsWith(getImageDir(userid));
	}
	public static String saveImage(String name1,String name2,Bitmap bitmap,String userid) {
		String rtn = null;
		// getUniqueName keeps a jpg, jpeg or png extension and otherwise appends jpg.
		String filename = getUniqueName(name1,name2,"jpg,jpeg,png","jpg");
		String dir = getImageDir(userid);
		if (dir!=null) {
			String url = dir+"/"+filename;
			File tFile = Utilities.prepareWriteFile(url);
			try {
				FileOutputStream os = new FileOutputStream(tFile);
				boolean r;
				try {
					// The format follows the url's extension through TorsalorImage.getFormat at
					// quality 90; a false compress result or any exception gives null.
					r = bitmap.compress(TorsalorImage.getFormat(url),90,os);
					os.flush();
				} finally {
					os.close();
				}
				if (!r) url = null;
				rtn = url;
			} catch (Exception e) {
				rtn = null;
			}
		}
		return rtn;
	}
	public static ArrayList<String> getSavedImages(String userid) {
		ArrayList<String> rtn = new ArrayList<String>();
		// A missing folder gives an empty list; entries are added in reverse of File.list order,
		// which itself has no guaranteed order.
		File root = new File(Uri.parse(getImageDir(userid)).getPath());
		if (!root.exists() || !root.isDirectory()) return rtn;
		String[] files = root.list();
		for (int i=files.length-1;i>=0;i--) {
			rtn.add("file://"+root.getAbsolutePath()+"/"+files[i]);
		}
		return rtn;
	}
	public static void removeAllSavedImages(String userid) {
		removeFiles(getImageDir(userid));
	}
	public static Bitmap getBoundedImage(Context context,String url,String userid) {
		Bitmap rtn = null;
		if (!isImageFile(url,userid)) return rtn;
		// The first pass reads only bounds; the sample size is the larger side divided by 480 with
		// integer division, at least 1. Worked: 2000x1500 gives max(3,4) = 4, decoding about
		// 500x375, while anything up to 959 pixels per side decodes at full size.
		int boundary = 480;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url.substring(7),opt);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = Math.max(1,Math.round(Math.max(opt.outHeight/boundary,opt.outWidth/boundary)));
		rtn = BitmapFactory.decodeFile(url.substring(7),opt);
		// Undecodable files fall back to the favicon resource; a url outside the image folder
		// returns null before any decoding.
		if (rtn==null) rtn = BitmapFactory.decodeResource(context.getResources(),R.drawable.favicon);
		return rtn;
	}
	public static Bitmap getImage(Context context,String url,String userid) {
		Bitmap rtn = null;
		if (!isImageFile(url,userid)) return rtn;
		// Decodes at full size with no bound, unlike getBoundedImage.
		rtn = BitmapFactory.decodeFile(url.substring(7));
		if (rtn==null) rtn = BitmapFactory.decodeResource(context.getResources(),R.drawable.favicon);
		return rtn;
	}
	
	//Logs
	
	/**
	 * Get the logs.
	 * @param userid
	 * @return
	 */
	public static String getLogDir(String userid) {
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		return root+"/log";
	}
	
	/**
	 * Write to log.
	 * @param url
	 * @param type 0 error, 1 exception, 2 message
	 * @param msg
	 * @param userid
	 * @return
	 */
	public static boolean log(String url,int type,String msg,String userid) {
		String dir = getLogDir(userid);
		// False when the sd root is unavailable.
		if (dir==null) return false;
		long now = System.currentTimeMillis();
		// One file per local day, named from the date text without dashes; each entry reads
		// [hh:mm:ss][type][url]msg.
		String date = new Date(now).toString().replace("-","");
		String time = new Time(now).toString();
		String typeString;
		switch (type) {
		case 0:
			typeString = "[Error]";
			break;
		case 1:
			typeString = "[Exception]";
			break;
		case 2:
			typeString = "[Message]";
			break;
		default:
			typeString = "[Unknown]";
		}
		final String content = "["+time+"]"+typeString+"["+url+"]"+msg;
		final String logFilePath = dir+"/"+date+".txt";
		// The whole file is read and rewritten with the new line appended, so each call costs the
		// full file size; the leading newline leaves the first line of a new file empty.
		byte[] bytes = Utilities.getContent(logFilePath);
		String logContent = (bytes==null)?"":(new String(bytes));
		logContent = logContent+"\n"+content;
		return Utilities.putContent(logFilePath,logContent.getBytes());
	}
	
	/**
	 * Clear all logs.
	 * @param userid
	 */
	public static void removeAllLogs(String userid) {
		removeFiles(getLogDir(userid));
	}
	
	//Download
	
	/**
	 * Get download dir.
	 * @param userid
	 * @return
	 */
	public static String getDownloadDir(String userid) {
		String root = getUpRootInSdCard(userid);
		if (root==null) return null;
		return root+"/download";
	}
	
	/**
	 * Get the config file of a download file.
	 * @param url
	 * @param filename
	 * @param userid
	 * @return
	 */
	public static String getDownloadConfig(String url,String filename,String userid) {
		// Companion .cfg beside the download file; null passes through when the download path is
		// rejected or the root is missing.
		String file = getDownloadFile(url,filename,userid);
		return (file==null)?null:(file+".cfg");
	}

	/**
	 * Get the path of a download file.
	 * @param url
	 * @param filename
	 * @param userid
	 * @return
	 */
	public static String getDownloadFile(String url,String filename,String userid) {
		url = PageSaver.getCleanedUrl(url);
		// Without a filename, the name is the text after the last slash of the cleaned url.
		String fn = (filename==null)?url.substring(url.lastIndexOf("/")+1):filename;
		String dir = getDownloadDir(userid);
		return (dir==null)?null:getDownloadChild(dir,fn);
	}
	
	private static String getDownloadChild(String dir,String name) {
		// Resolves both paths canonically and accepts the child only when it sits strictly inside
		// dir; a name such as ../x, an empty name or any IOException yields null.
		if (dir==null || name==null) return null;
		String child = dir+"/"+name;
		try {
			String basePath = new File(Uri.parse(dir).getPath()).getCanonicalPath();
			String childPath = new File(Uri.parse(child).getPath()).getCanonicalPath();
			if (!childPath.startsWith(basePath+File.separator)) return null;
		} catch (IOException e) {
			return null;
		}
		return child;
	}
	
	/**
	 * Remove a download file from sdcard.
	 * @param url
	 * @param filename
	 * @param userid
	 */
	public static void removeDownload(Context context,String url,String filename,String userid) {
		//Stop it if it's downloading.
		DownloadService.stopDownload(context,url);
		// The path comes from filename alone, not the url, and passes the same containment check;
		// a null or rejected name removes nothing, otherwise the file and its .cfg are both
		// deleted.
		String dir = getDownloadDir(userid);
		String file = getDownloadChild(dir,filename);
		if (file!=null) {
			removeFiles(file);
			removeFiles(file+".cfg");
		}
	}
	
	/**
	 * Clear all downloads.
	 * @param context
	 * @param userid
	 */
	public static void removeAllDownloads(Context context,String userid) {
		// Transfers are stopped before the download folder, including the folder itself, is
		// deleted.
		DownloadService.stopAllDownloads(context);
		removeFiles(getDownloadDir(userid));
	}
	
	//Upload
	
	/**
	 * Get the upload directory.
	 * @param userid
	 * @return
	 */
	public static String getUploadDir(String userid) {
		// Any exception while creating the folder is logged as type 1 and the path is still
		// returned.
		String root = getUpRootInSdCard(userid);
		String rtn = null;
		if (root!=null) rtn = root+"/upload";
		try {
			File file = new File(rtn.substring(7));
			if (!file.exists()) file.mkdirs();
		} catch (Exception e) {
			Storage.log("getUploadDir",1,e.getLocalizedMessage(),userid);
		}
		return rtn;
	}
	
	/**
	 * Get the config of upload task.
	 * @param id
	 * @param userid
	 * @return
	 */
	public static String getUploadConfig(String id,String userid) {
		// One config per task id inside the upload folder.
		return getUploadDir(userid)+"/"+id+".cfg";
	}
	
	//Later
	
	/**
	 * Get the file directory to save the pages for read later.
	 * @param userid
	 * @return
	 */
	public static String getLaterDir(String userid) {
		String root = getUpRootInSdCard(userid);
		// Not created here.
		if (root==null) return null;
		return root+"/later";
	}
	
	/**
	 * Get the html file path of a page for read later.
	 * @param url
	 * @param userid
	 * @return
	 */
	public static String getLaterHtml(String url,String userid) {
		String dir = getLaterDir(userid);
		// Html, config and files-folder paths all use the md5 of the url as given, so removeLater
		// can find them by that hash.
		return (dir==null)?null:(dir+"/"+Utilities.md5(url,true)+".html");
	}
	
	/**
	 * Get a non-html file path of a page for read later.
	 * @param url
	 * @param userid
	 * @return
	 */
	public static String getLaterNonHtml(String url,String userid) {
		// Hashes the cleaned url, unlike the other later paths, and takes the extension from the
		// last dot anywhere in it.
		url = PageSaver.getCleanedUrl(url);
		String dir = getLaterDir(userid);
		String ext;
		if (url.contains(".")) {
			ext = url.substring(url.lastIndexOf("."));
		} else {
			ext = "";
		}
		return (dir==null)?null:(dir+"/"+Utilities.md5(url,true)+ext);
	}
	
	/**
	 * Get the config file path of a page for read later.
	 * @param url
	 * @param userid
	 * @return
	 */
	public static String getLaterConfig(String url,String userid) {
		String dir = getLaterDir(userid);
		return (dir==null)?null:(dir+"/"+Utilities.md5(url,true)+".cfg");
	}
	
	/**
	 * Get the directory to save files of a page for read later.
	 * @param url
	 * @param userid
	 * @return
	 */
	public static String getLaterFilesDir(String url,String userid) {
		String dir = getLaterDir(userid);
		return (dir==null)?null:(dir+"/"+Utilities.md5(url,true));
	}
	
	/**
	 * Remove a later file.
	 * @param md5
	 * @param userid
	 */
	public static void removeLater(String md5,String userid) {
		// Every entry whose name contains the hash is removed, files and folders alike, covering
		// the html, cfg and files folder of one page.
		File file = new File(Uri.parse(getLaterDir(userid)).getPath());
		if (file!=null && file.exists() && file.isDirectory()) {
			String[] files = file.list();
			for (int i=files.length-1;i>=0;i--) {
				if (files[i].contains(md5)) removeFiles("file://"+file.getAbsolutePath()+"/"+files[i]);
			}
		}
	}
	
	/**
	 * Remove all later files.
	 * @param userid
	 */
	public static void removeAllLaters(String userid) {
		// Deletes the whole later folder, including the folder itself.
		removeFiles(getLaterDir(userid));
	}
	
}
