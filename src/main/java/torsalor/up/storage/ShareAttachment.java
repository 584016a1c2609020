/*
 * Models one attachment of a share, exchanged as text lines of key=value pairs and stored as a row
 * in a per-user SQLite table. parseAll splits a CRLF-separated string and hands each line to
 * parse, and toString writes one attachment back in the same key=value shape. open and getView
 * switch on type to show or render the attachment, using AttachmentLayout for an icon-plus-text
 * row. The persistence methods each open the user's database and close it before returning, and
 * new ids come from the static nextId, which parseAll and update both advance.
 */
package torsalor.up.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.UpUrl;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.sns.AudioPlayerDialog;
import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.sns.ShareManager;
import torsalor.up.user.User;
import torsalor.up.widget.CachableDrawableGetter;
import torsalor.up.widget.CachableImage;

public class ShareAttachment extends DatabaseInterface {
	
	/**
	 * Values kept in the status column; parse always resets status to STATUS_WAITING, whatever the
	 * text held.
	 */
	public final static int STATUS_NONE = -1;	
	public final static int STATUS_WAITING = 0;
	public final static int STATUS_ONGOING = 1;
	public final static int STATUS_SUCCEED = 2;
	public final static int STATUS_FAILED = 3;
	public final static int STATUS_READ = 4;
	
	/**
	 * Type codes that drive the switches in open, getView and downloadFile; parse falls back to
	 * TYPE_NONE through the default passed to Utilities.getInt.
	 */
	public final static int TYPE_NONE = -1;
	public final static int TYPE_LINK = 0;
	public final static int TYPE_FILE = 1;
	public final static int TYPE_AUDIO = 2;
	public final static int TYPE_PHOTO = 3;
	public final static int TYPE_VIDEO = 4;
	public final static int TYPE_FINGERDRAWING = 5;
	public final static int TYPE_APP = 6;
	
	/**
	 * A negative id marks an attachment with no row yet, so update picks a fresh id instead of
	 * deleting an old row.
	 */
	public long _id = -1;
	public int status = STATUS_WAITING;
	public String shareId = null;
	public int type = TYPE_NONE;
	public String path = null;
	public String title = null;
	public String icon = null;
	
	public final User user;
	public CachableImage iconCache = null;
	
	/**
	 * Lower bound for the next id handed out, so ids keep rising even when the clock has not
	 * moved; if the clock reads 1000 and nextId is 1005, the next id is 1005.
	 */
	private static long nextId = 0;

	/**
	 * Returns an empty list for null or blank input; otherwise one attachment per CRLF-separated
	 * line, e.g. "a\r\nb" at time 1000 with nextId 0 gives ids 1000 and 1001 and leaves nextId at
	 * 1002.
	 */
	public static ArrayList<ShareAttachment> parseAll(final User user, final String aShareId, final String aString) {
		final ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
		if (aString != null && aString.trim().length() > 0) {
			String[] uploads = aString.split("\r\n");
			if (uploads.length > 0) {
				final long time = Math.max(System.currentTimeMillis(), nextId);
				nextId = time + uploads.length;
				for (int i = 0; i < uploads.length; i++) {
					// Ids are the current time plus the line index, above the last call's ids, so
					// attachments get distinct, consecutive ids within and across calls.
					attachments.add(ShareAttachment.parse(user, time + i, aShareId, uploads[i]));
				}
				return attachments;
			}
		}
		return attachments;
	}
	
	/**
	 * Splits the line on ";" and "=" into a map; if the map is null the returned object keeps its
	 * defaults (id -1, TYPE_NONE, null strings) and shareId stays unset.
	 */
	private static ShareAttachment parse(final User user, final long _id, final String aShareId, final String aString) {
		ShareAttachment rtn = new ShareAttachment(user);
		final HashMap<String, String> map = Utilities.string2map(aString, ";", "=", false);
		if (map != null) {
			rtn._id = _id;
			rtn.status = STATUS_WAITING;
			rtn.shareId = aShareId;
			rtn.type = Utilities.getInt(map.get("type"), TYPE_NONE);
			rtn.path = Escape.unescape(map.get("path"));
			rtn.title = Escape.unescape(map.get("title"));
			rtn.icon = Escape.unescape(map.get("icon"));
		}
		return rtn;
	}
	
