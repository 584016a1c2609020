/*
 * Keeps a user's friend list in a local SQLite table and in step with a remote friend service.
 * Each Friend mirrors one row: query and queryByName fill fields from the first eight columns plus
 * a profile starting at column 8, update replaces the row, and getAll and list read many rows for
 * one group. addBatch and mapping parse server replies made of semicolon-separated key=value pairs
 * into friends and save each one, while syncData sends one friend's fields to the server on a
 * background thread and feeds the reply back through mapping. Group keys are turned into display
 * strings and colours here too.
 */
package torsalor.up.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.user.Profile;
import torsalor.up.user.User;
import torsalor.up.widget.PinYin;

public class Friend extends DatabaseInterface {
	
	/**
	 * Built-in keys stored in the groupname column; any other value there is a user-made group
	 * name.
	 */
	public final static String GROUP_BLACKLIST = "blacklist";
	public final static String GROUP_DEFAULT = "default";
	public final static String GROUP_CONTACT = "contact";
	public final static String GROUP_KNOWME = "knowme";
	
	/**
	 * Maps a stored group key to display text: null means all groups, each built-in key gets its
	 * localized string, and any other value is returned unchanged, so "Work" comes back as "Work".
	 */
	public static String getGroupName(Context context, String rtn) {
		if (rtn == null) {
			rtn = context.getString(R.string.group_all);
		} else if (rtn.equals(GROUP_DEFAULT)) {
			rtn = context.getString(R.string.group_default);
		} else if (rtn.equals(GROUP_BLACKLIST)) {
			rtn = context.getString(R.string.group_blacklist);
		} else if (rtn.equals(GROUP_CONTACT)) {
			rtn = context.getString(R.string.group_contactlist);
		} else if (rtn.equals(GROUP_KNOWME)) {
			rtn = context.getString(R.string.group_knowmelist);
		}
		return rtn;
	}
	
	/**
	 * Same mapping as getGroupName but uses the short strings for the default and knowme groups,
	 * and falls back to the raw groupname for custom groups.
	 */
	public String getShortGroupName() {
		String rtn;
		if (groupname == null) {
			rtn = user.mContext.getString(R.string.group_all);
		} else if (groupname.equals(GROUP_DEFAULT)) {
			rtn = user.mContext.getString(R.string.group_default_short);
		} else if (groupname.equals(GROUP_BLACKLIST)) {
			rtn = user.mContext.getString(R.string.group_blacklist);
		} else if (groupname.equals(GROUP_CONTACT)) {
			rtn = user.mContext.getString(R.string.group_contactlist);
		} else if (groupname.equals(GROUP_KNOWME)) {
			rtn = user.mContext.getString(R.string.group_knowmelist_short);
		} else {
			rtn = groupname;
		}
		return rtn;
	}
	
	/**
	 * Null and the blacklist both give black, each other built-in key has its own fixed colour,
	 * and every custom group shares one colour.
	 */
	public int getGroupNameColor() {
		int rtn = Color.BLACK;
		if (groupname != null) {
			if (groupname.equals(GROUP_DEFAULT)) {
				rtn = Color.LTGRAY;
			} else if (groupname.equals(GROUP_BLACKLIST)) {
				rtn = Color.BLACK;
			} else if (groupname.equals(GROUP_CONTACT)) {
				rtn = Color.parseColor("#BD863C");
			} else if (groupname.equals(GROUP_KNOWME)) {
				rtn = Color.parseColor("#2B94C6");
			} else {
				rtn = Color.parseColor("#1D9E8B");
			}
		}
		return rtn;
	}
	
	public static String TABLE = "friend";
	/**
	 * Column order matters: indexes 0–7 are read positionally by query, queryByName and getAll and
	 * bound by the eight placeholders in update, and everything from sex onward belongs to the
	 * profile, read from index 8 and written by prepareDbString, so reordering columns breaks all
	 * of these.
	 */
	public static String COLUMNS =
		"id TEXT"+","+
		"name TEXT"+","+
		"nickname TEXT"+","+
		"star int"+","+
		"groupname TEXT"+","+
		"add_date TEXT"+","+
		"last_share TEXT"+","+
		"last_share_date long"+","+
		"sex int"+","+
		"birthday TEXT"+","+
		"country TEXT"+","+
		"city TEXT"+","+
		"slogan TEXT"+","+
		"photo TEXT"+","+
		"email TEXT"+","+
		"phone_number TEXT"+","+
		"im TEXT"+","+
		"grade int"+","+
		"score int"+","+
		"money int"+","+
		"property int"+","+
		"create_date TEXT"+","+
		"login_times int"+","+
		"last_login TEXT";
	
