/*
 * Runs a share conversation screen: a header names the chosen friends, the middle shows a
 * scrolling history of shares, and the footer changes with the selected tab among text, audio,
 * photo, video and finger-drawing input, while the link and file tabs pick items through selector
 * dialogs. The send paths build a ShareContent and pass it to executeShare, which sends it to the
 * current friends and records upload percentages in progressMap under the share's id. The adapter
 * reads history and progressMap to draw rows, and refreshHistory reloads history from storage only
 * when exactly one friend is chosen. A static field points at the open dialog so open() can
 * retarget it; the dismiss listener clears it again. Uploads and SMS report from other threads, so
 * list and map changes are posted to the UI thread before they touch views.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import torsalor.action.ActionUnit;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.apps.HistorySelector;
import torsalor.up.standard.UpBlank;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpImageGetter;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpLineProgress;
import torsalor.up.standard.UpListLayout;
import torsalor.up.standard.UpTabBar;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.FrameButton;
import torsalor.up.widget.FrameMotionButton;
import torsalor.up.widget.ImageButton;
import torsalor.up.widget.Uploader;

/**
 * Dialog that fills the UpDialog hooks setTitle, setHeader, setButtons, setFooter and setContent,
 * and keeps the recipient list, the loaded history and the per-share upload progress as shared
 * state for them.
 */
public class ShareDialog extends UpDialog{//NO_UCD (use default)
	
	/**
	 * One grey shade used for the dialog frame and the history list, so the list blends into the
	 * frame behind it.
	 */
	public static final int BG=Color.parseColor("#eeeeee");
	/**
	 * Mode codes held in currentMode; the first five tabs in setButtons map to these values in
	 * order, and setContentMode picks which footer controls are visible from them.
	 */
	public static final int CONTENT_MODE_NORMAL=0;
	public static final int CONTENT_MODE_AUDIO=1;
	public static final int CONTENT_MODE_PHOTO=2;
	public static final int CONTENT_MODE_VIDEO=3;
	public static final int CONTENT_MODE_FINGERDRAWING=4;
	
	/**
	 * Created on the first switch into finger-drawing mode and then reused, so a drawing survives
	 * leaving the mode and coming back; each entry attaches it to a new grey frame.
	 */
	private FingerDrawingView fingerDrawing=null;
	
	private FingerDrawingButtons fingerDrawingButtons;
	private FrameMotionButton audioButton;
	private FrameMotionButton photoButton;
	private FrameMotionButton videoButton;
	private LinearLayout textInputLayout;
	
	private int currentMode=CONTENT_MODE_NORMAL;
	/**
	 * Set when a record button is pressed and cleared by the recording callback; the release
	 * handlers check for null, so a release with no live recording does nothing.
	 */
	private MediaDialog mediaDialog=null;
	