	/**
	 * Writes the same key=value layout that parse reads, escaping each value and writing null
	 * fields as empty; parse ignores the shareId key and takes shareId from its argument.
	 */
	@Override
	public String toString() {
		return "shareId=" + shareId + ";" +
			"type=" + type + ";" +
			"path=" + (path == null ? "" : Escape.escape(path)) + ";" +
			"title=" + (title == null ? "" : Escape.escape(title)) + ";" +
			"icon=" + (icon == null ? "" : Escape.escape(icon)) + ";";
	}
	
	/**
	 * Only audio, finger-drawing and photo attachments reach download; every other type does
	 * nothing.
	 */
	public void downloadFile() {
		switch (type) {
		case TYPE_AUDIO:
		case TYPE_FINGERDRAWING:
		case TYPE_PHOTO:
			download(path);
			break;
		}
	}
	
	private void download(final String url) {
		//TODO download Attachment
	}
	
	/**
	 * Text after the last slash, or the whole path when there is no slash (lastIndexOf gives -1,
	 * so substring starts at 0); "a/b/c.png" gives "c.png".
	 */
	public String getFileName() {
		return path == null ? "" : path.substring(path.lastIndexOf("/") + 1);
	}
	
	/**
	 * Any exception while opening is passed as its localized message to onError, when given;
	 * status is used only by the audio dialog.
	 */
	public void open(final UpLayout upLayout, final View parent, final int status, final User.OnServerReturn onError) {
		try {
			switch (type) {
			case TYPE_APP:
				openHtml(upLayout);
				break;
			// A link with no icon, or with both icon and path, loads in a browser layer; only an
			// icon without a path is shown as an image.
			case TYPE_LINK:
				if (icon == null || icon.trim().equals("")) {
					//a general link
					openHtml(upLayout);
					break;
				}
				if (path != null && !path.trim().equals("")) {
					//a general link with an image as icon
					openHtml(upLayout);
					break;
				}
				//an image without a link
				if (iconCache != null) {
					String cachePath = iconCache.getCachePath();
					// Falls back to the icon URL while the cache has no local file path.
					if (cachePath == null) cachePath = icon;
					ImageViewer.view(upLayout, cachePath);
				} else {
					ImageViewer.view(upLayout, icon);
				}
				break;
			case TYPE_FILE:
				// Hands FileListeners a fallback that loads the path in a browser layer and one
				// that shows a can't-open toast.
				FileListeners.open(upLayout, path,
					new Runnable() {
						@Override
						public void run() {
							openHtml(upLayout);
						}
					},
					new Runnable() {
						@Override
						public void run() {
							upLayout.getBrowser().application.toast(R.string.msg_cant_open);
						}
					}
				);
				break;
			case TYPE_AUDIO:
				// title is read as a number, with -1 when it does not parse.
				new AudioPlayerDialog(user.mContext, status, Utilities.getLong(title, -1), path);
				break;
			case TYPE_PHOTO:
			case TYPE_FINGERDRAWING:
				ImageViewer.view(upLayout, path);
				break;
			case TYPE_VIDEO:
				Utilities.open(user.mContext, path);
				break;
			case TYPE_NONE:
				break;
			}
		} catch (Exception e) {
			if (onError != null) onError.run(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Dismisses the friend, share and share-list dialogs before loading the path; when a share
	 * list is open its selection and friends are read first, because they are gone after dismiss,
	 * and the new layer gets a runnable that rebuilds that list.
	 */
	private void openHtml(final UpLayout upLayout) {
		//Dismiss all dialogs
		if (FriendManager.dialog != null) {
			FriendManager.dialog.dismiss();
		}
		if (ShareManager.dialog != null) {
			ShareManager.dialog.dismiss();
		}
		if (ShareList.dialog != null) {
			final int status = ShareList.dialog.getSelection();
			final ArrayList<Friend> friends = ShareList.dialog.getFriends();
			ShareList.dialog.dismiss();
			upLayout.addLayer(
				new Runnable() {
					@Override
					public void run() {
						new ShareList(upLayout, friends, null, status);
					}
				}
			).browser.function.load(path);
		} else {
			upLayout.addLayer(null).browser.function.load(path);
		}
	}
	
	/**
	 * Returns null for TYPE_NONE or any unknown type.
	 */
	public View getView(final UpLayout upLayout, final int imageViewSize, final int textViewWidth, final int textViewHeight, final int textViewSize) {
		switch (type) {
		case TYPE_LINK:
			// A link with no icon, or with a non-blank title, becomes an icon-and-text row; an
			// icon-only link becomes a plain image view.
			if (icon == null || icon.trim().equals("") || (title != null && !title.trim().equals(""))) {
				String t = htmlText(title);
				if (icon != null && !icon.trim().equals("")) {
					// The icon is put before the title as an img tag, which the drawable getter in
					// AttachmentLayout resolves.
					t = "<img src='" + htmlText(icon) + "'><br>" + t;
				}
				int iconRes = R.drawable.favicon;
				if (path == null) {
					iconRes = R.drawable.favicon;
				} else if (path.toLowerCase().startsWith(App.NATIVE_SCHEME)) {
					iconRes = R.drawable.android;
				} else if (path.toLowerCase().startsWith("torsalor://")) {
					iconRes = R.drawable.apps;
				}
				return new AttachmentLayout(user, iconRes, t, textViewWidth, textViewHeight, textViewSize);
			} else {
				final ImageView iconView = new ImageView(user.mContext);
				final Bitmap defaultBitmap = BitmapFactory.decodeResource(upLayout.getResources(), R.drawable.file_image);
				// Once the image is cached, the callback swaps the bitmap and resizes on the UI
				// thread, since the callback may arrive on another thread.
				iconCache = new CachableImage(upLayout.getBrowser(), user.id, null, null, icon,
					new CachableImage.OnCached() {
						@Override
						public void run(String cachePath, String url) {
							if (iconCache != null) {
								((Activity)upLayout.getContext()).runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											final Bitmap bmp = iconCache.getBitmap(defaultBitmap);
											iconView.setImageBitmap(bmp);
											// Bitmaps that fit in the square get the full square;
											// larger ones are scaled so the longer side equals
											// imageViewSize, e.g. 400x200 with size 100 gives
											// 100x50, and 200x400 gives 50x100, multiplying before
											// dividing to keep integer precision.
											if (bmp.getWidth() <= imageViewSize && bmp.getHeight() <= imageViewSize) {
												iconView.setLayoutParams(new LinearLayout.LayoutParams(imageViewSize, imageViewSize));
											} else {
												final boolean imageByWidth = bmp.getWidth() > bmp.getHeight();
												final int width = imageByWidth ? imageViewSize : imageViewSize * bmp.getWidth() / bmp.getHeight();
												final int height = imageByWidth ? imageViewSize * bmp.getHeight() / bmp.getWidth() : imageViewSize;
												iconView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
											}
										}
									}
								);
							}
						}
					}
				);
				// Shows whatever is cached now, or the default file image, with the same sizing as
				// the callback.
				Bitmap bmp = iconCache.getBitmap(defaultBitmap);
				iconView.setImageBitmap(bmp);
				if (bmp.getWidth() <= imageViewSize && bmp.getHeight() <= imageViewSize) {
					iconView.setLayoutParams(new LinearLayout.LayoutParams(imageViewSize, imageViewSize));
				} else {
					final boolean imageByWidth = bmp.getWidth() > bmp.getHeight();
					final int width = imageByWidth ? imageViewSize : imageViewSize * bmp.getWidth() / bmp.getHeight();
					final int height = imageByWidth ? imageViewSize * bmp.getHeight() / bmp.getWidth() : imageViewSize;
					iconView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}
				return iconView;
			}
		case TYPE_FILE:
			// Files ending in .jpg, .jpeg or .png, in any case, are shown as images; others get an
			// icon chosen from the path and the title as text.
			final String pathLowCase = path.toLowerCase();
			if (pathLowCase.endsWith(".jpg") || pathLowCase.endsWith(".jpeg") || pathLowCase.endsWith(".png")) {
				return getImageView(imageViewSize);
			} else {
				int iconRes = UpUrl.getFileIconRes(user.mContext, path);
				return new AttachmentLayout(user, iconRes, htmlText(title), textViewWidth, textViewHeight, textViewSize);
			}
		case TYPE_AUDIO:
			// The label is title divided by 1000 followed by an apostrophe, so "65000" shows 65';
			// an unparsable title gives -1/1000, which is 0. Width -1 makes AttachmentLayout
			// always show the icon.
			return new AttachmentLayout(user, R.drawable.voice, "&nbsp;&nbsp;" + Utilities.getLong(title, -1) / 1000 + "'&nbsp;&nbsp;", -1, -1, textViewSize);
		case TYPE_VIDEO:
			return new AttachmentLayout(user, R.drawable.file_video, "&nbsp;&nbsp;" + Utilities.getLong(title, -1) / 1000 + "'&nbsp;&nbsp;", -1, -1, textViewSize);
		case TYPE_PHOTO:
		case TYPE_FINGERDRAWING:
			return getImageView(imageViewSize);
		case TYPE_APP:
			return new AttachmentLayout(user, R.drawable.apps, htmlText(title), textViewWidth, textViewHeight, textViewSize);
		}
		return null;
	}
	
