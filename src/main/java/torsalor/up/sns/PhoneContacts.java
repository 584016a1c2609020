/*
 * Presents a dialog listing the phone's address-book contacts with check marks, lets the user pick
 * several, and turns the picks into friends through a server call. The overridden setHeader,
 * setFooter and setContent hooks create the progress line, the letter bar with the OK button, and
 * the list; the constructor then reads and sorts the contacts and refreshes the list. mSelection
 * is shared by the list rows, which add or remove a contact as its check toggles, and by the OK
 * button, which passes it to contacts2friends. The resulting friends go to the caller's callback,
 * or to a new ShareList when none was given.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineProgress;
import torsalor.up.storage.Friend;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.AlphaLayout;
import torsalor.up.widget.Contacts;
import torsalor.up.widget.FrameButton;

public class PhoneContacts extends UpDialog {
	
	/**
	 * Created in setHeader in running state and hidden once the contact read finishes or reports a
	 * log.
	 */
	private UpLineProgress progress;
	/**
	 * Both check icons are decoded once in setContent and handed to every row, so rows do not
	 * decode their own copies.
	 */
	private Bitmap selectedIcon;
	private Bitmap unselectedIcon;
	private ListView listView;
	private BaseAdapter mAdapter;
	public FrameButton selectionConfirm;
	
	/**
	 * Contacts currently checked. Rows add and remove entries as they toggle, and getView reads it
	 * back so a recycled row shows the check state of the contact it now holds.
	 */
	private final ArrayList<Contacts.Contact> mSelection = new ArrayList<Contacts.Contact>();
	private final Contacts mContacts;
	/**
	 * May be null, in which case a confirmed selection opens a ShareList instead.
	 */
	private final FriendManager.OnFriendsSelected mOnFriendsSelected;
	
	public PhoneContacts(final UpLayout layout, FriendManager.OnFriendsSelected onFriendsSelected) {
		super(layout, false);
		frame.setBackgroundColor(Color.WHITE);
		mOnFriendsSelected = onFriendsSelected;
		
		// Closing the dialog also brings the app activity to the front.
		setDismissRunnable(new Runnable(){
			public void run() {
				AppActivity.bringToFront(getContext());
				dismiss();
			}
		});
		
		// Any log from the contact reader stops the progress line, is stored with its status, and
		// is shown to the user as a toast.
		mContacts = new Contacts(context, new LogListeners.LogListener(){
			public void run(Context logContext, Browser browser, int logStatus, String log) {
				progress.hide();
				Storage.log("PhoneContacts.read", logStatus, log, upLayout.user.id);
				(layout.getBrowser()).application.toast(log);
			}
		});
		// The list is sorted before display, and the letter jump in the footer relies on that
		// order because it takes the first matching position.
		mContacts.read();
		mContacts.sort();
		// progress and mAdapter are assigned only in setHeader and setContent, so those hooks must
		// have run before this point; the notify makes the list pick up the now-filled contact
		// list.
		progress.hide();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.friend_phonecontact);
	}
	
	@Override
	protected void setHeader(LinearLayout header) {
		header.setOrientation(LinearLayout.VERTICAL);
		
		TextView help = new TextView(context);
        help.setBackgroundColor(Color.parseColor("#FEFEFE"));
        help.setTextColor(Color.GRAY);
        help.setPadding((int)UpActivity.scale(15), (int)UpActivity.scale(10), (int)UpActivity.scale(15), (int)UpActivity.scale(10));
        help.setTextSize(12);
        help.setText(R.string.help_phonecontact);
        header.addView(help, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // Starts running at once, since the contact read in the constructor follows right after
        // the dialog parts are built.
        progress = new UpLineProgress(context);
		progress.setRunning(TorsalorLanguage.PROGRESS_ONGOING);
		header.addView(progress, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
        header.addView(new UpLine(context));
	}
	
    @Override
	protected void setFooter(LinearLayout footer) {
		final TextView text = new TextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.parseColor("#0080A0"));
		text.setTextSize(28);
		text.setText("");

        // The first callback shows the letter under the user's finger in the large text view; the
        // second runs on release and jumps the list to that letter.
        final AlphaLayout alphaLayout = new AlphaLayout(
			context, 
			new User.OnServerReturn(){
				public void run(String rtn) {
					text.setText(rtn);
				}
        	},
			new Runnable(){
				public void run() {
					// Jump to the first contact whose initial matches the chosen letter
					String rtn = text.getText().toString().substring(0, 1);
					// The letter overlay is cleared before the search, so it disappears even when
					// no contact matches.
					text.setText("");
					if (mContacts == null) return;
					// Linear scan that stops at the first match; with firstLetters A, B, M, M,
					// choosing m selects position 2, the top of the M block. No match leaves the
					// list where it is.
					for (int i = 0; i < mContacts.list.size(); i++) {
						String t = mContacts.list.get(i).firstLetter;
						if (rtn.equalsIgnoreCase(t)) {
							listView.setSelection(i);
							return;
						}
					}
				}
			}
		);
        alphaLayout.setPadding((int)UpActivity.scale(5), 0, (int)UpActivity.scale(5), 0);
		// An empty selection shows a hint and makes no server call.
		selectionConfirm = new FrameButton(context, R.drawable.button, android.R.string.ok, new Runnable(){
			public void run() {
				if (mSelection == null || mSelection.size() <= 0) {
					showMessage(context.getString(R.string.help_friend_selector));
					return;
				}
				contacts2friends(mSelection, new FriendManager.OnFriendsSelected(){
					public void run(ArrayList<Friend> friends) {
						// The dialog closes before the friends are handed on, so the next screen
						// is not covered by it.
						dismiss();
						if (mOnFriendsSelected != null) {
							mOnFriendsSelected.run(friends);
						} else {
	    					new ShareList(upLayout, friends, null);
						}
					}
				});
			}
		});
		
		// Footer row: letter display at a fixed 48 by 56 scaled size, the letter bar taking all
		// remaining width through weight 1, and the OK button at 80 by 50.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		layout.setPadding(
				(int)UpActivity.scale(5), (int)UpActivity.scale(5), 
				(int)UpActivity.scale(10), (int)UpActivity.scale(3));
		layout.addView(
				text, 
				new LinearLayout.LayoutParams(
						(int)UpActivity.scale(48), 
						(int)UpActivity.scale(56)));
		layout.addView(alphaLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		layout.addView(
				selectionConfirm, 
				new LinearLayout.LayoutParams(
						(int)UpActivity.scale(80), 
						(int)UpActivity.scale(50)));
		
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(new UpLine(context));
        footer.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		selectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_on);
		unselectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_off);
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		// Positions map straight onto mContacts.list indices; getItem and getItemId both return
		// the position itself.
		mAdapter = new BaseAdapter(){		 
			public View getView(final int position, View convertView, ViewGroup parent) {
				try {
					// A row is built only when the list has none to recycle; otherwise the old row
					// is rebound to the new contact below.
					if (convertView == null) convertView = new PhoneContactListItem(upLayout, selectedIcon, unselectedIcon);
					if (mContacts == null) return convertView;
					final PhoneContactListItem item = ((PhoneContactListItem)convertView);
					final Contacts.Contact contact = mContacts.list.get(position);
					// The runnable checks item.selected to choose add or remove, so the row must
					// update that flag before calling it.
					item.setContact(contact, new Runnable(){
						public void run() {
							if (item.selected) {
								if (mSelection != null) mSelection.add(contact);
							} else {
								if (mSelection != null) mSelection.remove(contact);
							}
						}
					});
					// Reset from mSelection every bind, since a recycled row would otherwise keep
					// the previous contact's check.
					item.setSelected(mSelection == null ? false : mSelection.contains(contact));
				} catch (Exception e) {
	                Storage.log("PhoneContacts.list.getView", 1, e.getLocalizedMessage(), upLayout.user.id);
					return null;
				}
				return convertView;
			}
			public int getCount() {
				return mContacts == null ? 0 : mContacts.list.size();
			}
			public Object getItem(int position) {
				return position;
			}
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(mAdapter);
		content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Shows progress, then does the network work on a new thread; progress is hidden after the
	 * reply, and the callback is posted to the UI thread only when Friend.addBatch returns an
	 * empty message.
	 */
	public void contacts2friends(final ArrayList<Contacts.Contact> contacts, final FriendManager.OnFriendsSelected onFriendsSelected) {
		if (contacts == null || contacts.size() == 0) {
			showMessage("No contact selected.");
			return;
		}
		showProgress(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				// One "name::phonenumber" entry per line
				String argu = "";
				// Two contacts Ann 123 and Bo 456 give "Ann::123\r\nBo::456".
				for (int i = 0; i < contacts.size(); i++) {
					if (argu.length() > 0) argu += "\r\n";
					argu += contacts.get(i).name + "::" + contacts.get(i).phonenumber;
				}
				// The text is escaped twice before going into the query string.
				argu = Escape.escape(Escape.escape(argu));
				String url = 
					"http://up3.host.example/user/friendFromContacts.php?" + 
					upLayout.user.getUrlGetArgu() + "&contacts=" + argu;
				String all = Utilities.getContent(
					getContext(), url,
					new LogListeners.LogListener() {
						public void run(Context context, Browser browser, int logStatus, String log) {
						}
					}, 
					"UTF-8"
				);
				final ArrayList<Friend> friends = new ArrayList<Friend>();
				// Fills friends from the reply; a non-empty return is shown as a message and no
				// friends are delivered.
				String rtn = Friend.addBatch(upLayout.user, all, friends);
				hideProgress();
				if (!rtn.equals("")) {
					showMessage(rtn);
				} else {
					if (onFriendsSelected != null) {
						try {
							((Activity)upLayout.getContext()).runOnUiThread(new Runnable(){
								public void run() {
									onFriendsSelected.run(friends);
								}
							});
						} catch (Exception e) {
			                Storage.log("contacts2friends", 1, e.getLocalizedMessage(), upLayout.user.id);
						}
					}
				}
			}
		}.start();
	}
	
}