	private ListView historyView=null;
	/**
	 * Rows reuse convertView as a ShareListItem and are refilled from history on each call; every
	 * row gets the same two default avatar bitmaps.
	 */
	private final BaseAdapter historyAdapter=new BaseAdapter() {
		public View getView(final int position, View convertView,final ViewGroup parent) {
			if(convertView==null) convertView=new ShareListItem(upLayout, defaultMan, defaultWoman);
			final ShareContent content=(ShareContent) history.get(position);
			// A share with no progress entry is drawn as complete: with progressMap {"x"=42}, the
			// row for id "x" shows 42 and every other row shows 100.
			final int progress=progressMap.containsKey(content._id)?progressMap.get(content._id):100;
			((ShareListItem) convertView).setContent(content, progress,ShareDialog.this);
			return convertView;
		}
		public int getCount() {
			return history.size();
		}
		public Object getItem(int position) {
			// getItem returns the position itself, not the ShareContent; rows read history
			// directly instead.
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
	};
	/**
	 * Replaced wholesale by a storage reload when one friend is chosen; with several friends
	 * refreshFriends empties it and executeShare only appends, so it then holds just the shares
	 * sent since the recipients were chosen.
	 */
	private ArrayList<DatabaseInterface> history=new ArrayList<DatabaseInterface>();
	/**
	 * Upload percentage 0 to 100 per share id; written and cleared only inside runnables posted to
	 * the UI thread, and an absent key means no upload is running.
	 */
	private final HashMap<String,Integer> progressMap=new HashMap<String,Integer>();
	
	private ArrayList<Friend> mFriends;
	/**
	 * Decoded once per dialog and shared by every list row, rather than decoded again for each
	 * row.
	 */
	private final Bitmap defaultMan;
	private final Bitmap defaultWoman;
	
	/**
	 * selection is the list position to scroll to after loading, with -1 meaning the last item.
	 * The dismiss runnable and listener are set before anything is loaded; if content is non-null
	 * it is sent to the given friends at once, and only then does the static dialog field point
	 * here.
	 */
	public ShareDialog(UpLayout upLayout,final ArrayList<Friend> friends,final ShareContent content,final int selection){
		super(upLayout,false);
		frame.setBackgroundColor(BG);
		mFriends=friends;
		defaultMan=BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		defaultWoman=BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
		setDismissRunnable(new Runnable() {
			public void run() {
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				dismiss();
			}
		});
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Clearing the static pointer makes the next open() build a new dialog instead of
				// reusing a dismissed one.
				ShareDialog.dialog=null;
				if(ShareManager.dialog!=null) ShareManager.dialog.refresh();
			}			
		});
		refreshFriends();
		refreshHistory(selection);
		if(content!=null) executeShare(content);
		dialog=this;
	}
	
	public static void open(UpLayout upLayout,String id){
		if(id.startsWith("upshare://")) id=id.substring("upshare://".length());
		final Friend friend=new Friend(upLayout.user);
		friend.id=id;
		friend.query();
		if(dialog!=null){
			dialog.mFriends.clear();
			dialog.mFriends.add(friend);
			dialog.refreshFriends();
			dialog.refreshHistory();
		}else{
			final ArrayList<Friend> friends=new ArrayList<Friend>();
			friends.add(friend);
			new ShareDialog(upLayout,friends,null);
		}
	}
	
	/**
	 * The dialog currently shown, or null; set at the end of the constructor and cleared by the
	 * dismiss listener.
	 */
	public static ShareDialog dialog=null;
	
	public ShareDialog(UpLayout upLayout,final ArrayList<Friend> friends,final ShareContent content){
		this(upLayout,friends,content,-1);
	}
	
	public ArrayList<Friend> getFriends(){
		return mFriends;
	}
	
	public int getSelection(){
		// Reads the list's first visible row; needs refreshHistory to have built historyView, and
		// the value can be passed back to the four-argument constructor to restore the scroll
		// position.
		return historyView.getFirstVisiblePosition();
	}
	
	/**
	 * Sorts the nicknames with a Chinese-locale collator and joins them with ", ", e.g. ["b","a"]
	 * gives "a, b"; with no friends the label becomes a help string. Needs contactsLayout to
	 * exist, and a null list leaves everything unchanged.
	 */
	private void refreshFriends(){
		if(mFriends!=null){
			final String[] array=new String[mFriends.size()];
			for(int i=0;i<mFriends.size();i++) array[i]=mFriends.get(i).nickname;
			Arrays.sort(array,Collator.getInstance(Locale.CHINA));
			String t="";
			for(int i=0;i<array.length;i++) t=t.equals("")?t+array[i]:t+", "+array[i];
			if(t.equals("")) t=context.getString(R.string.help_friend_selector);
			contactsLayout.setValue(t);
			// History for several recipients is never loaded from storage, so the list is emptied
			// and only gains shares sent afterwards.
			if(mFriends.size()>1) history.clear();
		}
	}
	
	private UpLineLayout contactsLayout;
	
	private void refreshHistory(){
		refreshHistory(-1);
	}
	
	private LinearLayout content;
	/**
	 * Builds the list on first use, puts it back into the content area if finger-drawing mode
	 * removed it, reloads history when exactly one friend is chosen and then scrolls. Any
	 * exception is logged under the user's id and swallowed, so a failed load leaves the old rows
	 * on screen.
	 */
	private void refreshHistory(final int selection){
		try{
			if(historyView==null){
				historyView=new ListView(context){
					// While a long press is active, touches go to the action cover instead of the list
					public boolean onInterceptTouchEvent(MotionEvent event) {
						// Returning false for every event while a long press is active means the
						// list never takes over the gesture; down and pointer-up events end the
						// long press, so later gestures reach the normal list handling.
						if(frame.longPress!=null){
							// Masking drops the pointer-index bits, so a second finger's down or
							// up event compares equal to the plain pointer constants.
							final int action=event.getAction()&MotionEvent.ACTION_MASK;
							if(action==MotionEvent.ACTION_DOWN){
								frame.longPress=null;
							}else if(action==MotionEvent.ACTION_POINTER_DOWN){
								frame.longPress=null;
								// A second finger cancels the pending action by running the cover
								// with null, while lifting a finger runs it with a fresh
								// ActionUnit.
								frame.actionCover.run(null);
							}else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
								frame.longPress=null;
								frame.actionCover.run(new ActionUnit());
							}else if(action==MotionEvent.ACTION_MOVE){
								frame.actionCover.processMoveEvent(event);
							}else if(action==MotionEvent.ACTION_CANCEL){
								frame.actionCover.run(null);
							}
							return false;
						}else{
							return super.onInterceptTouchEvent(event);
						}
					}
				};
				historyView.setBackgroundColor(BG);
				historyView.setDividerHeight(0);
				historyView.setAdapter(historyAdapter);
			}
			// No parent means either the first run or a finger-drawing session that cleared the
			// content area; the padding added by that mode is reset too.
			if(historyView.getParent()==null){
				content.removeAllViews();
				content.setPadding(0, 0, 0, 0);
				content.addView(historyView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			}
			// Zero friends empties the list; one friend loads stored shares through a ShareContent
			// whose toId is that friend's id; more than one leaves history as refreshFriends and
			// executeShare built it.
			if(mFriends.size()==0){
				history.clear();
			}else if(mFriends.size()==1){
				final ShareContent mShareContent=new ShareContent(upLayout.user);
				mShareContent.toId=mFriends.get(0).id;
				history=mShareContent.getAll();
			}
			historyAdapter.notifyDataSetChanged();
			// A negative selection scrolls to the last row, count minus one, so the newest share
			// is in view.
			historyView.setSelection(selection<0?historyAdapter.getCount()-1:selection);
		}catch(Exception e){
			Storage.log("ShareDialog.refreshHistory",1,e.getLocalizedMessage(),upLayout.user.id);
		}
	}
	
	/**
	 * Reloads data on the calling thread and posts the list update and adapter notification to the
	 * UI thread.
	 */
	public void justRefresh(){
		// The friend count is read once, so the storage load here and the posted update agree even
		// if mFriends changes in between: one friend swaps in the loaded list, zero clears it,
		// more than one only redraws.
		final int size=mFriends.size();
		final ArrayList<DatabaseInterface> loaded;
		if(size==1){
			final ShareContent mShareContent=new ShareContent(upLayout.user);
			mShareContent.toId=mFriends.get(0).id;
			loaded=mShareContent.getAll();
		}else{
			loaded=null;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if(size==0){
					history.clear();
				}else if(loaded!=null){
					history=loaded;
				}
				historyAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void executeShare(final ShareContent content){
		// Does nothing unless at least one friend is chosen and content is non-null.
		if((mFriends.size()>0)&&content!=null){
			// prepareSend yields the per-recipient contents that are sent and later marked with a
			// status; recipients is a separate list so a later change of mFriends does not change
			// who gets the SMS.
			final ArrayList<ShareContent> contents=content.prepareSend(mFriends);
			final ArrayList<Friend> recipients=new ArrayList<Friend>(mFriends);
			if(mFriends.size()>1) history.add(content);
			refreshHistory();
			// With several prepared contents the shared content gets a temporary id "tmp_" plus
			// the current millisecond time and status 1, so its row in the local history can be
			// matched in progressMap; with one, the prepared content's own id matches the stored
			// row the reload shows.
			final String id=contents.size()>1?"tmp_"+System.currentTimeMillis():contents.get(0)._id;
			if(contents.size()>1){
				content._id=id;
				content.status=1;
			}
			content.send(contents,new Uploader.UploaderProgressListener(){
				public void run(final Context context,final long totalLeng,final long upLeng,final int totalNum,final int index,final String failedUrl,final long failedLeng,final long failedUpLeng,					final String msg) {
					if(msg==null){
						try{
							// Computed in long arithmetic before the cast; an empty upload counts
							// as done, e.g. 512 of 2048 bytes gives 25 and a total of 0 gives 100.
							final int progress=totalLeng==0?100:(int)(100*upLeng/totalLeng);
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									try{
										progressMap.remove(id);
										// Each progress call stores the latest percent, redraws
										// the list and keeps the newest row in view.
										progressMap.put(id, progress);
										historyAdapter.notifyDataSetChanged();
										historyView.setSelection(historyAdapter.getCount()-1);
									}catch(Exception e){
										Storage.log("ShareDialog.UploaderProgressListener",1,e.getLocalizedMessage(),upLayout.user.id);
									}
								}
							});
						}catch(Exception e){
							Storage.log("ShareDialog.UploaderProgressListener",1,e.getLocalizedMessage(),upLayout.user.id);
						}
					}else{
						// A non-null msg is an upload failure: every prepared content is marked 3
						// and saved with update() on the listener's own thread, then the list
						// refresh and the error text are posted to the UI thread.
						content.status=3;
						for(int i=0;i<contents.size();i++){
							contents.get(i).status=3;
							contents.get(i).update();
						}
						Storage.log("ShareDialog.executeShare",0,msg,upLayout.user.id);
						((Activity) context).runOnUiThread(new Runnable() {
							public void run(){
								refreshHistory();
								showMessage(context.getString(R.string.error_help));
							}
						});
					}
				}
			},new User.OnServerReturn(){
				// The server reply is handled on the UI thread. "_OK_" marks every prepared
				// content 2, saves it and sends SMS invitations; any other reply marks them 3 and
				// shows the reply text. Both paths drop the progress entry and reload the list.
				public void run(final String r) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							try{
								if(r.equals("_OK_")){
									progressMap.remove(id);
									content.status=2;
									for(int i=0;i<contents.size();i++){
										contents.get(i).status=2;
										contents.get(i).update();
									}
									sendSMS(upLayout.user,recipients);
								}else{
									progressMap.remove(id);
									content.status=3;
									for(int i=0;i<contents.size();i++){
										contents.get(i).status=3;
										contents.get(i).update();
									}
									showMessage(r);
								}
								refreshHistory();
							}catch(Exception e){
								Storage.log("ShareDialog.UploaderProgressListener",1,e.getLocalizedMessage(),upLayout.user.id);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Sends the invitations on one background thread, one friend after another, so the caller
	 * never waits on SmsManager.
	 */
	public static void sendSMS(final User user, final ArrayList<Friend> friends) {
		new Thread() {
			public void run() {
				for (int i = 0; i < friends.size(); i++) {
					sendSMS(user, friends.get(i));
				}
			}
		}.start();
	}
	
	public static void sendSMS(User user, Friend friend) {
		// Texts only friends with no recorded logins and a non-blank phone number; everyone else
		// is skipped silently.
		if ((friend.profile.login_times <= 0) && (friend.profile.phone_number != null) && (friend.profile.phone_number.trim().length() != 0)) {
			try {
				final String phone = friend.profile.phone_number;
				String url = "http://share.example/shareWeb.php?friend=" + friend.id + "&phone=" + phone;
				// The message is the user's name and the share_sms string in angle brackets,
				// followed by a link carrying the friend's id and phone number; divideMessage
				// splits it into parts that fit single SMS messages.
				String text = "<" + user.name + user.mContext.getString(R.string.share_sms) + "> " + url;
				SmsManager smsManager = SmsManager.getDefault();
				ArrayList<String> smsList = smsManager.divideMessage(text);
				smsManager.sendMultipartTextMessage(phone, null, smsList, null, null);
			} catch (Exception e) {
				final Context ctx = user.mContext;
				final String msg = e.getLocalizedMessage();
				// This runs on the worker thread from sendSMS(User, ArrayList), so the error toast
				// is posted to the main looper before it is shown.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void setTitle(final TextView title) {
		title.setText(TorsalorLanguage.ACTION_SHARE);
	}

	@Override
	protected void setHeader(final LinearLayout header) {
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(Color.WHITE);
		
		contactsLayout=new UpLineLayout(context,null,"",R.drawable.next,new Runnable() {
			public void run() {
				new FriendManager(upLayout,null,mFriends,new FriendManager.OnFriendsSelected() {
					public void run(final ArrayList<Friend> selectedFriends) {
						if(currentMode==CONTENT_MODE_VIDEO) ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mFriends=selectedFriends;
						refreshFriends();
						refreshHistory();
					}
				},false);
			}
		});
		// Fills the contacts label as soon as contactsLayout exists, before the constructor's own
		// refreshFriends call.
		refreshFriends();
		final UpLineProgress progress=new UpLineProgress(context);
		progress.setRunning(context.getString(R.string.help_refresh));
		header.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
		header.addView(contactsLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
		
		// Fetches incoming shares through ShareReceiver. Each share that arrives with a null
		// result posts a notification, and reloads history when it came from the one friend being
		// shown. A server error puts the progress line into a failed state, and either completion
		// callback hides it.
		final Runnable refreshRunnable=new Runnable(){
			public void run() {
				// Keeps a handle on this runnable so the failed progress line can run the same
				// fetch again as its retry action.
				final Runnable o=this;
				ShareReceiver.refresh(upLayout.user,new ShareReceiver.OnReceiveShare(){
					public void run(final ShareContent c,final String r) {
						if(r==null){
							((Activity) context).runOnUiThread(new Runnable() {
								public void run(){
									if(mFriends.size()==1&&c.fromId.equals(mFriends.get(0).id)) refreshHistory();
									ShareReceiver.showNotification(c);
								}
							});
						}
					}
				},new User.OnServerReturn(){
					public void run(String r) {
						progress.setFailed(r,o,false);
					}
				},new Runnable(){
					public void run() {
						progress.hide();
					}
				},new Runnable(){
					public void run() {
						progress.hide();
					}
				});
			}
		};
		// The first fetch starts as soon as the header is built.
		refreshRunnable.run();
	}
	
	private UpTabBar categoryBar;

	@Override
	protected void setButtons(final LinearLayout buttons) {
		// Tab indices follow the add order: 0 text, 1 audio, 2 photo, 3 video, 4 drawing, then
		// link and file. The link and file tabs finish with selectTab(0) and normal mode, so the
		// text footer and history list are back in place before the share is sent.
		categoryBar=new UpTabBar(context,true);
		categoryBar.addTab(R.string.sharetitle_text, new Runnable() {
			public void run() {
				setContentMode(CONTENT_MODE_NORMAL);
			}
		}, true, true);
		categoryBar.addTab(R.string.sharetitle_audio, new Runnable() {
			public void run() {
				setContentMode(CONTENT_MODE_AUDIO);
			}
		}, true, false);
		categoryBar.addTab(R.string.sharetitle_pic, new Runnable() {
			public void run() {
				setContentMode(CONTENT_MODE_PHOTO);
			}
		}, true, false);
		categoryBar.addTab(R.string.sharetitle_video, new Runnable() {
			public void run() {
				setContentMode(CONTENT_MODE_VIDEO);
			}
		}, true, false);
		categoryBar.addTab(R.string.sharetitle_fingerdrawing, new Runnable() {
			public void run() {
				setContentMode(CONTENT_MODE_FINGERDRAWING);
			}
		}, true, false);
		categoryBar.addTab(R.string.sharetitle_link, new Runnable() {
			public void run() {
				// Each chosen browser-history entry becomes one attachment built from its url and
				// title with first argument 0, and all of them go out in a single share.
				new HistorySelector(upLayout,new HistorySelector.OnItemsSelected(){
					public void run(final ArrayList<BrowserHistory> linkSelectedHistory) {
						categoryBar.selectTab(0);
						setContentMode(CONTENT_MODE_NORMAL);
						final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
						for(int i=0;i<linkSelectedHistory.size();i++){
							final BrowserHistory history=linkSelectedHistory.get(i);
							attachments.add(new ShareAttachment(upLayout.user,0, history.url, history.title,null));
						}
						executeShare(new ShareContent(upLayout.user,null,attachments));
					}
				},false);
			}
		}, false, false);
		categoryBar.addTab(R.string.sharetitle_file, new Runnable() {
			public void run() {
				// Lists four sources in the custom area; each line hides that area before opening
				// its picker.
				final UpListLayout listLayout=new UpListLayout(context);
				listLayout.addLine(R.string.sharetitle_photo, new Runnable() {
					public void run() {
						hideCustom();
						final Intent intent=new Intent();
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						// The returned content Uri is turned into a file path by
						// Storage.getPathFromUri and sent as a single-file share; any result other
						// than RESULT_OK sends nothing, and failures are only logged.
						upLayout.getBrowser().activityResult.start(intent,new ActivityResult.ActivityResultListener(){
							public void run(int resultCode,Intent intent) {
								if (resultCode==Activity.RESULT_OK){
									try{
										categoryBar.selectTab(0);
										setContentMode(CONTENT_MODE_NORMAL);
										final Uri uri = intent.getData();
										final String path=Storage.getPathFromUri(context, uri);
										executeShare(ShareContent.getSingleFileShareContent(upLayout.user,path));
									}catch(Exception e){
										Storage.log("ShareDialog.selectPhoto",1,e.getLocalizedMessage(),upLayout.user.id);
									}
								}
							}
						});
					}
				});
				listLayout.addLine(R.string.sharetitle_anyfile, new Runnable() {
					public void run() {
						hideCustom();
						final UpFileSelector fileSelector=new UpFileSelector(upLayout.getBrowser(),upLayout.user);
						fileSelector.setMulptipleSelection(true);
						fileSelector.setCrossFolderSelection(false);
						fileSelector.start(null, "", new Runnable() {
							public void run() {
								categoryBar.selectTab(0);
								setContentMode(CONTENT_MODE_NORMAL);
								final ArrayList<String> arr=fileSelector.getSelectionList();
								final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
								for(int i=0;i<arr.size();i++){
									// Titles are the text after the last '/', e.g.
									// "/sdcard/docs/a.txt" gives "a.txt"; a path without '/' keeps
									// its whole text because lastIndexOf returns -1.
									final String title=arr.get(i).substring(arr.get(i).lastIndexOf("/")+1);
									attachments.add(new ShareAttachment(upLayout.user,1, arr.get(i), title,null));
								}
								executeShare(new ShareContent(upLayout.user,null,attachments));
							}
						});
					}
				});
				listLayout.addLine(R.string.sharetitle_app, new Runnable() {
					public void run() {
						hideCustom();
						new AppSelector(upLayout,new AppSelector.OnItemsSelected(){
							public void run(final ArrayList<App> selections) {
								categoryBar.selectTab(0);
								setContentMode(CONTENT_MODE_NORMAL);
								final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
								for(int i=0;i<selections.size();i++){
									final App app=selections.get(i);
									// Apps from AppSelector are sent by their url and name, with
									// first argument 6.
									attachments.add(new ShareAttachment(upLayout.user,6, app.url, app.name,null));
								}
								executeShare(new ShareContent(upLayout.user,null,attachments));
							}
						},false);
					}
				});
				listLayout.addLine(R.string.sharetitle_native, new Runnable() {
					public void run() {
						hideCustom();
						new NativeAppSelector(upLayout,new NativeAppSelector.OnItemsSelected(){
							public void run(ArrayList<ApplicationInfo> selections) {
								categoryBar.selectTab(0);
								setContentMode(CONTENT_MODE_NORMAL);
								final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
								final PackageManager pm=context.getPackageManager();
								for(int i=0;i<selections.size();i++){
									final ApplicationInfo info=selections.get(i);
									// loadLabel gives the app's display name, and sourceDir, the
									// path of its installed package file, is what gets attached.
									final String title=info.loadLabel(pm).toString();
									attachments.add(new ShareAttachment(upLayout.user,7, info.sourceDir,title,null));
								}
								executeShare(new ShareContent(upLayout.user,null,attachments));
							}
						},false);
					}
				});
				showCustom(listLayout, null, false);
			}
		}, false, false);
		
		buttons.setPadding(0, 0, 0, 0);
		buttons.addView(categoryBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) UpActivity.scale(55)));
	}

	@Override
	protected void setFooter(final LinearLayout footer) {
		// Sizes go through UpActivity.scale so spacing follows screen density; the footer holds
		// the text row, the drawing toolbar and three record buttons, and all but the text row
		// start hidden until setContentMode shows them.
		final int SHORT=(int) UpActivity.scale(5);
		final int LONG=(int) UpActivity.scale(10);
		final int T=(int) UpActivity.scale(2);
		
		final EditText input=new EditText(context);
		input.setBackgroundResource(R.drawable.input_bg);
		input.setPadding(LONG,T,LONG,T);
		input.setTextSize(16);
		input.setTextColor(Color.BLACK);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		input.setGravity(Gravity.CENTER_VERTICAL);
		
		final ImageButton smiley=new ImageButton(context, R.drawable.smiley01, new Runnable() {
			public void run() {
				new SmileySelector(context,new SmileySelector.OnSmileySelected(){
					public void run(final String img) {
						// The chosen smiley is appended as an image span through UpImageGetter,
						// and Html.toHtml on send turns it back into an img tag inside the text.
						input.append(Html.fromHtml("<img src='"+img+"'/>", new UpImageGetter(upLayout.user), null));
					}
				});
			}
		});
		smiley.setPadding(0,0,LONG,0);
		
		final FrameButton buttonConfirm=new FrameButton(context, R.drawable.button, R.string.button_send, new Runnable() {
			public void run() {
				final String str=Html.toHtml(input.getText());
				// The field is cleared before sending, and only a non-empty HTML string is sent.
				if(str.length()>0){
					input.setText("");
					executeShare(new ShareContent(upLayout.user,str,null));
				}
			}
		});
		buttonConfirm.setPadding(LONG,0,SHORT,0);
		
		textInputLayout=new LinearLayout(context);
		textInputLayout.setBackgroundColor(Color.WHITE);
		textInputLayout.setOrientation(LinearLayout.HORIZONTAL);
		textInputLayout.setGravity(Gravity.CENTER_VERTICAL);
		textInputLayout.setPadding(LONG,SHORT,SHORT,SHORT);
		textInputLayout.addView(smiley,new LayoutParams((int)UpActivity.scale(58),(int)UpActivity.scale(48)));
		// Weight 1 lets the input fill whatever width the fixed-size smiley and send button leave.
		textInputLayout.addView(input,new LayoutParams(LayoutParams.MATCH_PARENT,(int)UpActivity.scale(55),1));
		textInputLayout.addView(buttonConfirm,new LayoutParams((int)UpActivity.scale(90),(int)UpActivity.scale(50)));
		
		fingerDrawingButtons=new FingerDrawingButtons();
		fingerDrawingButtons.setVisibility(View.GONE);
		
		audioButton=new FrameMotionButton(context,R.drawable.button_blue,R.string.sharemessage_audio,
				new FrameMotionButton.OnDownUp(){
					public void run(final int positionH,final int positionV) {
						// Each press records to a new timestamped .amr file in the user's audio
						// folder; releasing the button calls finish, and the callback's string r
						// becomes the attachment title.
						final String audioPath=Storage.getAudioPath(upLayout.user.id)+"/"+Storage.getTimeString()+".amr";
						mediaDialog=new MediaDialog(upLayout,0,-1,audioPath,new User.OnServerReturn(){
							public void run(final String r) {
								final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
								attachments.add(new ShareAttachment(upLayout.user,2, audioPath, r,null));
								executeShare(new ShareContent(upLayout.user,null,attachments));
								mediaDialog.dismiss();
								mediaDialog=null;
								refreshHistory();
							}
						});
					}
				},
				new FrameMotionButton.OnDownUp(){
					public void run(final int positionH,final int positionV) {
						if(mediaDialog!=null) mediaDialog.finish();				
					}
				},null);
		audioButton.setVisibility(View.GONE);
		
		photoButton=new FrameMotionButton(context,R.drawable.button_blue,R.string.sharemessage_photo,
				new FrameMotionButton.OnDownUp(){
					public void run(int positionH,int positionV) {
						final String photoPath=Storage.getPhotoPath(upLayout.user.id)+"/"+Storage.getTimeString()+".jpg";
						// A horizontal position of 2 from the motion button selects camera id 1;
						// every other position uses camera 0.
						final int cameraId=positionH==2?1:0;
						mediaDialog=new MediaDialog(upLayout,1,cameraId,photoPath,new User.OnServerReturn(){
							public void run(String r) {
								try{
									final Bitmap original=BitmapFactory.decodeFile(Uri.parse(photoPath).getPath());
									if(original==null){
										showMessage("Null bitmap.");
									}else{
										final Bitmap bitmap;
										// The saved frame is rotated -90 degrees for the front
										// camera and 90 for the back one, then the original is
										// recycled.
										if(mediaDialog.isFront()){
											 bitmap=TorsalorDrawable.createRotate(original, -90);
										}else{
											 bitmap=TorsalorDrawable.createRotate(original, 90);
										}
										original.recycle();
										if(bitmap==null){
											showMessage("Null bitmap.");
										}else{
											Bitmap b=bitmap;
											// Only images taller than 640 pixels are redrawn into
											// a fixed 480x640 bitmap, e.g. 1200x1600 becomes
											// 480x640 while 480x600 is kept; the caption records
											// the final size, such as "480x640".
											if(b.getHeight()>640){
												b=Bitmap.createBitmap(480,640,Bitmap.Config.ARGB_8888);
												final Canvas canvas=new Canvas(b);
												canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new Rect(0,0,480,640), null);
												bitmap.recycle();
											}
											// The resized image is written back over the captured
											// file, so the uploaded file matches the preview.
											ImageViewer.saveBitmap(b, photoPath);
											final ImageButton image=new ImageButton(context, new BitmapDrawable(b), new Runnable() {
												public void run() {
													ImageViewer.start(upLayout, photoPath);
												}
											});
											image.setLayoutParams(new LinearLayout.LayoutParams(180,240));
											final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
											attachments.add(new ShareAttachment(upLayout.user,3, photoPath, b.getWidth()+"x"+b.getHeight(),null));
											final ShareContent shareContent=new ShareContent(upLayout.user,null,attachments);
											mediaDialog.dismiss();
											mediaDialog=null;
											// The preview goes into the custom area and nothing is
											// sent until its confirm action runs executeShare.
											showCustom(image,new Runnable(){
												public void run() {
													hideCustom();
													executeShare(shareContent);
													refreshHistory();
												}
											},true);
										}
									}
								}catch(Exception e){
									showMessage(e.getLocalizedMessage());
								}
							}
						});
					}
				},
				new FrameMotionButton.OnDownUp(){
					public void run(int positionH,int positionV) {
						if(mediaDialog!=null) mediaDialog.finish();
					}
				},new FrameMotionButton.OnMove(){
					public void run(final int direction) {
						if(mediaDialog!=null){
							// Direction 2 zooms out and 3 zooms in; other directions are ignored.
							if(direction==2){
								mediaDialog.zoomOut();
							}else if(direction==3){
								mediaDialog.zoomIn();
							}
						}
					}
				});
		photoButton.setVisibility(View.GONE);
		
		videoButton=new FrameMotionButton(context,R.drawable.button_blue,R.string.sharemessage_video,
				new FrameMotionButton.OnDownUp(){
					public void run(int positionH,int positionV) {
						final String videoPath=Storage.getVideoPath(upLayout.user.id)+"/"+Storage.getTimeString()+".mp4";
						final int cameraId=positionH==2?1:0;
						mediaDialog=new MediaDialog(upLayout,2,cameraId,videoPath,new User.OnServerReturn(){
							public void run(final String r) {
								// A micro thumbnail of the recorded file is used as the preview,
								// falling back to the generic media icon when none can be made.
								final Bitmap bitmap=ThumbnailUtils.createVideoThumbnail(Uri.parse(videoPath).getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
								final Drawable drawable;
								if(bitmap==null){
									drawable=context.getResources().getDrawable(R.drawable.file_media);
								}else{
									drawable=new BitmapDrawable(bitmap);
								}
								final ImageButton image=new ImageButton(context,drawable,new Runnable(){
									public void run() {
										Utilities.open(context, videoPath);
									}
								});
								image.setScaleType(ImageView.ScaleType.FIT_XY);
								image.setLayoutParams(new LinearLayout.LayoutParams(180,180));
								final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
								attachments.add(new ShareAttachment(upLayout.user,4, videoPath, r,null));
								final ShareContent shareContent=new ShareContent(upLayout.user,null,attachments);
								mediaDialog.dismiss();
								mediaDialog=null;
								showCustom(image,new Runnable(){
									public void run() {
										hideCustom();
										executeShare(shareContent);
										refreshHistory();
									}
								},true);
							}
						});
					}
				},
				new FrameMotionButton.OnDownUp(){
					public void run(final int positionH,final int positionV) {
						if(mediaDialog!=null) mediaDialog.finish();
					}
				},new FrameMotionButton.OnMove(){
					public void run(final int direction) {
						if(mediaDialog!=null){
							if(direction==2){
								mediaDialog.zoomOut();
							}else if(direction==3){
								mediaDialog.zoomIn();
							}
						}
					}
				});
		videoButton.setVisibility(View.GONE);

		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Color.WHITE);
		footer.setGravity(Gravity.CENTER_HORIZONTAL);
		footer.setPadding(0,0,0,(int)UpActivity.scale(3));
		
		footer.addView(new UpLine(context));
		footer.addView(new UpBlank(context,SHORT));
		footer.addView(textInputLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		footer.addView(fingerDrawingButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Audio, video and photo buttons stack here; setContentMode shows at most one of them.
		final int BUTTON_W=(int) UpActivity.scale(320);
		final int BUTTON_H=(int) UpActivity.scale(65);
		footer.addView(audioButton,new LayoutParams(BUTTON_W, BUTTON_H));
		footer.addView(videoButton,new LayoutParams(BUTTON_W, BUTTON_H));
		footer.addView(photoButton,new LayoutParams(BUTTON_W, BUTTON_H));
	}

	@Override
	protected void setContent(final LinearLayout content) {
		content.setGravity(Gravity.CENTER);
		this.content=content;
	}
	
	/**
	 * Hides the keyboard, then asks for landscape only in video mode and portrait otherwise. An
	 * unknown mode value still does both but leaves currentMode and the footer unchanged.
	 */
	private void setContentMode(final int mode){
		final InputMethodManager imm=(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
		// Finger-drawing mode cleared the content area, so leaving it calls refreshHistory to put
		// the history list back.
		if(currentMode==CONTENT_MODE_FINGERDRAWING&&currentMode!=mode){
			refreshHistory();
		}
		if(mode==CONTENT_MODE_VIDEO){
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if(mode==CONTENT_MODE_NORMAL){
			currentMode=mode;
			textInputLayout.setVisibility(View.VISIBLE);
			fingerDrawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
		}else if(mode==CONTENT_MODE_AUDIO){
			currentMode=mode;
			textInputLayout.setVisibility(View.GONE);
			fingerDrawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
		}else if(mode==CONTENT_MODE_PHOTO){
			currentMode=mode;
			textInputLayout.setVisibility(View.GONE);
			fingerDrawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.GONE);
		}else if(mode==CONTENT_MODE_VIDEO){
			currentMode=mode;
			textInputLayout.setVisibility(View.GONE);
			fingerDrawingButtons.setVisibility(View.GONE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.VISIBLE);
		}else if(mode==CONTENT_MODE_FINGERDRAWING){
			currentMode=mode;
			textInputLayout.setVisibility(View.GONE);
			fingerDrawingButtons.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
			if(fingerDrawing==null){
				fingerDrawing=new FingerDrawingView(context);
			}else{
				ViewParent viewParent=fingerDrawing.getParent();
				// The drawing view is detached from its old grey frame, which holds only that
				// view, so it can be added to the new frame below.
				if (viewParent!=null) ((ViewGroup) viewParent).removeAllViews();
			}
			final FrameLayout canvas=new FrameLayout(context);
			canvas.setBackgroundColor(Color.GRAY);
			// The 2-pixel padding shows the grey background as a border around the drawing.
			canvas.setPadding(2,2,2,2);
			content.removeAllViews();
			content.setPadding(15,15,15,15);
			content.addView(canvas,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			canvas.addView(fingerDrawing,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Black vertical panel with a label, the given view or a 128-pixel default avatar when view is
	 * null, and optionally a Chronometer that starts counting when the panel is built.
	 */
	public class TitleView extends LinearLayout{
		private View mView;
		
		public TitleView(final int nameId,final View view,final boolean showTime){
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.BLACK);
			setGravity(Gravity.CENTER);
			setPadding(10,10,10,10);

			final TextView name=new TextView(context);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setPadding(0, 0, 0, 15);
			name.setTextColor(Color.WHITE);
			name.setTextSize(16);
			name.setText(nameId);
			addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			if(view==null){
				mView=new View(context);
				mView.setBackgroundResource(R.drawable.man);
				addView(mView, new LinearLayout.LayoutParams(128,128));
			}else{
				mView=view;
				addView(mView);
			}
			
			if(showTime){
				final Chronometer mMeter=new Chronometer(context);
				mMeter.setBackgroundColor(Color.TRANSPARENT);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(18);
				addView(mMeter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mMeter.start();
			}
		}
	}
	
	/**
	 * Entry point that lets the user pick friends first and then opens a dialog which sends
	 * content to them at once.
	 */
	public static void share(final UpLayout upLayout,final ShareContent content){
		new FriendManager(upLayout,null,null,new FriendManager.OnFriendsSelected(){
			public void run(final ArrayList<Friend> selectedFriends) {
				new ShareDialog(upLayout,selectedFriends,content);
			}
		},false);
	}

	/**
	 * Toolbar for finger-drawing mode; savePath and saveName persist between saves, so the save
	 * dialog reopens at the last folder and file name.
	 */
	public class FingerDrawingButtons extends LinearLayout {
		private String savePath=null;
		private String saveName=null;

		public FingerDrawingButtons() {
			super(upLayout.getContext());
			final Context context=upLayout.getContext();
			final int SHORT=(int) UpActivity.scale(5);
			final int LONG=(int) UpActivity.scale(7);
			final int LONGEST=(int) UpActivity.scale(8);
			final int TINY=(int) UpActivity.scale(3);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setPadding(SHORT, LONG, SHORT, LONGEST);
			setGravity(Gravity.CENTER_VERTICAL);
			
			// FrameButton takes two actions here: the first steps the drawing back, the second
			// clears it.
			final FrameButton back=new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_BACK, new Runnable() {
				public void run() {
					if (fingerDrawing!=null) fingerDrawing.goBack();
				}
			}, new Runnable() {
				public void run() {
					if (fingerDrawing!=null) fingerDrawing.clear();
				}
			});
			back.textView.setTextColor(Color.DKGRAY);
			back.textView.setTextSize(12);
			back.setPadding(SHORT, 0, TINY, 0);
			
			// Forward steps the drawing ahead with its first action and calls recover with its
			// second.
			final FrameButton forward = new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_FORWARD, new Runnable() {
				public void run() {
					if (fingerDrawing!=null) fingerDrawing.goForward();
				}
			}, new Runnable() {
				public void run() {
					if (fingerDrawing!=null) fingerDrawing.recover();
				}
			});
			forward.textView.setTextColor(Color.DKGRAY);
			forward.textView.setTextSize(12);
			forward.setPadding(TINY, 0, TINY, 0);

			final FrameButton pencil = new FrameButton(context, R.drawable.button_light, R.string.button_pencil, new Runnable() {
				public void run() {
					// The picker opens with the current line width and colour; the first callback
					// goes to setLineWidth and the second to setLineColor.
					new PencilPicker(context,(int)fingerDrawing.getLineWidth(),fingerDrawing.getLineColor(),new ColorPicker.OnColorPicked(){
						public void run(final int color) {
							if(fingerDrawing!=null) fingerDrawing.setLineWidth(color);
						}
					},new ColorPicker.OnColorPicked(){
						public void run(final int color) {
							if(fingerDrawing!=null) fingerDrawing.setLineColor(color);
						}
					});
				}
			});
			pencil.textView.setTextColor(Color.DKGRAY);
			pencil.textView.setTextSize(12);
			pencil.setPadding(TINY, 0, TINY, 0);

			final FrameButton bg = new FrameButton(context, R.drawable.button_light, R.string.button_background, new Runnable() {
				public void run() {
					final UpListLayout listLayout = new UpListLayout(context);
					listLayout.addLine(R.string.fingerdrawing_history, new Runnable() {
						public void run() {
							hideCustom();
							final UpFileSelector fileSelector=new UpFileSelector(upLayout.getBrowser(),upLayout.user);
							fileSelector.setMulptipleSelection(false);
							fileSelector.setCrossFolderSelection(false);
							fileSelector.setExtensions("jpg");
							// Browses the user's finger-drawing folder for a single jpg file and
							// uses the first selected path as the background.
							fileSelector.start(Storage.getFingerDrawingPath(upLayout.user.id), "", new Runnable() {
								public void run() {
									final String bgPic = fileSelector.getSelectionList().get(0);
									fingerDrawing.setBg(bgPic);
								}
							});
						}
					});
					listLayout.addLine(R.string.sharetitle_photo, new Runnable() {
						public void run() {
							hideCustom();
							final Intent intent=new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							upLayout.getBrowser().activityResult.start(intent,new ActivityResult.ActivityResultListener(){
								public void run(int resultCode,Intent intent) {
									// The cropped background always goes to the same file in the
									// user's cache folder, replacing the previous one.
									final String photoPath=Storage.getCacheDir(upLayout.user.id)+"/fingerDrawingBg.jpg";
									if (resultCode==Activity.RESULT_OK){
										try{
											final Uri uri = intent.getData();
											final String path=Storage.getPathFromUri(context, uri);
												// The picked image is passed to the crop action with
												// its output aimed at photoPath, and the background
												// is set only when the crop returns RESULT_OK.
												final Intent innerIntent=new Intent("com.android.camera.action.CROP");
												innerIntent.setDataAndType(Uri.parse(path), "image/*");
												innerIntent.putExtra("crop", "true");
												innerIntent.putExtra("scale",  "false");
												innerIntent.putExtra("return-data",  false);
												innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(photoPath));
												upLayout.getBrowser().activityResult.start(innerIntent,new ActivityResult.ActivityResultListener(){
													public void run(int resultCode,Intent intent) {
														if(resultCode==Activity.RESULT_OK){
															fingerDrawing.setBg(photoPath);
														}
													}
												});
										}catch(Exception e){
											Storage.log("ShareDialog.selectPhoto",1,e.getLocalizedMessage(),upLayout.user.id);
										}
									}
								}
							});
						}
					});
					listLayout.addLine(R.string.friend_photo, new Runnable() {
						public void run() {
							hideCustom();
							new FriendManager(upLayout, null, null, new FriendManager.OnFriendsSelected() {
								public void run(final ArrayList<Friend> selectedFriends) {
									final String url = selectedFriends.get(0).profile.photo;
									if ((url == null) || (!url.startsWith("http://"))) {
										showMessage(context.getString(R.string.msg_friend_nophoto));
									} else {
										final CachableImage i = new CachableImage(upLayout.getBrowser(), upLayout.user.id, null, null, url, null);
										final String photoPath = i.getCachePath();
										if (photoPath == null) {
											showMessage(context.getString(R.string.msg_friend_nophoto));
										} else {
											fingerDrawing.setBg(photoPath);
										}
									}
								}
							}, true);
						}
					});
					listLayout.addLine(R.string.button_bgcolor, new Runnable() {
						public void run() {
							hideCustom();
							new ColorPicker(context, new ColorPicker.OnColorPicked() {
								public void run(final int color) {
									if (fingerDrawing!=null) fingerDrawing.setBg(color);
								}
							});
						}
					});
					showCustom(listLayout, null, false);
				}
			});
			bg.textView.setTextColor(Color.DKGRAY);
			bg.textView.setTextSize(12);
			bg.setPadding(TINY, 0, TINY, 0);

			final FrameButton save = new FrameButton(context, R.drawable.button_light, TorsalorLanguage.ACTION_SAVE, new Runnable() {
				public void run() {
					if (fingerDrawing!=null) {
						final Bitmap bitmap=fingerDrawing.getBitmap();
						// On the first save the folder defaults to the finger-drawing path and the
						// name to a timestamp with .jpg; later saves reuse the last choice.
						if (savePath==null) savePath = Storage.getFingerDrawingPath(upLayout.user.id);
						if (saveName==null) saveName = Storage.getTimeString()+".jpg";
						
						final UpSaveAs saveAs=new UpSaveAs(upLayout.getBrowser(), upLayout.user);
						saveAs.setExtensions("jpg");
						saveAs.start(savePath,"",saveName,new Runnable() {
							public void run() {
								// A blank name shows an error and an invalid extension another; a
								// valid name becomes the remembered path and name, and an existing
								// file asks for confirmation before it is overwritten.
								final String newFilename=saveAs.getFilename().trim();
								if(newFilename.equals("")){
									upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
								}else{
									if(saveAs.isValidFile(newFilename)){
										savePath=saveAs.getSelection();
										saveName=newFilename;
										// Uri.parse(...).getPath() gives a plain file path, so the
										// existence check and the save target match whether or not
										// savePath carries a scheme.
										final File target=new File(Uri.parse(savePath+"/"+saveName).getPath());
										if(target.exists()){
											final AlertDialog dialog=new AlertDialog.Builder(context).create();
											dialog.setIcon(R.drawable.icon);
											dialog.setTitle(R.string.menu_clipboard);
											dialog.setMessage(context.getString(R.string.help_copyfile_exists));
											dialog.setCancelable(true);
											dialog.setButton(DialogInterface.BUTTON_NEUTRAL,context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
													// After a successful write the media store is
													// rescanned, and a toast reports success or failure.
													if(ImageViewer.saveBitmap(bitmap, "file://"+target.getAbsolutePath())){
														Toast.makeText(context,context.getString(R.string.msg_save_succeed),Toast.LENGTH_SHORT).show();
														Utilities.scanMediaStore(context);
													}else{
														Toast.makeText(context,R.string.msg_save_failed,Toast.LENGTH_SHORT).show();
													}
												}
											});
											dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
												}
											});
											dialog.show();
										}else{
											if(ImageViewer.saveBitmap(bitmap, "file://"+target.getAbsolutePath())){
												Toast.makeText(context,context.getString(R.string.msg_save_succeed),Toast.LENGTH_SHORT).show();
												Utilities.scanMediaStore(context);
											}else{
												Toast.makeText(context,R.string.msg_save_failed,Toast.LENGTH_SHORT).show();
											}
										}
									}else{
										upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext)+"jpg");
									}
								}
							}
						});
					}
				}
			});
			save.textView.setTextColor(Color.DKGRAY);
			save.textView.setTextSize(12);
			save.setPadding(TINY, 0, SHORT, 0);

			final FrameButton confirm = new FrameButton(context, R.drawable.button, R.string.button_send, new Runnable() {
				public void run() {
					// Switching back to normal mode first puts the history list back in place; the
					// drawing is then saved to a new timestamped jpg and sent with first argument
					// 5 and a null title.
					categoryBar.selectTab(0);
					setContentMode(CONTENT_MODE_NORMAL);
					if(fingerDrawing!=null){
						final String path=Storage.getFingerDrawingPath(upLayout.user.id)+"/"+Storage.getTimeString()+".jpg";
						ImageViewer.saveBitmap(fingerDrawing.getBitmap(),path);
						final ArrayList<ShareAttachment> attachments=new ArrayList<ShareAttachment>();
						attachments.add(new ShareAttachment(upLayout.user,5, path, null,null));
						executeShare(new ShareContent(upLayout.user,null,attachments));
					}
				}
			});
			confirm.setPadding(SHORT, 0, SHORT, 0);

			final int BUTTON_H2 = (int) UpActivity.scale(42);
			// The five tool buttons share the row's width equally through weight 1, while the send
			// button keeps a fixed size.
			addView(back,new LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_H2, 1));
			addView(forward,new LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_H2, 1));
			addView(pencil,new LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_H2, 1));
			addView(bg,new LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_H2, 1));
			addView(save,new LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_H2, 1));

			final int BUTTON_W = (int) UpActivity.scale(90);
			final int BUTTON_H = (int) UpActivity.scale(50);
			addView(confirm, new LayoutParams(BUTTON_W, BUTTON_H));
		}
	}
	
}