	/**
	 * HTML-encodes text so titles are not read as markup by Html.fromHtml; null passes through and
	 * AttachmentLayout treats it as empty.
	 */
	private static String htmlText(final String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * The aspect ratio comes from the full image size, while the pixels come from a bitmap bounded
	 * by imageViewSize; a 3000x1500 image with size 120 gives a 120x60 view, with casts truncating
	 * fractions.
	 */
	private ImageView getImageView(final int imageViewSize) {
		final ImageView view = new ImageView(user.mContext);
		final RectF size = Storage.getImageSize(path);
		final Bitmap bmp = TorsalorDrawable.getBoundedBitmap(path, imageViewSize);
		view.setImageBitmap(bmp);
		final boolean imageByWidth = size.width() > size.height();
		final int width = imageByWidth ? imageViewSize : (int)(imageViewSize * size.width() / size.height());
		final int height = imageByWidth ? (int)(imageViewSize * size.height() / size.width()) : imageViewSize;
		view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return view;
	}
	
	/**
	 * A horizontal, transparent row of an optional icon and a multi-line HTML text view, sized to
	 * its content.
	 */
	public static class AttachmentLayout extends LinearLayout {
		
		public AttachmentLayout(final User user, final int iconRes, final String text, final int textViewWidth, final int textViewHeight, final int textViewSize) {
			super(user.mContext);
			Context context = user.mContext;
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			final String t = text == null ? "" : text;
			
			//No image when displaying Text Bubble.
			if (textViewWidth <= 0 || t.length() <= 3) {
				// The icon shows when textViewWidth is not positive or the text has at most three
				// characters; it sits in a 42x32 box with 10 pixels of right padding.
				ImageView icon = new ImageView(context);
				icon.setPadding(0, 0, 10, 0);
				icon.setImageResource(iconRes);
				this.addView(icon, new LinearLayout.LayoutParams(42, 32));
			}
			
			TextView textView = new TextView(context);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextSize(textViewSize);
			textView.setTextColor(Color.DKGRAY);
			// img sources in the text are loaded through CachableDrawableGetter; the max width and
			// height are set only when positive.
			final Spanned html = Html.fromHtml(t, new CachableDrawableGetter(user), null);
			textView.setText(html);
			textView.setSingleLine(false);
			if (textViewWidth > 0) textView.setMaxWidth(textViewWidth);
			if (textViewHeight > 0) textView.setMaxHeight(textViewHeight);
			
			this.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	/**
	 * Leaves every field at its default; parse, query or getAll fill them in.
	 */
	public ShareAttachment(final User user) {
		this.user = user;
	}
	
	/**
	 * Null strings are stored as empty, so toString and update always escape a non-null value.
	 */
	public ShareAttachment(final User user, final int aType, final String aPath, final String aTitle, final String aIcon) {
		this.user = user;
		this.type = aType;
		this.path = aPath == null ? "" : aPath;
		this.title = aTitle == null ? "" : aTitle;
		this.icon = aIcon == null ? "" : aIcon;
	}
	
	/**
	 * Adding and updating share one path: update inserts, first deleting any row with the same id.
	 */
	@Override
	public boolean add() {
		return update();
	}
	
	@Override
	public boolean update() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			db.beginTransaction();
			try {
			// With the clock at 1000 and nextId at 1002, the new id is 1002 and nextId becomes
			// 1003.
			if (_id < 0) {
				_id = Math.max(System.currentTimeMillis(), nextId);
				nextId = _id + 1;
			} else {
				db.execSQL("DELETE FROM " + TABLE + " WHERE _id=" + _id + ";");
			}
			// shareId is bound as a parameter
			db.execSQL("INSERT INTO " + TABLE + " VALUES (" +
				_id + "," +
				status + "," +
				"?," +
				type + "," +
				"'" + Escape.escape(path) + "'," +
				"'" + Escape.escape(title) + "'," +
				"'" + Escape.escape(icon) + "'" +
			");", new Object[] { String.valueOf(shareId) });
			// Without this mark, endTransaction rolls back both the delete and the insert.
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// On success or failure the database is closed; any exception is logged and update
				// returns false.
				db.close();
			}
			return true;
		} catch (Exception e) {
			Storage.log(getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
		}
		return false;
	}
	
	@Override
	public void remove() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM " + TABLE + " WHERE _id=" + _id + ";");
			db.close();
		} catch (Exception e) {
			Storage.log(getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	@Override
	public void query() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			final Cursor c = db.rawQuery("SELECT * from " + TABLE + " WHERE _id=" + _id + " limit 1;", null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				status = c.getInt(1);
				shareId = c.getString(2);
				type = c.getInt(3);
				path = Escape.unescape(c.getString(4));
				title = Escape.unescape(c.getString(5));
				icon = Escape.unescape(c.getString(6));
			}
			c.close();
			db.close();
		} catch (Exception e) {
			Storage.log(getClass().getName() + ".query", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	@Override
	public void clear() {
		try {
			final SQLiteDatabase db = user.getDatabase();
			db.execSQL("DELETE FROM " + TABLE + ";");
			db.close();
		} catch (Exception e) {
			Storage.log(getClass().getName() + ".clear", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Same rows as getAll, cast to ShareAttachment.
	 */
	public ArrayList<ShareAttachment> getAllAttachments() {
		final ArrayList<DatabaseInterface> tmp = getAll();
		final ArrayList<ShareAttachment> rtn = new ArrayList<ShareAttachment>();
		for (int i = 0; i < tmp.size(); i++) {
			rtn.add((ShareAttachment)tmp.get(i));
		}
		return rtn;
	}
	
	@Override
	public ArrayList<DatabaseInterface> getAll() {
		final ArrayList<DatabaseInterface> rtn = new ArrayList<DatabaseInterface>();
		try {
			final SQLiteDatabase db = user.getDatabase();
			final Cursor c = db.rawQuery("SELECT * from " + TABLE + " where " +
				"shareId=?;", new String[] { String.valueOf(shareId) });
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				ShareAttachment sa = new ShareAttachment(user);
				sa._id = c.getLong(0);
				sa.status = c.getInt(1);
				sa.shareId = c.getString(2);
				sa.type = c.getInt(3);
				sa.path = Escape.unescape(c.getString(4));
				sa.title = Escape.unescape(c.getString(5));
				sa.icon = Escape.unescape(c.getString(6));
				rtn.add(sa);
			}
			c.close();
			db.close();
		} catch (Exception e) {
			Storage.log(getClass().getName() + ".getAll", 1, e.getLocalizedMessage(), user.id);
		}
		return rtn;
	}
	
	public static String TABLE = "shareAttachments";
    /**
     * Order matters: update inserts values by position and query and getAll read columns 0 to 6 by
     * index.
     */
    public static String COLUMNS =
    	"_id long PRIMARY KEY," +
		"status int," +
		"shareId TEXT," +
		"type int," +
		"path TEXT," +
	    "title TEXT," +
	    "icon TEXT";
    
}
