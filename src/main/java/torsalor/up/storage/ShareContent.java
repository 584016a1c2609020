/*
 * Models one share message between the current user and a friend and stores it as a row in the
 * user's SQLite "shares" table, while ShareAttachment stores its attachments linked by shareId. A
 * draft built from a message and attachments is passed to prepareSend, which stores one copy per
 * friend; send then posts all copies in one request, with any attachment files, through Uploader.
 * parse rebuilds an incoming share from a server "key=value;" string. The update, query, remove
 * and getAll methods read and write columns by position, so the column order in COLUMNS must match
 * every INSERT and cursor index.
 */
package torsalor.up.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.user.User;
import torsalor.up.widget.CachableDrawableGetter;
import torsalor.up.widget.Uploader;

public class ShareContent extends DatabaseInterface {

	/**
	 * Values stored in the status column: prepareSend stores ONGOING, parse sets WAITING_RECEIVE,
	 * a tap by the recipient sets READ, and getNumberOfNewReceivedMessage counts SUCCEED rows.
	 */
	public static final int STATUS_NONE = -1;
	public static final int STATUS_WAITING_RECEIVE = 0;
	public static final int STATUS_ONGOING = 1;
	public static final int STATUS_SUCCEED = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_READ = 4;

	/**
	 * Markers at the start of the message text that getMessage strips or, for SYSTEM_NOTICE,
	 * replaces with a localized notice; TAG_FORWARD_MODE may appear anywhere in the text.
	 */
	public static final String PREFIX_NO_NOTIFY = "[NO_NOTIFY]";
	public static final String PREFIX_SILENT_NOTIFY = "[SILENT_NOTIFY]";
	public static final String PREFIX_SYSTEM_NOTICE = "[SYSTEM_NOTICE]";
	public static final String TAG_FORWARD_MODE = "[FORWARD_MODE]";
	/**
	 * Notice bodies that follow PREFIX_SYSTEM_NOTICE; the text after the colon is appended to the
	 * localized notice string.
	 */
	public static final String CONTENT_KNOWME_FOUND = "friend_knowme_found:";
	public static final String CONTENT_DEFAULT_FOUND = "friend_default_found:";

	public static String TABLE = "shares";
	/**
	 * This column order is the order of the ten INSERT placeholders in update and of cursor
	 * indexes 0 to 9 in query, getAll and remove.
	 */
	public static String COLUMNS = "_id TEXT PRIMARY KEY," + "status int," + "sessionId TEXT," + "fromId TEXT," + "fromName TEXT," + "fromDate long," + "toId TEXT," + "toName TEXT," + "toDate long," + "message TEXT";

	public final User user;
	public String _id = null;
	public int status = STATUS_NONE;
	public String sessionId = "";
	public String fromId = "";
	public String fromName = "";
	public long fromDate = -1;
	public String toId = "";
	public String toName = "";
	public long toDate = -1;
	public String message = "";
	/**
	 * Not written by update; each attachment is saved on its own, linked through its shareId to
	 * this _id.
	 */
	public ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();

	/**
	 * Filled only by parse and shown only by toString; neither field has a column in the table.
	 */
	public long serverId = -1;
	public String serverPath = null;

	public ShareContent(User user) {
		super();
		this.user = user;
	}

	/**
	 * Copies the elements into this object's own list, so later additions to the caller's list do
	 * not reach this share; a null message becomes "".
	 */
	public ShareContent(User user, final String message, final ArrayList<ShareAttachment> attachments) {
		super();
		this.user = user;
		this.message = (message == null) ? "" : message;
		if ((attachments != null) && (attachments.size() > 0)) {
			for (int i = 0; i < attachments.size(); i++) {
				this.attachments.add(attachments.get(i));
			}
		}
	}

