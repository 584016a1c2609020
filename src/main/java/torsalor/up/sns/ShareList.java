/*
 * Runs a share dialog that sends text, recordings, photos, videos, finger drawings, links, files
 * and apps to the chosen friends, and lists earlier shares with a single friend. The constructor
 * sets the recipients, builds the history list and can send a given content right away.
 * executeShare hands content to ShareContent.send. Upload percentages go into progressMap, which
 * the list adapter reads on each redraw, and a server "_OK_" reply leads to SMS invitations. The
 * tab bar calls setContentMode, which decides which footer controls and which content view are
 * shown. The static dialog field holds the open instance so that open() can retarget it.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.apps.HistorySelector;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpTabBar;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpLineProgress;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.CachableDrawableGetter;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.FrameButton;
import torsalor.up.widget.FrameMotionButton;
import torsalor.up.widget.ImageButton;
import torsalor.up.widget.Uploader;

/**
 * A dialog built on UpDialog, whose inherited frame, context, upLayout and show/hide helpers are
 * used throughout; the header, content, footer and button areas are filled through the overridden
 * set* hooks.
 */
public class ShareList extends UpDialog {
	
	//Audio
	public final static int CONTENT_MODE_AUDIO = 1;
	//Photo
	public final static int CONTENT_MODE_PHOTO = 2;
	//Video
	public final static int CONTENT_MODE_VIDEO = 3;
	//FingerDrawing
	public final static int CONTENT_MODE_FINGERDRAWING = 4;
	//Normal
	public final static int CONTENT_MODE_NORMAL = 0;

	/**
	 * Used for both the dialog frame and the history list, so the list has no visible edge against
	 * the frame.
	 */
	public final static int BG = Color.parseColor("#EEEEEE");
	
	/**
	 * Assigned at the end of the constructor and cleared in the dismiss listener; a second
	 * construction overwrites it, so only the latest dialog is tracked.
	 */
	public static ShareList dialog = null;
	