	public final User user;
	public String id = null;
	public String name = null;
	/**
	 * Empty by default; update replaces a blank nickname with name before saving.
	 */
	public String nickname = "";
	public int star = 0;
	/**
	 * Besides naming a group, getAll reads null as every group but the blacklist and a blank value
	 * as friends who have shared.
	 */
	public String groupname = GROUP_DEFAULT;
	public String add_date = "";
	public String last_share;
	public long last_share_date;
	/**
	 * Cache filled lazily by CompratorForFriend so the pinyin lookup runs once per friend.
	 */
	public String firstLetter = null;
	public final Profile profile;
	
	public Friend(User user) {
		this.user = user;
		profile = new Profile();
	}
	
	public Friend(User user, String id, String name) {
		this.user = user;
		this.id = id;
		this.name = name;
		profile = new Profile();
	}
	
	/**
	 * Loads the ShareContent whose _id is last_share; returns null when its fromId is empty or
	 * when any step throws.
	 */
	public ShareContent getLastContent() {
		try {
			ShareContent content = new ShareContent(user);
			content._id = this.last_share;
			content.query();
			if (!content.fromId.equals("")) return content;
			return null;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public boolean isStarred() {
		return (star == 1);
	}
	
	public boolean add() {
		return update();
	}
	
	/**
	 * Works as an upsert: the row matching id and name is deleted, with errors ignored so a
	 * missing row does not stop the insert, then a fresh row is inserted. String.valueOf turns a
	 * null field into the text "null" in the row.
	 */
	public boolean update() {
		SQLiteDatabase db = user.getDatabase();
		try{
			db.execSQL("DELETE FROM "+TABLE+" WHERE id=? and name=?;", new Object[]{String.valueOf(id), String.valueOf(name)});
		} catch (Exception ex) {
		}
		try{
			if (this.nickname == null || this.nickname.trim().equals("")) {
				nickname = name;
			}
			// The eight friend fields are bound as parameters; the profile's values are appended
			// into the statement text by prepareDbString.
			db.execSQL("INSERT INTO "+TABLE+
				" VALUES (?,?,?,?,?,?,?,?"+
				","+profile.prepareDbString()+
				");",
				new Object[]{
					String.valueOf(id), String.valueOf(name), String.valueOf(nickname), Integer.valueOf(star),
					String.valueOf(groupname), String.valueOf(add_date), String.valueOf(last_share), Long.valueOf(last_share_date)
				}
			);
		} catch (Exception ex) {
			// On insert failure the error is logged, the database closed and false returned.
			Storage.log(this.getClass().getName()+".update", 1, ex.getLocalizedMessage(), user.id);
			db.close();
			return false;
		}
		db.close();
		return true;
	}
	
	/**
	 * Deletes only the row matching both id and name; failures are logged, not thrown.
	 */
	public void remove() {
		try {
			SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM "+TABLE+" WHERE id=? and name=?;", new Object[]{String.valueOf(id), String.valueOf(name)});
		    db.close();
		} catch (Exception ex) {
			Storage.log(this.getClass().getName()+".remove", 1, ex.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Reloads the friend by id so its other fields survive, sets the share fields, saves locally,
	 * then syncs with updateLastShare true, which sends at once instead of after the delay; both
	 * callbacks do nothing.
	 */
	public static void updateLastShare(final User user, String id, String last_share, long last_share_date) {
		Friend friend = new Friend(user);
    	friend.id = id;
    	friend.query();
    	friend.last_share = last_share;
    	friend.last_share_date = last_share_date;
    	friend.update();
    	friend.syncData(
    		new Runnable(){@Override
			public void run() {}
		},
    		new User.OnServerReturn() {@Override
			public void run(String value) {}
    		},
    		true
    	);
	}
	
	/**
	 * Looks up the first row with this id; when none exists the fields keep their current values.
	 */
	public void query() {
		try{
		    SQLiteDatabase db = user.getDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * from "+TABLE+" WHERE  id=? limit 1;", new String[]{String.valueOf(id)});
	    	if(cursor.getCount()!=0){
	    		cursor.moveToFirst();
	    		this.id = cursor.getString(0);
	    		this.name = cursor.getString(1);
	    		this.nickname = cursor.getString(2);
	    		this.star = cursor.getInt(3);
	    		this.groupname = cursor.getString(4);
	    		this.add_date = cursor.getString(5);
	    		this.last_share = cursor.getString(6);
	    		this.last_share_date = cursor.getLong(7);
	    		this.profile.set(cursor, 8);
	    	}
	    	cursor.close();
	    	db.close();
		} catch (Exception ex) {
			Storage.log(this.getClass().getName()+".query", 1, ex.getLocalizedMessage(), user.id);			
		}
	}
	
	/**
	 * Same as query but matched by name; errors are logged under the ".query" label.
	 */
	public void queryByName() {
		try{
		    SQLiteDatabase db = user.getDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * from "+TABLE+" WHERE  name=? limit 1;", new String[]{String.valueOf(name)});
	    	if(cursor.getCount()!=0){
	    		cursor.moveToFirst();
	    		this.id = cursor.getString(0);
				this.name = cursor.getString(1);
				this.nickname = cursor.getString(2);
				this.star = cursor.getInt(3);
				this.groupname = cursor.getString(4);
				this.add_date = cursor.getString(5);
				this.last_share = cursor.getString(6);
				this.last_share_date = cursor.getLong(7);
				this.profile.set(cursor, 8);
	    	}
	    	cursor.close();
	    	db.close();
		} catch (Exception ex) {
			Storage.log(this.getClass().getName()+".query", 1, ex.getLocalizedMessage(), user.id);			
		}
	}
	
	/**
	 * Deletes every row of the table, whatever this instance holds.
	 */
	public void clear() {
		try {
			SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM "+TABLE+";");
		    db.close();
		} catch (Exception ex) {
			Storage.log(this.getClass().getName()+".clear", 1, ex.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Collects the distinct group names, skipping the four built-in keys, then appends the
	 * built-ins in the fixed order default, knowme, contact, blacklist even when no row uses them.
	 * If reading fails, only what was collected so far is returned, without the built-ins.
	 */
	public static ArrayList<String> getExistingGroup(User user) {
		ArrayList<String> rtn = new ArrayList<String>();
		try {
			final SQLiteDatabase db = user.getDatabase();
			Cursor cursor = db.rawQuery("SELECT groupname from "+TABLE+" group by groupname;", null);
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				String group = cursor.getString(0);
				if (group.equals(GROUP_DEFAULT)) continue;
				if (group.equals(GROUP_BLACKLIST)) continue;
				if (group.equals(GROUP_CONTACT)) continue;
				if (group.equals(GROUP_KNOWME)) continue;
				rtn.add(group);
			}
			cursor.close();
			db.close();
		} catch(Exception ex) {
			Storage.log("Friend.getExistingGroup", 1, ex.getLocalizedMessage(), user.id);
			return rtn;
		}
		rtn.add(GROUP_DEFAULT);
		rtn.add(GROUP_KNOWME);
		rtn.add(GROUP_CONTACT);
		rtn.add(GROUP_BLACKLIST);
		return rtn;
	}
	
	/**
	 * Chooses one of three queries from this instance's groupname, then builds a Friend per row
	 * using the same column indexes as query.
	 */
	public ArrayList<DatabaseInterface> getAll() {
		ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			SQLiteDatabase db = user.getDatabase();
			Cursor cursor = null;
			if (groupname == null) {
				//Every group except the blacklist
				cursor = db.rawQuery("SELECT * from "+TABLE+" where groupname!='"+GROUP_BLACKLIST+"' ;", null);
			} else if (groupname.trim().equals("")) {
				//Friends who have shared, newest share first
				cursor = db.rawQuery("SELECT * from "+TABLE+" where last_share_date!=0 order by last_share_date DESC;", null);
			} else {
				cursor = db.rawQuery("SELECT * from "+TABLE+" where groupname=?;", new String[]{groupname});
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				Friend friend = new Friend(user);
				friend.id = cursor.getString(0);
				// The user's own record is left out of every list.
				if (friend.id.equals(user.id)) continue;
				friend.name = cursor.getString(1);
				friend.nickname = cursor.getString(2);
				friend.star = cursor.getInt(3);
				friend.groupname = cursor.getString(4);
				friend.add_date = cursor.getString(5);
				friend.last_share = cursor.getString(6);
				friend.last_share_date = cursor.getLong(7);
				friend.profile.set(cursor, 8);
				rtn.add(friend);
			}
			cursor.close();
		    db.close();
		} catch (Exception ex) {
			Storage.log(this.getClass().getName()+".getAll", 1, ex.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
	/**
	 * Downloads the whole friend list, ignoring log messages, and hands the body to addBatch to
	 * store.
	 */
	public static String refreshAll(final User user) {
		String url = "http://up3.sharehub.example/user/friendAll.php?"+user.getUrlGetArgu();
		String temp = Utilities.getContent(user.mContext, url, new LogListeners.LogListener() {@Override
		public void run(Context context, Browser browser, int type, String message) {
		}}, "UTF-8");
		return addBatch(user, temp);
	}
	
	public static String addBatch(final User user, String temp) {
		return addBatch(user, temp, null);
	}
	
	/**
	 * Expects CRLF-separated lines, each a map such as "id=12;name=ann" that becomes one saved
	 * friend. Returns "" after processing, the weak-network message for a null or blank reply, and
	 * a reply with no CRLF unchanged as a server message. A non-null addedFriend is cleared and
	 * then receives each saved friend.
	 */
	public static String addBatch(final User user, String temp, ArrayList<Friend> addedFriend) {
		if (temp == null || temp.trim().equals("")) return TorsalorLanguage.MESSAGE_WEAK_NETWORK;
		if (!temp.contains("\r\n")) return temp;
		String[] users = temp.split("\r\n");		
		if (users.length == 0) return TorsalorLanguage.MESSAGE_WEAK_NETWORK;
		if (addedFriend != null) addedFriend.clear();
		for (int i=0; i < users.length; i++) {
			final String rtn = users[i];
			if (rtn == null || rtn.trim().equals("")) continue;
			Friend friend = new Friend(user);
			final HashMap<String, String> info = Utilities.string2map(rtn, ";", "=", false);
			if (info == null) continue;
			// Lines without an id are skipped; other missing keys leave null fields, while star
			// and last_share_date default to 0.
			if (!info.containsKey("id")) continue;
			friend.id = info.get("id");
			friend.name = info.get("name");
			friend.nickname = info.get("nickname");
			friend.star = Utilities.getInt(info.get("star"), 0);
			friend.groupname = info.get("groupname");
			friend.add_date = info.get("add_date");
			friend.last_share = info.get("last_share");
			friend.last_share_date = Utilities.getLong(info.get("last_share_date"), 0L);
			friend.profile.set(info);
			friend.update();
			if (addedFriend != null) addedFriend.add(friend);
		}
		return "";
	}
	
	/**
	 * Fetches one record from url into this instance and saves it. Returns "" on success, the
	 * weak-network message when nothing came back, or the raw reply when it has no id, which
	 * syncData treats as failure.
	 */
	public String mapping(String url) {
		String rtn = Utilities.getContent(user.mContext, url, new LogListeners.LogListener() {@Override
		public void run(Context context, Browser browser, int type, String message) {
		}}, "UTF-8");
		if (rtn == null) {
			return TorsalorLanguage.MESSAGE_WEAK_NETWORK;
		} else {
			final HashMap<String, String> info = Utilities.string2map(rtn, ";", "=", false);
			if (info == null) return rtn;
			if (!info.containsKey("id")) return rtn;
			id = info.get("id");
			name = info.get("name");
			nickname = info.get("nickname");
			star = Utilities.getInt(info.get("star"), 0);
			groupname = info.get("groupname");
			add_date = info.get("add_date");
			last_share = info.get("last_share");
			last_share_date = Utilities.getLong(info.get("last_share_date"), 0L);
			profile.set(info);
			update();
			return "";
		}
	}
	
	/**
	 * Left-pads with zeros to ten characters, so "123" becomes "0000000123"; longer ids are
	 * returned unchanged and a null id gives "--".
	 */
	public String getFormattedId() {
		if (this.id == null) return "--";
		String rtn = id;
    	while(rtn.length()<10) {
    		rtn = "0"+rtn;
    	}
    	return rtn;
	}
	
	public void syncData(Runnable runnable, User.OnServerReturn fail) {
		syncData(runnable, fail, false);
	}
	
	/**
	 * Nickname and groupname are escaped twice while id and name go in as they are; the share
	 * fields are added only when updateLastShare is set. The request runs on a new thread: any
	 * reply other than "" is logged and passed to fail on that thread, and success posts runnable
	 * to the UI thread, which requires user.mContext to be an Activity.
	 */
	public void syncData(final Runnable runnable, final User.OnServerReturn fail, final boolean updateLastShare) {
		String url = "http://up3.sharehub.example/user/friendSync.php?"+user.getUrlGetArgu()+
		"&friendid="+this.id+
		"&friendname="+this.name+
		"&nickname="+Escape.escape(Escape.escape(this.nickname))+
		"&star="+this.star+
		"&groupname="+Escape.escape(Escape.escape(this.groupname));
		if (updateLastShare) {
			url += "&lastShare="+this.last_share+
			"&lastShareDate="+this.last_share_date;
		}
		final String theUrl = url;
		Runnable theRunnable = new Runnable() {@Override
		public void run() {
			new Thread() {@Override
			public void run() {
				String rtn = mapping(theUrl);
				if (rtn == null || !rtn.equals("")) {
					Storage.log("Friend.sync", 0, rtn, id);
					if (fail != null) fail.run(rtn);
				} else {
					if (runnable != null) ((Activity)user.mContext).runOnUiThread(runnable);
				}
			}}.start();
		}};
		if (updateLastShare) {
			theRunnable.run();
		} else {
			// Without updateLastShare the send waits one second; new Handler() binds to the
			// calling thread, so that thread needs a Looper.
			new Handler().postDelayed(theRunnable, 1000L);
		}
	}
	
	/**
	 * Reads the group through getAll, then sorts it by nickname with CompratorForFriend.
	 */
	public static ArrayList<Friend> list(User user, String groupname){
		Friend obj = new Friend(user);
		obj.groupname = groupname;
		ArrayList<DatabaseInterface> tmp = obj.getAll();
		Friend[] records = new Friend[tmp.size()];
		for (int i = 0; i < records.length; i++) {
			final Friend record = (Friend) tmp.get(i);
			records[i] = record;
		}
		Arrays.sort(records, new CompratorForFriend());
		ArrayList<Friend> rtn = new ArrayList<Friend>();
		for (int i = 0; i < records.length; i++) {
			rtn.add(records[i]);
		}
		return rtn;
	}
	
	/**
	 * Friends are equal when their ids match; with a null id only the same instance counts as
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) return true;
		if (!(obj instanceof Friend)) return false;
		Friend friend = (Friend) obj;
		if (this.id == null) return false;
		if (!this.id.equals(friend.id)) return false;
		return true;
	}
	
	@Override
    public String toString() {
		return "["+this.id+"/"+this.name+"]";
	}
	
	/**
	 * Reverses concatenated toString output: "[1/ann][2/bob]" loses its outer brackets, splits on
	 * "][" into "1/ann" and "2/bob", and each gives a Friend with that id and name, then query
	 * fills the rest from the table. Pieces with fewer than two parts are skipped.
	 */
	public static ArrayList<Friend> parse(User user, String str) {
		ArrayList<Friend> rtn = new ArrayList<Friend>();
		if (str == null || str.trim().length() == 0) return rtn;
		while(str.startsWith("[")) {
			str = str.substring(1);
		}
		while(str.endsWith("]")) {
			str = str.substring(0, str.length()-1);
		}
		String[] arr = str.split("\\]\\[");
		for (int i=0; i < arr.length; i++) {
			String[] friendStr = arr[i].split("\\/");
			if (friendStr.length >= 2) {
				Friend friend = new Friend(user, friendStr[0], friendStr[1]);
				friend.query();
				rtn.add(friend);
			}
		}
		return rtn;
	}
	
	/**
	 * Orders friends by the first pinyin letter of their nickname; when the letters match ignoring
	 * case, the whole nicknames are compared with a Chinese collator, and the result is reduced to
	 * -1, 0 or 1.
	 */
	public static class CompratorForFriend implements Comparator<Friend> {
        private final Collator mCollator = Collator.getInstance(Locale.CHINA);
        @Override
        public int compare(Friend f1, Friend f2) {
        	if (f1.firstLetter == null) {
        		f1.firstLetter = PinYin.getFirst(f1.nickname);
        	}
        	if (f2.firstLetter == null) {
        		f2.firstLetter = PinYin.getFirst(f2.nickname);
        	}
        	long diff = 0;
        	if (f1.firstLetter.equalsIgnoreCase(f2.firstLetter)) {
        		diff = mCollator.compare(f1.nickname, f2.nickname);
        	} else {
        		diff = mCollator.compare(f1.firstLetter, f2.firstLetter);
        	}
        	return diff>0?1:diff==0?0:-1;
        }
        @Override
        public boolean equals(Object obj) {
        	return true;
        }
    }
}