	public static ShareContent getSingleFileShareContent(final User user, final String file) {
		final ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
		String fileName = file.substring(file.lastIndexOf("/") + 1);
		attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_FILE, file, fileName, null));
		return new ShareContent(user, null, attachments);
	}

	public static ShareContent getSingleLinkShareContent(final User user, final String link, final String title, final String icon) {
		final ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
		attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_LINK, link, title, icon));
		return new ShareContent(user, null, attachments);
	}

	/**
	 * Stamps this draft with the sender and one fromDate, then for each friend stores a separate
	 * row with fresh attachment copies and records it as that friend's last share. A null or empty
	 * friend list returns an empty list and leaves the draft's sender fields untouched.
	 */
	public ArrayList<ShareContent> prepareSend(final ArrayList<Friend> friends) {
		final ArrayList<ShareContent> contents = new ArrayList<ShareContent>();
		if ((friends != null) && (friends.size() != 0)) {
			this.fromId = user.id;
			this.fromName = user.name;
			this.fromDate = System.currentTimeMillis();
			for (int i = 0; i < friends.size(); i++) {
				final Friend friend = friends.get(i);
				final ShareContent content = new ShareContent(user);
				// The friend index keeps ids distinct within one send: user "u1", fromDate 1000
				// and the third friend give "u1_1000_2".
				content._id = user.id + "_" + this.fromDate + "_" + i;
				content.sessionId = this.sessionId;
				content.status = STATUS_ONGOING;
				content.fromId = user.id;
				content.fromName = user.name;
				content.fromDate = this.fromDate;
				content.toId = friend.id;
				content.toName = friend.name;
				content.toDate = -1;
				content.message = this.message;
				content.attachments = new ArrayList<ShareAttachment>();
				// The row is stored while its attachment list is still empty; update never writes
				// attachments, so each copy below is saved by its own update.
				content.update();
				if ((this.attachments != null) && (this.attachments.size() > 0)) {
					for (int j = 0; j < this.attachments.size(); j++) {
						final ShareAttachment source = this.attachments.get(j);
						final ShareAttachment attachment = new ShareAttachment(user, source.type, source.path, source.title, source.icon);
						content.attachments.add(attachment);
						// For fromDate 1000, friend index 1 and attachment index 2, this gives
						// 1000 + 1 + 200 = 1201.
						attachment._id = this.fromDate + i + (j * 100);
						attachment.shareId = content._id;
						attachment.update();
					}
				}
				// Points the friend's last share at this copy and its send time.
				friend.last_share = content._id;
				friend.last_share_date = this.fromDate;
				friend.update();
				contents.add(content);
			}
		}
		return contents;
	}

	/**
	 * Joins one "[toId/toName/_id]" block per share, for example
	 * "[f1/n1/u1_1000_0][f2/n2/u1_1000_1]", and returns "" for a null or empty list.
	 */
	public String contents2string(final ArrayList<ShareContent> contents) {
		String rtn = "";
		if ((contents != null) && (contents.size() != 0)) {
			for (int i = 0; i < contents.size(); i++) {
				final ShareContent content = contents.get(i);
				rtn += "[" + content.toId + "/" + content.toName + "/" + content._id + "]";
			}
		}
		return rtn;
	}

	/**
	 * Sends one request for all recipients. sessionId, fromDate and message come from this draft,
	 * so prepareSend must run first to set fromDate. The recipient list comes from contents, and
	 * the server reply goes to onServerReturn.
	 */
	public void send(final ArrayList<ShareContent> contents, final Uploader.UploaderProgressListener uploaderProgressListener, final User.OnServerReturn onServerReturn) {
		final String url = "https://up2.sharehost.example/shareAdd.php";
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("sessionId", this.sessionId);
		post.put("fromId", user.id);
		post.put("fromName", user.name);
		post.put("fromPassword", user.password);
		post.put("fromDate", String.valueOf(this.fromDate));
		post.put("toUsers", ShareContent.this.contents2string(contents));
		post.put("message", Escape.escape(this.message));

		// files
		final ArrayList<String> fileList = new ArrayList<String>();
		// Attachment descriptions are joined with CRLF and escaped as one field, while the files
		// to upload are gathered into fileList.
		if (this.attachments.size() > 0) { // attachments:
			String attachmentStr = "";
			for (int i = 0; i < this.attachments.size(); i++) {
				final ShareAttachment attachment = this.attachments.get(i);
				if (attachmentStr.length() > 0) {
					attachmentStr += "\r\n";
				}
				attachmentStr += attachment.toString();
				switch (attachment.type) {
				case ShareAttachment.TYPE_FILE:
					if (attachment.path.toLowerCase().startsWith("file://")) {
						fileList.add(attachment.path);
					}
					break;
				case ShareAttachment.TYPE_AUDIO:
				case ShareAttachment.TYPE_PHOTO:
				case ShareAttachment.TYPE_VIDEO:
				case ShareAttachment.TYPE_FINGERDRAWING:
					// Audio, photo, video and finger-drawing attachments are always queued for
					// upload by path.
					fileList.add(attachment.path);
					break;
				}
			}
			post.put("attachments", Escape.escape(attachmentStr));
		}
		// Stays null when there is nothing to upload.
		String[] files = null;
		if (fileList.size() > 0) {
			files = new String[fileList.size()];
			for (int i = 0; i < files.length; i++) {
				files[i] = fileList.get(i);
			}
		}
		// Forwards the uploader's log messages to Storage.log, tagged with the user id.
		final Uploader uploader = new Uploader(user.mContext, new LogListeners.LogListener() {
			@Override
			public void run(final Context context, final Browser browser, final int type, final String message) {
				Storage.log("ShareContent.send", type, message, ShareContent.this.user.id);
			}
		}, uploaderProgressListener, onServerReturn);
		// A fresh config path under the user's share directory for each send, named with the
		// current time string.
		final String configPath = Storage.getSharePath(user.id) + "/out_" + Storage.getTimeString() + ".cfg";
		uploader.start(post, files, url, configPath, true);
	}

	@Override
	public String toString() {
		String tmp = "id:" + _id;
		tmp += "<br>server:" + serverId + "/" + serverPath;
		tmp += "<br>from:" + fromId + "/" + fromName + "/" + fromDate;
		tmp += "<br>to:" + toId + "/" + toName + "/" + toDate;
		tmp += "<br>message:" + message;
		if ((attachments != null) && (attachments.size() > 0)) {
			for (int i = 0; i < attachments.size(); i++) {
				final ShareAttachment attachment = attachments.get(i);
				tmp += "<br>attachments:shareId=" + attachment.shareId + ";type=" + attachment.type + ";path=" + attachment.path + ";title=" + attachment.title + ";icon=" + attachment.icon + ";";
			}
		}
		return tmp;
	}

	/**
	 * Reads ";"-separated "key=value" pairs and marks the share as received by the current user,
	 * with toDate set to now. Message and attachments arrive escaped and are unescaped here. When
	 * string2map returns null, the object is returned unchanged. Missing keys leave null strings,
	 * and the dates fall back to -1.
	 */
	public ShareContent parse(final String string) {
		final HashMap<String, String> map = Utilities.string2map(string, ";", "=", false);
		if (map != null) {
			this.serverId = Utilities.getLong(map.get("serverId"), -1);
			this.serverPath = map.get("serverPath");
			this._id = map.get("clientId");
			this.status = STATUS_WAITING_RECEIVE;
			this.sessionId = map.get("sessionId");
			this.fromId = map.get("fromId");
			this.fromName = map.get("fromName");
			this.fromDate = Utilities.getLong(map.get("fromDate"), -1);
			this.toId = user.id;
			this.toName = user.name;
			this.toDate = System.currentTimeMillis();
			this.message = Escape.unescape(map.get("message"));
			// The attachments are linked to the share through clientId, which becomes this._id.
			this.attachments = ShareAttachment.parseAll(user, this._id, Escape.unescape(map.get("attachments")));
		}
		return this;
	}

	/**
	 * Deletes every row in which toId is either sender or recipient, which is the whole
	 * conversation with that id, and resets the friend's last share to "" and 0. Only the
	 * attachments held in this object's list are removed.
	 */
	public void removeSession() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			// Both placeholders take toId, so rows are matched in either direction.
			db.execSQL("DELETE FROM " + TABLE + " WHERE toId=? or fromId=?;", new Object[] { String.valueOf(this.toId), String.valueOf(this.toId) });
			db.close();
			Friend.updateLastShare(user, this.toId, "", 0);
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".removeSession", 1, e.getLocalizedMessage(), user.id);
		}
		if ((this.attachments != null) && (this.attachments.size() > 0)) {
			for (int i = 0; i < this.attachments.size(); i++) {
				final ShareAttachment attachment = this.attachments.get(i);
				attachment.remove();
			}
			this.attachments.clear();
		}
	}

	@SuppressWarnings("deprecation")
	public View getMessageView(final int maxWidth, final int maxHeight, final int textSize) {
		final TextView text = new TextView(user.mContext);
		text.setTextSize(textSize);
		text.setTextColor(Color.DKGRAY);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setSingleLine(false);
		if (maxWidth > 0) {
			text.setMaxWidth(maxWidth);
		}
		if (maxHeight > 0) {
			text.setMaxHeight(maxHeight);
		}
		text.setText(Html.fromHtml(this.getMessage(), new CachableDrawableGetter(user), null));
		return text;
	}

	/**
	 * Returns the display text. Paragraph tags and the forward tag are removed first, then at most
	 * one leading prefix is handled. "[SYSTEM_NOTICE]friend_default_found:x" becomes the
	 * notice_default_found string plus " x", an unknown notice body becomes "Error.", and null or
	 * blank text gives "".
	 */
	public String getMessage() {
		String text = "";
		if ((this.message == null) || (this.message.trim().equals(""))) {
			text = "";
		} else {
			// Stripping happens before the prefix checks, so "<p>[NO_NOTIFY]hi" is still
			// recognized and shown as "hi".
			text = this.message.replace("<p>", "").replace("</p>", "").replace("<p dir=ltr>", "");
			if (text.contains(TAG_FORWARD_MODE)) {
				text = text.replace(TAG_FORWARD_MODE, "");
			}
			if (text.startsWith(PREFIX_SYSTEM_NOTICE)) {
				final String content = text.substring(PREFIX_SYSTEM_NOTICE.length());
				if (content.startsWith(CONTENT_KNOWME_FOUND)) {
					text = user.mContext.getString(R.string.notice_knowme_found) + " " + content.substring(CONTENT_KNOWME_FOUND.length());
				} else if (content.startsWith(CONTENT_DEFAULT_FOUND)) {
					text = user.mContext.getString(R.string.notice_default_found) + " " + content.substring(CONTENT_DEFAULT_FOUND.length());
				} else {
					text = "Error.";
				}
			} else if (text.startsWith(PREFIX_NO_NOTIFY)) {
				text = text.substring(PREFIX_NO_NOTIFY.length());
			} else if (text.startsWith(PREFIX_SILENT_NOTIFY)) {
				text = text.substring(PREFIX_SILENT_NOTIFY.length());
			}
		}
		return text;
	}

	/**
	 * Picks the tap handler for this share. By default a tap marks a received share READ and
	 * refreshes the list; shares sent by the current user keep their status. The checks here read
	 * the raw stored message, not the stripped text.
	 */
	public UpDialog.OnMotionEvent getMessageClickMotionEvent(final ShareList dialog) {
		UpDialog.OnMotionEvent event = new UpDialog.OnMotionEvent() {
			@Override
			public void run(final MotionEvent event) {
				if (!ShareContent.this.fromId.equals(user.id)) {
					ShareContent.this.status = ShareContent.STATUS_READ;
					ShareContent.this.update();
					dialog.justRefresh();
				}
			}
		};
		if (this.message != null) {
			// The forward tag is tested first, so it takes precedence over a system-notice prefix.
			if (this.message.contains(TAG_FORWARD_MODE)) {
				event = new UpDialog.OnMotionEvent() {
					@Override
					public void run(final MotionEvent event) {
						if (!ShareContent.this.fromId.equals(user.id)) {
							ShareContent.this.status = ShareContent.STATUS_READ;
							ShareContent.this.update();
							dialog.justRefresh();
						}
						// After the read handling, shows a one-line menu whose "forward" entry
						// hides the menu and opens the share flow with this share as the source.
						final UpListLayout listLayout = new UpListLayout(dialog.getContext());
						listLayout.addLine(R.string.forward, new Runnable() {
							@Override
							public void run() {
								dialog.hideCustom();
								ShareList.share(dialog.upLayout, ShareContent.this);
							}
						});
						dialog.showCustom(listLayout, null, false);
					}
				};
			} else {
				if (this.message.startsWith(ShareContent.PREFIX_SYSTEM_NOTICE)) {
					final String content = this.message.substring(PREFIX_SYSTEM_NOTICE.length());
					if (content.startsWith(CONTENT_KNOWME_FOUND)) {
						event = new UpDialog.OnMotionEvent() {
							@Override
							public void run(final MotionEvent event) {
								if (!ShareContent.this.fromId.equals(user.id)) {
									ShareContent.this.status = ShareContent.STATUS_READ;
									ShareContent.this.update();
								}
								// Closes any FriendManager dialog still open, and the share list,
								// before a new FriendManager opens in "knowme" mode.
								if (FriendManager.dialog != null) {
									FriendManager.dialog.dismiss();
								}
								dialog.dismiss();
								new FriendManager(dialog.upLayout, "knowme");
							}
						};
					} else if (content.startsWith(CONTENT_DEFAULT_FOUND)) {
						event = new UpDialog.OnMotionEvent() {
							@Override
							public void run(final MotionEvent event) {
								if (!ShareContent.this.fromId.equals(user.id)) {
									ShareContent.this.status = ShareContent.STATUS_READ;
									ShareContent.this.update();
								}
								if (FriendManager.dialog != null) {
									FriendManager.dialog.dismiss();
								}
								dialog.dismiss();
								// Same as the knowme case, but opens FriendManager without a mode
								// string.
								new FriendManager(dialog.upLayout);
							}
						};
					}
				}
			}
		}
		return event;
	}

	/**
	 * Counts rows sent by otherId to the current user that are in STATUS_SUCCEED; any database
	 * error is logged and 0 is returned.
	 */
	public static int getNumberOfNewReceivedMessage(final User user, final int otherId) {
		int rtn = 0;
		try {
			final SQLiteDatabase db = user.getDatabase();
			final Cursor cursor = db.rawQuery("SELECT * from " + TABLE + " WHERE fromId=? and toId=? and status=" + ShareContent.STATUS_SUCCEED + ";", new String[] { String.valueOf(otherId), String.valueOf(user.id) });
			rtn = cursor.getCount();
			cursor.close();
			db.close();
		} catch (final Exception e) {
			Storage.log("getNumberOfNewReceivedMessage", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}

	// Interfaces
	@Override
	public boolean add() {
		// Adding and updating are the same operation, because update replaces any existing row.
		return this.update();
	}

	@Override
	public boolean update() {
		boolean rtn = true;
		try {
			final SQLiteDatabase db = user.getDatabase();
			if (this._id == null) {
				this._id = user.id + "_" + System.currentTimeMillis();
			} else {
				db.execSQL("DELETE FROM " + TABLE + " WHERE _id=?;", new Object[] { this._id });
			}
			db.execSQL("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?);", new Object[] { this._id, this.status, String.valueOf(this.sessionId), String.valueOf(this.fromId), String.valueOf(this.fromName), this.fromDate, String.valueOf(this.toId),
					String.valueOf(this.toName), this.toDate, String.valueOf(Escape.escape(this.message)) });
			db.close();
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
			rtn = false;
		}
		return rtn;
	}

	@Override
	public void remove() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM " + TABLE + " WHERE _id=?;", new Object[] { String.valueOf(this._id) });
			// The friend is the sender when this share was received by the current user, and the
			// recipient otherwise.
			final String friendId = toId.equals(user.id) ? fromId : toId;
			final Cursor cursor = db.rawQuery("SELECT * from " + TABLE + " where toId=? or fromId=?  order by fromDate DESC;", new String[] { String.valueOf(friendId), String.valueOf(friendId) });
			if (cursor.getCount() == 0) {
				Friend.updateLastShare(user, friendId, "", 0);
			} else {
				cursor.moveToFirst();
				// Index 3 is fromId, 8 is toDate and 5 is fromDate. When the friend sent the
				// newest row, its receipt time is used; otherwise its send time is used.
				final long lastDate = (friendId.equals(cursor.getString(3))) ? cursor.getLong(8) : cursor.getLong(5);
				Friend.updateLastShare(user, friendId, cursor.getString(0), lastDate);
			}
			cursor.close();
			db.close();
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
		if ((this.attachments != null) && (this.attachments.size() > 0)) {
			for (int i = 0; i < this.attachments.size(); i++) {
				final ShareAttachment attachment = this.attachments.get(i);
				attachment.remove();
			}
			this.attachments.clear();
		}
	}

	@Override
	public void query() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			final Cursor cursor = db.rawQuery("SELECT * from " + TABLE + " WHERE _id=? limit 1;", new String[] { String.valueOf(this._id) });
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				this.status = cursor.getInt(1);
				this.sessionId = cursor.getString(2);
				this.fromId = cursor.getString(3);
				this.fromName = cursor.getString(4);
				this.fromDate = cursor.getLong(5);
				this.toId = cursor.getString(6);
				this.toName = cursor.getString(7);
				this.toDate = cursor.getLong(8);
				this.message = Escape.unescape(cursor.getString(9));
				final ShareAttachment attachment = new ShareAttachment(user);
				attachment.shareId = this._id;
				this.attachments = attachment.getAllAttachments();
			}
			cursor.close();
			db.close();
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".query", 1, e.getLocalizedMessage(), user.id);
		}
	}

	@Override
	public void clear() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM " + TABLE + ";");
			db.close();
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".clear", 1, e.getLocalizedMessage(), user.id);
		}
	}

	@Override
	public ArrayList<DatabaseInterface> getAll() {
		final ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			final SQLiteDatabase db = user.getDatabase();
			final Cursor cursor;
			if ((this.sessionId != null) && (!this.sessionId.trim().equals(""))) {
				cursor = db.rawQuery("SELECT * from " + TABLE + " where sessionId=?;", new String[] { this.sessionId });
			} else {
				cursor = db.rawQuery("SELECT * from " + TABLE + " where toId=? or fromId=?;", new String[] { String.valueOf(this.toId), String.valueOf(this.toId) });
			}
			final ShareContent[] list = new ShareContent[cursor.getCount()];
			for (int index = 0; index < cursor.getCount(); index++) {
				cursor.moveToPosition(index);
				final ShareContent share = new ShareContent(user);
				share._id = cursor.getString(0);
				share.status = cursor.getInt(1);
				share.sessionId = cursor.getString(2);
				share.fromId = cursor.getString(3);
				share.fromName = cursor.getString(4);
				share.fromDate = cursor.getLong(5);
				share.toId = cursor.getString(6);
				share.toName = cursor.getString(7);
				share.toDate = cursor.getLong(8);
				share.message = Escape.unescape(cursor.getString(9));
				final ShareAttachment attachment = new ShareAttachment(user);
				attachment.shareId = share._id;
				share.attachments = attachment.getAllAttachments();
				list[index] = share;
			}
			cursor.close();
			db.close();
			final CompratorForShareContennt comprator = new CompratorForShareContennt(user);
			Arrays.sort(list, comprator);
			for (int i = 0; i < list.length; i++) {
				rtn.add(list[i]);
			}
		} catch (final Exception e) {
			Storage.log(getClass().getName() + ".getAll", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}

	/**
	 * Orders shares oldest first by the time that matters to the user: fromDate for shares the
	 * user sent and toDate for shares the user received. For example, a sent share with fromDate
	 * 500 sorts after a received share with toDate 300.
	 */
	public static class CompratorForShareContennt implements Comparator<ShareContent> {
		private final User mUser;

		public CompratorForShareContennt(final User user) {
			mUser = user;
		}

		@Override
		public int compare(final ShareContent f1, final ShareContent f2) {
			final long date1 = (f1.fromId.equals(mUser.id)) ? f1.fromDate : f1.toDate;
			final long date2 = (f2.fromId.equals(mUser.id)) ? f2.fromDate : f2.toDate;
			final long diff = date1 - date2;
			// Maps the long difference to -1, 0 or 1 rather than casting it to int.
			return (diff > 0) ? 1 : (diff == 0) ? 0 : -1;
		}

		@Override
		public boolean equals(final Object obj) {
			return true;
		}
	}

}