	/**
	 * The selection is a list position to scroll to after loading history; -1 scrolls to the last
	 * item. A non-null content is sent to the friends at once.
	 */
	public ShareList(
			UpLayout upLayout,
			ArrayList<Friend> friends,
			ShareContent content,
			int selection
	) {
		super(upLayout, false);
		frame.setBackgroundColor(BG);
		this.mFriends = friends;
		// Decoded once here and handed to every ShareListItem the adapter creates, so rows do not
		// decode the avatars again.
		defaultMan = BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		defaultWoman = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
		// Video mode requests landscape, so dismissing always puts the activity back to portrait
		// first; the app activity is brought forward only when no ShareManager dialog is open
		// behind this one.
		setDismissRunnable(new Runnable(){
			public void run(){
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (ShareManager.dialog == null) AppActivity.bringToFront(getContext());
				dismiss();
			}
		});
		// Clearing the static reference makes the next open() build a fresh dialog; the
		// ShareManager list, if shown, is refreshed so that it reflects shares sent here.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dialog = null;
				if (ShareManager.dialog != null) ShareManager.dialog.refresh();				
			}			
		});
		// refreshFriends needs contactsLayout from setHeader, and refreshHistory needs the content
		// container from setContent; executeShare comes last so a sent item lands in an already
		// built list.
		refreshFriends();
		refreshHistory(selection);
		if (content != null) executeShare(content);
		// Published only after setup, so during construction the static field still holds any
		// earlier dialog or null.
		dialog = this;
	}
	
	/**
	 * Created on the first switch to drawing mode and then kept, so a drawing survives switching
	 * to other tabs and back.
	 */
	private FingerDrawingView fingerDrawing = null;
	
	private LinearLayout textInputLayout;
	private FingerDrawingButtons drawingButtons;
	
	private UpTabBar categoryBar;
	
	
	private FrameMotionButton audioButton;
	private FrameMotionButton videoButton;
	private FrameMotionButton photoButton;
	
	/**
	 * Starts at CONTENT_MODE_NORMAL, matching the footer, where only the text row is visible at
	 * first.
	 */
	private int currentMode = CONTENT_MODE_NORMAL;
	/**
	 * Set when a media button is pressed and cleared in the recording callback; the release and
	 * move handlers act only while it is non-null.
	 */
	private MediaDialog mediaDialog = null;
	
	public static void open(UpLayout upLayout, String friend) {
		if (friend.startsWith("upshare://")) {
			friend = friend.substring("upshare://".length());
		}
		Friend f = new Friend(upLayout.user);
		f.id = friend;
		f.query();
		if (dialog != null) {
			dialog.mFriends.clear();
			dialog.mFriends.add(f);
			dialog.refreshFriends();
			dialog.refreshHistory();
		} else {
			ArrayList<Friend> fs = new ArrayList<Friend>();
			fs.add(f);
			new ShareList(upLayout, fs, null);
		}
	}
	
	/**
	 * Passes selection -1, so the history scrolls to its newest item.
	 */
	public ShareList(
			UpLayout upLayout,
			ArrayList<Friend> friends,
			ShareContent content){
		this(upLayout, friends, content, -1);
	}
	
	private ArrayList<Friend> mFriends;
	/**
	 * Returns the list itself rather than a copy, so a caller's changes affect this dialog's
	 * recipients.
	 */
	public ArrayList<Friend> getFriends(){
		return mFriends;
	}
	/**
	 * Can be passed back as the selection argument of the four-argument constructor to restore the
	 * scroll position.
	 */
	public int getSelection(){
		return historyView.getFirstVisiblePosition();
	}
	private UpLineLayout contactsLayout;
	/**
	 * Joins the recipients' nicknames, sorted with a Chinese-locale Collator, into one
	 * comma-separated line; for example two friends give "first, second" in collator order. It
	 * tolerates a null list, which matters if setHeader calls it before the constructor assigns
	 * mFriends.
	 */
	private void refreshFriends(){
		if (mFriends != null){
			String[] s = new String[mFriends.size()];
			for (int i = 0; i < mFriends.size(); i++){
				s[i] = mFriends.get(i).nickname;
			}
			Arrays.sort(s, Collator.getInstance(Locale.CHINA));
			String value = "";
			for (int i = 0; i < s.length; i++){
				if (!value.equals("")) value += ", ";
				value += s[i];
			}
			// The help text appears for an empty list and also when every nickname is empty, since
			// empty names never add a separator.
			if (value.equals("")) value = context.getString(R.string.help_friend_selector);
			contactsLayout.setValue(value);
			// Stored history is loaded only for a single friend, so a group starts with an empty
			// list that executeShare fills with the group's own sends.
			if (mFriends.size() > 1) history.clear();
		}
	}	
	
	//History
	private LinearLayout content;
	private ListView historyView = null;
	/**
	 * Reuses the recycled row when there is one, casts the history entry to ShareContent and
	 * passes the stored upload percentage; getItem and getItemId both return the position.
	 */
	final private BaseAdapter historyAdapter = new BaseAdapter(){
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = new ShareListItem(upLayout, defaultMan, defaultWoman);
			final ShareContent content = (ShareContent) history.get(position);
			// Only shares still uploading have an entry in progressMap; every other row is drawn
			// as 100 percent.
			final int progress = progressMap.containsKey(content._id) ? progressMap.get(content._id) : 100;
			((ShareListItem) convertView).setContent(content, progress, ShareList.this);
			return convertView;
		}
		public int getCount() { return history.size(); }
		public Object getItem(int position) { return position; }
		public long getItemId(int position) { return position; }		
	};
	
	private final Bitmap defaultMan;
	private final Bitmap defaultWoman;
	
	/**
	 * Replaced wholesale by query.getAll() for a single friend, which is why the adapter reads the
	 * field on every call instead of keeping a reference.
	 */
	private ArrayList<DatabaseInterface> history = new ArrayList<DatabaseInterface>();
	/**
	 * Keyed by the share's _id, or by the temporary "tmp_" id for a group send, so it matches what
	 * the adapter looks up.
	 */
	private final HashMap<String, Integer> progressMap = new HashMap<String, Integer>();
	
	private void refreshHistory(){ refreshHistory(-1); }
	
	/**
	 * Creates the list view once and reattaches it whenever it has no parent, because drawing mode
	 * empties the content container and sets 15 px padding, which is reset to zero here. With one
	 * friend, history is reloaded from storage by toId; with several, the in-memory list is kept.
	 * Any exception is logged, not thrown.
	 */
	private void refreshHistory(int selection) {
		try {
			if (historyView == null) {
				historyView = new ListView(context);
				historyView.setBackgroundColor(BG);
				historyView.setDividerHeight(0);
				historyView.setAdapter(historyAdapter);
			}
			if (historyView.getParent() == null) {
				content.removeAllViews();
				content.setPadding(0, 0, 0, 0);
				content.addView(historyView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			if (mFriends.size() == 0){
				history.clear();
			} else if (mFriends.size() == 1){
				ShareContent query = new ShareContent(upLayout.user);
				query.toId = mFriends.get(0).id;
				history = query.getAll();
			}
			historyAdapter.notifyDataSetChanged();
			// With -1 the list scrolls to getCount() - 1, the newest share; for example 12 items
			// select position 11.
			historyView.setSelection(selection < 0 ? historyAdapter.getCount() - 1 : selection);
		} catch (Exception e) {
			Storage.log("ShareDialog.refreshHistory", 1, e.getLocalizedMessage(), upLayout.user.id);
		}
	}
	
	 /**
	  * Reloads history the same way as refreshHistory but does not build, reattach or scroll the
	  * list; the notify is posted to the UI thread so the method can be called from a worker
	  * thread.
	  */
	 public void justRefresh(){
		if (mFriends.size() == 0){
			history.clear();
		} else if (mFriends.size() == 1){
			ShareContent query = new ShareContent(upLayout.user);
			query.toId = mFriends.get(0).id;
			history = query.getAll();
		}
		((Activity) context).runOnUiThread(new Runnable(){
			public void run() { historyAdapter.notifyDataSetChanged(); }			
		});
	 }
	
	
	
	//Send
	public void executeShare(final ShareContent content){
		// Does nothing without recipients or content. prepareSend yields the per-recipient copies,
		// and the recipient list is copied so that later changes to mFriends do not change who
		// gets the SMS.
		if ((mFriends.size() > 0)&&(content != null)){
			final ArrayList<ShareContent> contents = content.prepareSend(mFriends);
			final ArrayList<Friend> recipients = new ArrayList<Friend>(mFriends);
			// A group has no stored history to reload, so the original content is appended locally
			// to show the send.
			if (mFriends.size() > 1){ history.add(content); }
			refreshHistory();
			// With several copies there is no single stored id, so the group entry gets a "tmp_"
			// plus current-millis id and a STATUS_ONGOING status, which lets its row show
			// progress.
			final String id = contents.size() > 1 ? "tmp_" + System.currentTimeMillis() : contents.get(0)._id;
			if (contents.size() > 1){
				content._id = id;
				content.status = ShareContent.STATUS_ONGOING;
			}
			content.send(contents,
			new Uploader.UploaderProgressListener(){
				// A non-null result means the upload failed: the group entry and every copy are
				// marked failed and saved, then the UI hides the progress, reloads and shows a
				// generic error.
				@Override
				public void run(final Context context,
						long totalSize, long totalTransferredSize,
						int totalFiles, int remainFiles, String currentFilePath,
						long currentSize, long currentTransferredSize,
						final String result) {
					if (result != null){
						try{
							content.status = ShareContent.STATUS_FAILED;
							for (int i = 0; i < contents.size(); i++){
								contents.get(i).status = ShareContent.STATUS_FAILED;
								contents.get(i).update();
							}
							Storage.log("ShareDialog.executeShare", 0, result, upLayout.user.id);
							((Activity) context).runOnUiThread(new Runnable(){
								public void run(){
									try{
										hideProgress();
										refreshHistory();
										showMessage(context.getString(R.string.error_help));
									} catch (Exception e) {
										Storage.log("ShareDialog.UploaderProgressListener", 1, e.getLocalizedMessage(), upLayout.user.id);
									}
								}
							});
						} catch (Exception e) {
							Storage.log("ShareDialog.UploaderProgressListener", 1, e.getLocalizedMessage(), upLayout.user.id);
						}
					} else {
						try{
							// Computed in long before the cast, so large files do not overflow;
							// for example 300 of 1200 bytes gives 25, and a total of 0 counts as
							// 100.
							final int percentage = totalSize == 0 ? 100 : (int) (100 * totalTransferredSize / totalSize);
							((Activity) context).runOnUiThread(new Runnable(){
								public void run(){
									try{
										// Replaces the stored percentage for this share, redraws
										// the rows and keeps the newest item in view during the
										// upload.
										progressMap.remove(id);
										progressMap.put(id, percentage);
										historyAdapter.notifyDataSetChanged();
										historyView.setSelection(historyAdapter.getCount() - 1);
									} catch (Exception e) {
										Storage.log("ShareDialog.UploaderProgressListener", 1, e.getLocalizedMessage(), upLayout.user.id);
									}
								}
							});
						} catch (Exception e) {
							Storage.log("ShareDialog.UploaderProgressListener", 1, e.getLocalizedMessage(), upLayout.user.id);
						}
					}
				}					
			},
			new User.OnServerReturn(){
				// Runs on the UI thread. "_OK_" marks the group entry and every copy succeeded and
				// saves them; any other reply marks them failed and is shown to the user as it is.
				// The progress entry is removed in both cases so the row stops showing the upload.
				@Override
				public void run(final String rtn) {
					((Activity) context).runOnUiThread(new Runnable(){
						public void run(){
							try{
								if (rtn.equals("_OK_")){
									progressMap.remove(id);
									content.status = ShareContent.STATUS_SUCCEED;
									for (int i = 0; i < contents.size(); i++){
										contents.get(i).status = ShareContent.STATUS_SUCCEED;
										contents.get(i).update();
									}
									// The texts go to the friend list as it was at send time.
									sendSMS(upLayout.user, recipients);
								} else {
									progressMap.remove(id);
									content.status = ShareContent.STATUS_FAILED;
									for (int i = 0; i < contents.size(); i++){
										contents.get(i).status = ShareContent.STATUS_FAILED;
										contents.get(i).update();
									}
									showMessage(rtn);
								}
								// Reloads so the rows pick up the saved statuses.
								refreshHistory();
							} catch (Exception e) {
								Storage.log("ShareDialog.UploaderProgressListener", 1, e.getLocalizedMessage(), upLayout.user.id);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Sends on a new thread so the per-friend SMS calls do not block the caller, which is the UI
	 * thread when called from executeShare.
	 */
	public static void sendSMS(final User user, final ArrayList<Friend> friends){
		new Thread(){
			public void run(){
				for (int i = 0; i < friends.size(); i++){
					sendSMS(user, friends.get(i));
				}
			}
		}.start();
	}
	
	/**
	 * Texts only friends whose login_times is zero or less and who have a non-blank phone number.
	 * The message is "<" plus the user's name and the share_sms string plus "> ", then a link
	 * carrying the friend id and phone.
	 */
	public static void sendSMS(User user, Friend friend){
		if ((friend.profile.login_times <= 0) && 
				(friend.profile.phone_number != null) &&
				(friend.profile.phone_number.trim().length() != 0)){
			try{
				final String phoneNumber = friend.profile.phone_number;
				String msg = "http://sms.example/shareWeb.php?friend=" + friend.id + "&phone=" + phoneNumber;
				msg = "<" + user.name + user.mContext.getString(R.string.share_sms) + "> " + msg;
				SmsManager smsManager = SmsManager.getDefault();
				// divideMessage splits the text into SMS-sized parts; no sent or delivery intents
				// are given, so the outcome is not reported back, and exceptions are only logged.
				ArrayList<String> divideMsg = smsManager.divideMessage(msg);
				smsManager.sendMultipartTextMessage(phoneNumber, null, divideMsg, null, null);
			} catch (Exception e) {
				Storage.log("sendSMS", 1, e.getLocalizedMessage(), user.id);
			}
		}
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(TorsalorLanguage.ACTION_SHARE);		
	}

	/**
	 * Header rows from top to bottom: refresh progress line, separator, recipient line, separator.
	 */
	@Override
	protected void setHeader(LinearLayout header) {
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(Color.WHITE);
		// Tapping the recipient line opens FriendManager on the current friends; the selection
		// replaces mFriends and reloads names and history, and landscape is requested again when
		// the dialog is in video mode.
		contactsLayout = new UpLineLayout(context, null, "", R.drawable.next, new Runnable(){
			public void run() {
				new FriendManager(
					upLayout,
					null,
					mFriends,
					new FriendManager.OnFriendsSelected(){
						@Override
						public void run(ArrayList<Friend> friends) {
							if (currentMode == CONTENT_MODE_VIDEO){
								((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							mFriends = friends;
							refreshFriends();
							refreshHistory();							
						}
					}, false);					
			}});
		// Runs here because contactsLayout has only just been created; the constructor calls
		// refreshFriends again once mFriends is set.
		refreshFriends();
		final UpLineProgress progress = new UpLineProgress(context);
		progress.setRunning(context.getString(R.string.help_refresh));
		header.addView(progress, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
		header.addView(contactsLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
		// Fetches incoming shares. For each one received without error, the history is reloaded on
		// the UI thread only if it came from the single friend shown, and a notification is shown.
		// Both end runnables hide the progress line, and on a server error the line is given this
		// same runnable through setFailed, so it can run the fetch again.
		final Runnable refreshRunnable = new Runnable(){
			public void run(){
				final Runnable o = this;
				ShareReceiver.refresh(
					upLayout.user,
					new ShareReceiver.OnReceiveShare(){
						@Override
						public void run(final ShareContent content, final String error) {
							if (error == null){
								((Activity) context).runOnUiThread(new Runnable(){
									public void run(){
										if ((mFriends.size() == 1)&&(content.fromId.equals(mFriends.get(0).id))){
											refreshHistory();
										}
										ShareReceiver.showNotification(content);
									}
								});
							}
						}
					},
					new User.OnServerReturn(){
						@Override
						public void run(final String rtn) {
							progress.setFailed(rtn, o, false);
						}
					},
					new Runnable(){ public void run() { progress.hide(); } },
					new Runnable(){ public void run() { progress.hide(); } }
				);
			}
		};
		// Starts the first fetch as soon as the header is built.
		refreshRunnable.run();
	}

	/**
	 * Keeps the container, because refreshHistory and drawing mode each swap its only child.
	 */
	@Override
	protected void setContent(LinearLayout content) {
		content.setGravity(Gravity.CENTER);
		this.content = content;
	}
	
	/**
	 * Builds the text row, the drawing button row and the three hold-to-record buttons. All but
	 * the text row start hidden to match normal mode, and setContentMode later shows exactly one
	 * group.
	 */
	@Override
	protected void setFooter(LinearLayout footer) {
		final int p1 = (int) UpActivity.scale(10);
		final int p2 = (int) UpActivity.scale(5);
		final int p3 = (int) UpActivity.scale(2);
		final EditText input = new EditText(context);
		input.setBackgroundResource(R.drawable.input_bg);
		input.setPadding(p1, p3, p1, p3);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		input.setGravity(Gravity.CENTER_VERTICAL);
		// Inserts the chosen smiley at the cursor as an img tag turned into a span by
		// Html.fromHtml with a CachableDrawableGetter. The span is one character, so a cursor at 3
		// moves to 4. Errors are swallowed.
		final ImageButton smiley = new ImageButton(context, R.drawable.smiley01, new Runnable(){
			public void run() {
				new SmileySelector(
						context,
						new SmileySelector.OnSmileySelected(){
							@Override
							public void run(final String smileyRes) {
								try{
									final int position = input.getSelectionStart();
									final Editable editable = input.getText();
									final String resource = "<img src='" + smileyRes + "'/>";								
									final CharSequence cs = Html.fromHtml(resource,
											new CachableDrawableGetter(upLayout.user), null);
									editable.insert(position, cs);
									input.setText(editable);
									input.setSelection(cs.length() + position);
								} catch (Exception e ) { }
							}
						}
					);
			}
		});
		smiley.setPadding(0, 0, p1, 0);
		final FrameButton buttonConfirm = new FrameButton(context, R.drawable.button, R.string.button_send, new Runnable(){
			public void run(){
				// Html.toHtml keeps inserted smileys as img tags in the sent text; only non-empty
				// output is sent, and the field is cleared before sending.
				final String str = Html.toHtml(input.getText());
				if (str.length() > 0){
					input.setText("");
					executeShare(new ShareContent(upLayout.user, str, null));
				}
			}
		});
		buttonConfirm.setPadding(p1, 0, p2, 0);
		textInputLayout = new LinearLayout(context);
		textInputLayout.setBackgroundColor(Color.WHITE);
		textInputLayout.setOrientation(LinearLayout.HORIZONTAL);
		textInputLayout.setGravity(Gravity.CENTER_VERTICAL);
		textInputLayout.setPadding(p1, p2, p2, p2);
		textInputLayout.addView(smiley, new LinearLayout.LayoutParams((int) UpActivity.scale(58), (int) UpActivity.scale(48)));
		textInputLayout.addView(input, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) UpActivity.scale(55), 1));
		textInputLayout.addView(buttonConfirm, new LinearLayout.LayoutParams(
				(int) UpActivity.scale(90), (int) UpActivity.scale(50)));
		
		// Hidden until drawing mode; its buttons act on fingerDrawing, which exists only after
		// that mode is first entered.
		drawingButtons = new FingerDrawingButtons();
		drawingButtons.setVisibility(View.GONE);
		
		audioButton = new FrameMotionButton(context, R.drawable.button_blue, R.string.sharemessage_audio, 
			new FrameMotionButton.OnDownUp(){
				// Pressing starts an audio MediaDialog that records to a timestamped .amr file in
				// the user's audio folder; releasing calls finish. The result callback sends the
				// file as an audio attachment with rtn as its fourth value, then dismisses the
				// dialog and clears mediaDialog.
				@Override
				public void run(int positionH, int positionV){
					final String audioPath = Storage.getAudioPath(upLayout.user.id) + "/" + Storage.getTimeString() + ".amr";
					mediaDialog = new MediaDialog(upLayout, MediaDialog.MODE_AUDIO, -1, audioPath, new User.OnServerReturn(){
						@Override
						public void run(final String rtn){
							ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
							attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_AUDIO, audioPath, rtn, null));
							executeShare(new ShareContent(upLayout.user, null, attachments));
							mediaDialog.dismiss();
							mediaDialog = null;
							refreshHistory();
						}
					});
				}
			},
			new FrameMotionButton.OnDownUp(){
				@Override
				public void run(int positionH, int positionV){
					if (mediaDialog != null) { mediaDialog.finish(); }
				}
			},
			null
		);
		audioButton.setVisibility(View.GONE);
		
		photoButton = new FrameMotionButton(context, R.drawable.button_blue, R.string.sharemessage_photo, 
				new FrameMotionButton.OnDownUp(){
					// Press position 2 selects type 1 and any other position type 0. The photo is
					// written to a timestamped .jpg in the user's photo folder and handled in the
					// result callback below.
					@Override
					public void run(int positionH, int positionV){
						final String photoPath = Storage.getPhotoPath(upLayout.user.id) + "/" + Storage.getTimeString() + ".jpg";
						int type = positionH == 2 ? 1 : 0;
						mediaDialog = new MediaDialog(upLayout, MediaDialog.MODE_PHOTO, type, photoPath, new User.OnServerReturn(){
							@Override
							public void run(final String rtn){
								// The saved photo is rotated -90 degrees when mediaDialog reports
								// the front camera and 90 otherwise, and the decoded original is
								// recycled at once to free memory.
								try{
									final Bitmap originalBitmap = BitmapFactory.decodeFile(Uri.parse(photoPath).getPath());
									if (originalBitmap == null){
										showMessage("Null bitmap.");
									} else {
										final Bitmap modifiedBitmap = mediaDialog.isFront() ? TorsalorDrawable.createRotate(originalBitmap, -90) : TorsalorDrawable.createRotate(originalBitmap, 90);
										originalBitmap.recycle();
										if (modifiedBitmap == null){
											showMessage("Null bitmap.");
										} else {
											Bitmap minifiedBitmap = modifiedBitmap;
											// Anything taller than 640 px is drawn into a fixed
											// 480x640 bitmap, so a 1200x1600 image scales evenly
											// while other ratios are stretched.
											if (modifiedBitmap.getHeight() > 640){
												minifiedBitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
												Canvas canvas = new Canvas(minifiedBitmap);
												canvas.drawBitmap(modifiedBitmap, 
														new Rect(0, 0, modifiedBitmap.getWidth(), modifiedBitmap.getHeight()),
														new Rect(0, 0, 480, 640), null);
											}
											// The rotated bitmap is recycled only when a smaller
											// copy replaced it; otherwise it is the bitmap still
											// being saved and shown.
											if (minifiedBitmap != modifiedBitmap) modifiedBitmap.recycle();
											// Overwrites the captured file with the rotated,
											// reduced image. The attachment records its size as
											// "WxH", for example "480x640", and the preview
											// thumbnail sends the share only when confirmed.
											ImageViewer.saveBitmap(minifiedBitmap, photoPath);
											ImageButton thumb = new ImageButton(context, new BitmapDrawable(minifiedBitmap), new Runnable(){
												public void run(){ ImageViewer.view(upLayout, photoPath); }
											});
											thumb.setLayoutParams(new LinearLayout.LayoutParams(180, 240));
											ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
											attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_PHOTO, photoPath, minifiedBitmap.getWidth() + "x" + minifiedBitmap.getHeight(), null));
											final ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
											mediaDialog.dismiss();
											mediaDialog = null;
											showCustom(thumb, new Runnable(){
												@Override
												public void run() {
													hideCustom();
													executeShare(shareContent);
													refreshHistory();
												}
											}, true);
										}
									}
								} catch (Exception e){
									showMessage(e.getLocalizedMessage());
								}
							}
						});
					}
				},
				new FrameMotionButton.OnDownUp(){
					@Override
					public void run(int positionH, int positionV){
						if (mediaDialog != null) { mediaDialog.finish(); }
					}
				},
				new FrameMotionButton.OnMove(){
					// A move value of 2 zooms out and 3 zooms in while a recording dialog is open;
					// other values are ignored.
					@Override
					public void run(int difference) {
						if (mediaDialog != null){
							if (difference == 2){
								mediaDialog.zoomOut();
							} else if (difference == 3){
								mediaDialog.zoomIn();
							}
						}
					}
				}
			);
		photoButton.setVisibility(View.GONE);
		
		videoButton = new FrameMotionButton(context, R.drawable.button_blue, R.string.sharemessage_video, 
				new FrameMotionButton.OnDownUp(){
					@Override
					public void run(int positionH, int positionV){
						// Records to a timestamped .mp4 in the user's video folder; the type is
						// chosen by press position in the same way as for photos.
						final String videoPath = Storage.getVideoPath(upLayout.user.id) + "/" + Storage.getTimeString() + ".mp4";
						int type = positionH == 2 ? 1 : 0;
						mediaDialog = new MediaDialog(upLayout, MediaDialog.MODE_VIDEO, type, videoPath, new User.OnServerReturn(){
							@Override
							public void run(final String rtn){
								// Uses the MICRO_KIND video thumbnail, or the generic video icon
								// when none can be made. Tapping the 180x180 preview opens the
								// file, and confirming sends it with rtn as the attachment's
								// fourth value.
								final Bitmap bmap = ThumbnailUtils.createVideoThumbnail(Uri.parse(videoPath).getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
								Drawable drawable = null;
								if (bmap == null){
									drawable = context.getResources().getDrawable(R.drawable.file_video);
								} else {
									drawable = new BitmapDrawable(bmap);
								}
								ImageButton thumb = new ImageButton(context, drawable, new Runnable(){
									public void run(){ Utilities.open(context, videoPath); }
								});
								thumb.setScaleType(ImageView.ScaleType.FIT_XY);
								thumb.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
								ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
								attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_VIDEO, videoPath, rtn, null));
								final ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
								mediaDialog.dismiss();
								mediaDialog = null;
								showCustom(thumb, new Runnable(){
									@Override
									public void run() {
										hideCustom();
										executeShare(shareContent);
										refreshHistory();
									}
								}, true);
							}
						});
					}
				},
				new FrameMotionButton.OnDownUp(){
					@Override
					public void run(int positionH, int positionV){
						if (mediaDialog != null) { mediaDialog.finish(); }
					}
				},
				new FrameMotionButton.OnMove(){
					@Override
					public void run(int difference) {
						if (mediaDialog != null){
							if (difference == 2){
								mediaDialog.zoomOut();
							} else if (difference == 3){
								mediaDialog.zoomIn();
							}
						}
					}					
				}
			);
		videoButton.setVisibility(View.GONE);
		
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Color.WHITE);
		footer.setGravity(Gravity.CENTER_HORIZONTAL);
		footer.setPadding(0, 0, 0, (int) UpActivity.scale(3));
		
		footer.addView(new UpLine(context));
		footer.addView(new UpBlank(context, p2));
		footer.addView(textInputLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		footer.addView(drawingButtons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The three record buttons share one fixed scaled size; all are added, but setContentMode
		// shows at most one at a time.
		final int w = (int) UpActivity.scale(320);
		final int h = (int) UpActivity.scale(65);
		footer.addView(audioButton, new LinearLayout.LayoutParams(w, h));
		footer.addView(videoButton, new LinearLayout.LayoutParams(w, h));
		footer.addView(photoButton, new LinearLayout.LayoutParams(w, h));
	}

	/**
	 * Tabs for the five modes, a page tab that shares browser history entries as links, and a file
	 * tab with album, file, app and native-app choices. Every send path selects tab 0 and normal
	 * mode first, so the text row and history list are back in view when the share appears.
	 */
	@Override
	protected void setButtons(LinearLayout buttons) {
		categoryBar = new UpTabBar(context, true);
		categoryBar.addTab(R.string.text, new Runnable(){
			public void run() { setContentMode(CONTENT_MODE_NORMAL); } }, true, true);
		categoryBar.addTab(R.string.audio, new Runnable(){
			public void run() { setContentMode(CONTENT_MODE_AUDIO); } }, true, false);
		categoryBar.addTab(R.string.quickphoto, new Runnable(){
			public void run() { setContentMode(CONTENT_MODE_PHOTO); } }, true, false);
		categoryBar.addTab(R.string.quickvideo, new Runnable(){
			public void run() { setContentMode(CONTENT_MODE_VIDEO); } }, true, false);
		categoryBar.addTab(R.string.fingerdrawing, new Runnable(){
			public void run() { setContentMode(CONTENT_MODE_FINGERDRAWING); } }, true, false);
		categoryBar.addTab(R.string.page, new Runnable(){
			@Override
			public void run() {
				new HistorySelector(upLayout, new HistorySelector.OnItemsSelected(){
					@Override
					public void run(ArrayList<BrowserHistory> selection) {
						categoryBar.selectTab(0);
						setContentMode(CONTENT_MODE_NORMAL);
						ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
						for (int i = 0; i < selection.size(); i++){
							BrowserHistory temp = selection.get(i);
							// Each selected history entry becomes one link attachment, with its
							// URL and title, inside one shared content.
							attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_LINK, temp.url, temp.title, null));
						}
						ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
						executeShare(shareContent);						
					}
				}, false);
			} }, false, false);		
		categoryBar.addTab(R.string.file, new Runnable(){ public void run() {
			final UpListLayout listLayout = new UpListLayout(context);
			listLayout.addLine(R.string.album, new Runnable(){
				public void run(){
					hideCustom();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// Asks the system for any openable image; the returned URI is resolved to a
					// file path and sent as a single-file share, and failures are logged.
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener(){
						public void run(int resultCode, Intent intent) {
							if(resultCode == Activity.RESULT_OK) {
								try {
									categoryBar.selectTab(0);
									setContentMode(CONTENT_MODE_NORMAL);
									String path = Storage.getPathFromUri(context, intent.getData());
									executeShare(ShareContent.getSingleFileShareContent(upLayout.user, path));
								} catch (Exception e) {
									Storage.log("ShareDialog.selectPhoto", 1, e.getLocalizedMessage(), upLayout.user.id);
								}
							}
						}
					});
				}
			});
			listLayout.addLine(R.string.file, new Runnable(){
				public void run(){
					hideCustom();
					final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
					// Allows several files, but only from one folder; each title is the part after
					// the last slash, so "/sdcard/a/b.txt" gives "b.txt".
					fileSelector.setMulptipleSelection(true);
					fileSelector.setCrossFolderSelection(false);
					fileSelector.start(null, "", new Runnable(){
						public void run(){
							categoryBar.selectTab(0);
							setContentMode(CONTENT_MODE_NORMAL);
							ArrayList<String> arr = fileSelector.getSelectionList();
							ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
							for (int i = 0; i < arr.size(); i++){
								final String title = arr.get(i).substring(arr.get(i).lastIndexOf("/") + 1);
								attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_FILE, arr.get(i), title, null));
							}
							ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
							executeShare(shareContent);
						}
					});
				}
			});
			listLayout.addLine(R.string.sharetitle_app, new Runnable(){
				public void run(){
					hideCustom();
					new AppSelector(upLayout, new AppSelector.OnItemsSelected(){
						@Override
						public void run(final ArrayList<App> selection){
							categoryBar.selectTab(0);
							setContentMode(CONTENT_MODE_NORMAL);
							ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
							for (int i = 0; i < selection.size(); i++){
								final App temp = selection.get(i);
								// Each picked app becomes an app attachment carrying its url and
								// name.
								attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_APP, temp.url, temp.name, null));
							}
							ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
							executeShare(shareContent);
						}
					}, false);
				}
			});
			listLayout.addLine(R.string.sharetitle_native, new Runnable(){
				public void run(){
					hideCustom();
					new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected(){
						@Override
						public void run(ArrayList<ApplicationInfo> selection){
							categoryBar.selectTab(0);
							setContentMode(CONTENT_MODE_NORMAL);
							ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
							PackageManager manager = context.getPackageManager();
							for (int i = 0; i < selection.size(); i++){
								final ApplicationInfo temp = selection.get(i);
								final String name = temp.loadLabel(manager).toString();
								attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_FILE, 
										"file://" + temp.sourceDir, name, null));
							}
							ShareContent shareContent = new ShareContent(upLayout.user, null, attachments);
							executeShare(shareContent);
						}
					}, false);
				}
			});
			showCustom(listLayout, null, false);
		}}, false, false);
		buttons.setPadding(0, 0, 0, 0);
		buttons.addView(categoryBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UpActivity.scale(55)));
	}
	
	/**
	 * Hides the soft keyboard, then requests landscape for video and portrait for every other
	 * mode. Leaving drawing mode reloads the history, which also reattaches the list that drawing
	 * mode removed. An unknown mode changes only the orientation; currentMode and visibility stay
	 * as they were.
	 */
	private void setContentMode(int mode) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
		// Compares against the old mode before it is updated, so choosing drawing mode again while
		// in it does not reload the list.
		if ((currentMode == CONTENT_MODE_FINGERDRAWING)&&(currentMode != mode)){ refreshHistory(); }
		if (mode == CONTENT_MODE_VIDEO){
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (mode == CONTENT_MODE_NORMAL){
			currentMode = mode;
			textInputLayout.setVisibility(View.VISIBLE);
			drawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
		} else if (mode == CONTENT_MODE_AUDIO){
			currentMode = mode;
			textInputLayout.setVisibility(View.GONE);
			drawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
		} else if (mode == CONTENT_MODE_PHOTO){
			currentMode = mode;
			textInputLayout.setVisibility(View.GONE);
			drawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.GONE);
		} else if (mode == CONTENT_MODE_VIDEO){
			currentMode = mode;
			textInputLayout.setVisibility(View.GONE);
			drawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.VISIBLE);
		} else if (mode == CONTENT_MODE_FINGERDRAWING){
			currentMode = mode;
			textInputLayout.setVisibility(View.GONE);
			drawingButtons.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
			// A drawing kept from an earlier visit is detached from its old wrapper first, because
			// a view with a parent cannot be added to another.
			if (fingerDrawing == null) {
				fingerDrawing = new FingerDrawingView(context);
			} else {
				ViewParent parent = fingerDrawing.getParent();
				if (parent != null) ((ViewGroup) parent).removeAllViews();
			}
			// The gray background with 2 px padding shows as a border around the drawing view,
			// which replaces the history list in the content area.
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setBackgroundColor(Color.GRAY);
			frameLayout.setPadding(2, 2, 2, 2);
			content.removeAllViews();
			content.setPadding(15, 15, 15, 15);
			content.addView(frameLayout, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			frameLayout.addView(fingerDrawing,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * A black vertical block holding a white title, then the given view or, when null, a 128x128
	 * default avatar placeholder, and optionally a Chronometer that counts up from the moment it
	 * was created.
	 */
	public class TitleView extends LinearLayout{
		private View mView;
		public TitleView(int titleRes, View view, boolean displayTime){
			super(context);
			this.setOrientation(VERTICAL);
			this.setBackgroundColor(Color.BLACK);
			this.setGravity(Gravity.CENTER);
			this.setPadding(10, 10, 10, 10);
			TextView title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setPadding(0, 0, 0, 15);
			title.setTextColor(Color.WHITE);
			title.setTextSize(16);
			title.setText(titleRes);
			this.addView(title, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (view == null){
				mView = new View(context);
				mView.setBackgroundResource(R.drawable.man);
				this.addView(mView, new LinearLayout.LayoutParams(128, 128));
			} else {
				mView = view;
				this.addView(mView);
			}
			if (displayTime){
				final Chronometer mMeter = new Chronometer(context);
				mMeter.setBackgroundColor(Color.TRANSPARENT);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(18);
				this.addView(mMeter, new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mMeter.start();
			}
		}
	}
	
	/**
	 * The row shown in drawing mode: back, forward, pencil, background, save and send. Each
	 * FrameButton here that gets a second runnable uses it for a second action, clear for back and
	 * recover for forward.
	 */
	public class FingerDrawingButtons extends LinearLayout{
		
		public FingerDrawingButtons(){
			super(upLayout.getContext());
			final Context context = upLayout.getContext();
			final int p1 = (int) UpActivity.scale(5);
			final int p2 = (int) UpActivity.scale(7);
			final int p3 = (int) UpActivity.scale(8);
			final int p4 = (int) UpActivity.scale(3);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(HORIZONTAL);
			this.setPadding(p1, p2, p1, p3);
			this.setGravity(Gravity.CENTER_VERTICAL);
			final FrameButton goBack = new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_BACK, new Runnable(){
				@Override
				public void run() {
					if (fingerDrawing != null) fingerDrawing.goBack();
				}}, new Runnable(){
					@Override
					public void run() {
						if (fingerDrawing != null) fingerDrawing.clear();						
					}});
			goBack.textView.setTextColor(Color.DKGRAY);
			goBack.textView.setTextSize(12);
			goBack.setPadding(p1, 0, p4, 0);
			final FrameButton goForward = new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_FORWARD, new Runnable(){
				@Override
				public void run() {
					if (fingerDrawing != null) fingerDrawing.goForward();
				}}, new Runnable(){
					@Override
					public void run() {
						if (fingerDrawing != null) fingerDrawing.recover();
					}});
			goForward.textView.setTextColor(Color.DKGRAY);
			goForward.textView.setTextSize(12);
			goForward.setPadding(p4, 0, p4, 0);
			// Opens a PencilPicker seeded with the current width and color; the first callback's
			// value goes to setLineWidth and the second to setLineColor. It reads fingerDrawing
			// without a null check, relying on this row being visible only after drawing mode has
			// created it.
			final FrameButton drawingPencil = new FrameButton(context, R.drawable.button_light, R.string.button_pencil, new Runnable(){
				@Override
				public void run() {
					new PencilPicker(context,
							(int) fingerDrawing.getLineWidth(),
							fingerDrawing.getLineColor(),
							new ColorPicker.OnColorPicked(){
								@Override
								public void run(int color) {
									if (fingerDrawing != null) fingerDrawing.setLineWidth(color);									
								}},
							new ColorPicker.OnColorPicked(){
								@Override
								public void run(int color) {
									if (fingerDrawing != null) fingerDrawing.setLineColor(color);									
								}}
							);	
				}
			});
			drawingPencil.textView.setTextColor(Color.DKGRAY);
			drawingPencil.textView.setTextSize(12);
			drawingPencil.setPadding(p4, 0, p4, 0);
			// Background menu: an earlier saved drawing, an album picture cropped first, a
			// friend's cached profile photo, or a plain color.
			final FrameButton fingerDrawingBg = new FrameButton(context, R.drawable.button_light, R.string.button_background, new Runnable(){
				@Override
				public void run() {
					final UpListLayout listLayout = new UpListLayout(context);
					listLayout.addLine(R.string.fingerdrawing_history, new Runnable(){
						public void run(){
							hideCustom();
							final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
							fileSelector.setMulptipleSelection(false);
							fileSelector.setCrossFolderSelection(false);
							fileSelector.setExtensions("jpg");
							fileSelector.start(Storage.getFingerDrawingPath(upLayout.user.id), "", new Runnable(){
								public void run(){
									// Single selection is set above, so the first entry is the
									// chosen .jpg from the drawings folder.
									final String bgPic = fileSelector.getSelectionList().get(0);
									fingerDrawing.setBg(bgPic);
								}
							});
						}
					});
					listLayout.addLine(R.string.album, new Runnable(){
						public void run(){
							hideCustom();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener(){
								// The crop result always goes to the same cache file, so each new
								// background overwrites the last one.
								@Override
								public void run(int resultCode, Intent resultIntent) {
									final String photoPath = Storage.getCacheDir(upLayout.user.id) + "/fingerDrawingBg.jpg";
									if(resultCode == Activity.RESULT_OK) {
										try {
											String opath = Storage.getPathFromUri(context, resultIntent.getData());
											String ext = Utilities.getExtension(opath);
											// For example "png" becomes ".png", giving
											// "fingerDrawingBgTmp.png"; a file without an
											// extension gives just "fingerDrawingBgTmp".
											if (!ext.equals("")) ext = "." + ext;
											final String tmp = Storage.getCacheDir(upLayout.user.id) + "/fingerDrawingBgTmp" + ext;
											// The picked image is copied to a cache file first,
											// and the crop intent then reads that copy and writes
											// to the fixed output path. The background is set only
											// when the crop returns RESULT_OK; a failed copy shows
											// two toasts.
											if (Storage.copyFiles(opath, tmp)){
												Intent intent = new Intent("com.android.camera.action.CROP");
												intent.setDataAndType(Uri.parse(tmp), "image/*");
												intent.putExtra("crop", "true");
												intent.putExtra("scale", "false");
												intent.putExtra("return-data", false);
												intent.putExtra("output", Uri.parse(photoPath));
												upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener(){
													@Override
													public void run(int resultCode, Intent resultIntent) {
														if (resultCode == Activity.RESULT_OK){
															fingerDrawing.setBg(photoPath);
														}
													}
												});
											} else {
												upLayout.getBrowser().application.toast("Can not copy bitmap from Uri:" + opath);
												upLayout.getBrowser().application.toast(R.string.msg_save_failed);
											}
										} catch (Exception e) {
											Storage.log("ShareDialog.selectPhoto", 1, e.getLocalizedMessage(), upLayout.user.id);
										}
									}
								}
							});
						}
					});
					listLayout.addLine(R.string.friend_photo, new Runnable(){
						@Override
						public void run() {
							hideCustom();
							new FriendManager(upLayout, null, null, new FriendManager.OnFriendsSelected(){
								@Override
								public void run(ArrayList<Friend> friends) {
									String url = friends.get(0).profile.photo;
									if (url != null && url.startsWith("http://")) {
										CachableImage i = new CachableImage(upLayout.getBrowser(),
												upLayout.user.id,	null, null, url, null);
										String photoPath = i.getCachePath();
										if (photoPath != null) {
											fingerDrawing.setBg(photoPath);
										} else {
											showMessage(context.getString(R.string.msg_friend_nophoto));											
										}
									} else {
										showMessage(context.getString(R.string.msg_friend_nophoto));
									}
								}
							}, true);							
						}
					});
					listLayout.addLine(R.string.button_bgcolor, new Runnable(){
						@Override
						public void run() {
							hideCustom();
							new ColorPicker(context, new ColorPicker.OnColorPicked(){
								@Override
								public void run(int color) {
									if (fingerDrawing != null) fingerDrawing.setBg(color);
								}});
						}
					});
					showCustom(listLayout, null, false);
				}
			});
			fingerDrawingBg.textView.setTextColor(Color.DKGRAY);
			fingerDrawingBg.textView.setTextSize(12);
			fingerDrawingBg.setPadding(p4, 0, p4, 0);
			// The bitmap is taken at the moment of the click, before the save-as dialog opens. The
			// default folder and timestamped name are used only for the first save; after that the
			// last folder and name chosen are offered again.
			final FrameButton drawingSave = new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_SAVE, new Runnable(){
				@Override
				public void run() {
					if (fingerDrawing != null){
						final Bitmap bitmap = fingerDrawing.getBitmap();
						if (savePath == null) savePath = Storage.getFingerDrawingPath(upLayout.user.id);
						if (saveName == null) saveName = Storage.getTimeString() + ".jpg";
						final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
						saveAs.setExtensions("jpg");
						saveAs.start(savePath, "", saveName, new Runnable(){
							@Override
							public void run() {
								final String newFilename = saveAs.getFilename().trim();					
								// A blank name or a name without a valid jpg extension is
								// reported, and nothing is saved.
								if (newFilename.equals("")){
									upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
								} else if (!saveAs.isValidFile(newFilename)) {
									upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext) + "jpg");
								} else {
									savePath = saveAs.getSelection();
									saveName = newFilename;
									final File target = new File(Uri.parse(savePath + "/" + saveName).getPath());
									final Runnable runnable = new Runnable(){
										@Override
										public void run() {
											if (ImageViewer.saveBitmap(bitmap, "file://" + target.getAbsolutePath())){
												showMessage(context.getString(R.string.msg_save_succeed));
												Utilities.scanMediaStore(context);
											} else {
												showMessage(context.getString(R.string.msg_save_failed));
											}
										}
									};
									// An existing file is overwritten only after confirmation.
									// After a successful save, the media store is scanned so that
									// galleries list the new image.
									if (target.exists()){
										showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
									} else {
										runnable.run();
									}
								}
							}
						});
					}
				}
			});
			drawingSave.textView.setTextColor(Color.DKGRAY);
			drawingSave.textView.setTextSize(12);
			drawingSave.setPadding(p4, 0, p1, 0);
			final FrameButton drawingSend = new FrameButton(context, R.drawable.button, R.string.button_send, new Runnable(){
				@Override
				public void run() {
					// Switching to normal mode first reloads and reattaches the history list, so
					// the sent drawing appears in it. The drawing is saved to a new timestamped
					// .jpg and sent as a finger-drawing attachment, and the view is kept for later
					// edits.
					categoryBar.selectTab(0);
					setContentMode(CONTENT_MODE_NORMAL);
					if (fingerDrawing != null){
						final String path = Storage.getFingerDrawingPath(upLayout.user.id) + "/" + Storage.getTimeString() + ".jpg";
						ImageViewer.saveBitmap(fingerDrawing.getBitmap(), path);
						ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
						attachments.add(new ShareAttachment(upLayout.user, ShareAttachment.TYPE_FINGERDRAWING, path, null, null));
						executeShare(new ShareContent(upLayout.user, null, attachments));
					}
				}
			});
			drawingSend.setPadding(p1, 0, p1, 0);
			int s1 = (int) UpActivity.scale(42);
			this.addView(goBack, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, s1, 1));
			this.addView(goForward, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, s1, 1));
			this.addView(drawingPencil, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, s1, 1));
			this.addView(fingerDrawingBg, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, s1, 1));
			this.addView(drawingSave, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, s1, 1));
			this.addView(drawingSend, new LinearLayout.LayoutParams(
					(int) UpActivity.scale(90), (int) UpActivity.scale(50)));
		}
		
		private String savePath = null;
		private String saveName = null;
	}
	
	/**
	 * Lets the user pick friends, then opens a new ShareList that sends the content to them at
	 * once.
	 */
	public static void share(final UpLayout upLayout, final ShareContent shareContent){
		new FriendManager(upLayout, null, null, new FriendManager.OnFriendsSelected(){
			@Override
			public void run(ArrayList<Friend> friends) {
				new ShareList(upLayout, friends, shareContent);
			}}, false);
	}
	
	public static void share(final UpLayout upLayout, String url, String name, String icon){
		if (url == null){
			upLayout.getBrowser().application.alert("Can not share null url.");
		} else {
			final Context context = upLayout.getContext();
			final User user = upLayout.user;
			ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
			final String check = url.toLowerCase().trim();
			if (check.startsWith("package://")){
				// The package name is cut from the original url by the length of
				// App.NATIVE_SCHEME. A missing package raises an alert and ends the share;
				// otherwise its sourceDir file is shared under its label, which replaces any given
				// name.
				String toSharePackage = url.substring(App.NATIVE_SCHEME.length());
				final PackageManager manager = context.getPackageManager();
				ApplicationInfo info = null;
				try {
					info = manager.getApplicationInfo(toSharePackage, 14336);
				} catch (PackageManager.NameNotFoundException e) {
					upLayout.getBrowser().application.alert("Package not found.");
					return;
				}
				name = info.loadLabel(manager).toString();
				String temp = "file://" + info.sourceDir;
				attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_FILE, temp, name, null));				
			} else if (check.startsWith("file://")){
				String origin = Uri.decode(url);
				String title = name == null ? new File(Uri.parse(origin).getPath()).getName() : name;
				attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_FILE, origin, title, null));
			} else if (check.startsWith("torsalor://")){
				String title = (name == null) ? url : name;
				attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_APP, url, title, null));
			} else {
				String title = (name == null) ? url : name;
				icon = (icon == null || (!icon.toLowerCase().trim().startsWith("http://") &&
						!icon.toLowerCase().trim().startsWith("https://"))) ?
						null : icon;
				attachments.add(new ShareAttachment(user, ShareAttachment.TYPE_LINK, url, title, icon));
			}
			share(upLayout, new ShareContent(upLayout.user, null, attachments));
		}
	}

}
