/*
 * Exposes methods to pages shown in the app's browser as a script interface tied to one UpLayout
 * and its current user. Page calls either return data, such as favorites as a JSON array, SIM
 * state, Flash player details and the auto-login setting, or start actions such as sharing,
 * logging, profile sync and SMS sending. Sharing goes through shareTo, which turns an optional
 * username into a friend, adding that friend on the server from a worker thread when none is
 * stored locally. It then calls share, which picks a dialog by which of friend and content are
 * present. addApp and sendSms run only when isUp accepts the current page's host.
 */
package torsalor.up.javascriptinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.flash.TorsalorFlash;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.PermissionDialog;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.mdc.StreamFromFile;
import torsalor.up.service.LaterService;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class TorsalorUp implements torsalor.core.browser.clazz.JavascriptInterface {

	private static final String INTERFACE_NAME = "Up";

	@Override
	public String getInterfaceName() {
		// The page-visible name is the application's resource prefix with Up appended, so each
		// application prefix gives a different script name.
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		// A child browser gets a new instance with the same layout but its own browser, so its
		// page calls use the child's history, dialogs and toasts.
		TorsalorUp rtn = new TorsalorUp(mLayout);
		rtn.mBrowser = childBrowser;
		return rtn;
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		TorsalorUp rtn = new TorsalorUp(mLayout);
		rtn.mBrowser = childBrowser;
		return rtn;
	}

	private final Context mContext;
	private final UpLayout mLayout;
	/**
	 * Not final because the two child-interface factories replace it right after construction.
	 */
	private Browser mBrowser;

	public TorsalorUp(UpLayout layout) {
		mContext = layout.getContext();
		mLayout = layout;
		mBrowser = layout.getBrowser();
	}

	// javascript interface

	public void startHttpMedia() {
		final UpFileSelector fileSelector = new UpFileSelector(mBrowser, mLayout.user);
		fileSelector.setMulptipleSelection(false);
		fileSelector.setCrossFolderSelection(false);
		// The picker starts at the SD card root and allows one file from a single folder, because
		// multiple and cross-folder selection are turned off above.
		fileSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
			@Override
			public void run() {
				// With single selection the first entry is the picked file.
				final String path = fileSelector.getSelectionList().get(0);
				StreamFromFile.start(mBrowser, mLayout.user, path);
			}
		});
	}

	public String getFavorites() {
		// Builds the JSON by concatenation: two favorites give [{...},{...}], and none gives [].
		final ArrayList<DatabaseInterface> items = (new BrowserFavorite(mLayout.user)).getAll();
		String rtn = "";
		for (int i = 0; i < items.size(); i++) {
			// Puts a comma before every item except the first.
			if (i != 0) rtn += ",";
			final BrowserFavorite item = (BrowserFavorite) items.get(i);
			rtn += "{";
			// Position and group go in unquoted, so they appear as JSON values without quotes.
			rtn += "\"position\":" + item.position;
			rtn += ",\"group\":" + item.fgroup;
			rtn += ",\"title\":\"" + escape(item.title) + "\"";
			rtn += ",\"url\":\"" + escape(item.url) + "\"";
			rtn += ",\"icon\":\"" + escape(item.icon) + "\"";
			rtn += "}";
		}
		return "[" + rtn + "]";
	}

	/** The text inside a JSON string: its backslashes and quotes escaped. */
	private static String escape(final String text) {
		// String.valueOf turns a null into the text null. Backslashes are doubled before quotes
		// are escaped: a"b\ becomes a\"b\\, whereas escaping quotes first would double the added
		// backslash and produce a\\"b\\.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public boolean isAutoLogin() {
		return mLayout.user.settings.isAutoLogin;
	}

	public boolean isAppAdded(String url) {
		return PermissionDialog.isAdded(mContext, mLayout.user, url);
	}

	public boolean isFlashPlayerReady() {
		return TorsalorFlash.isReady(mBrowser.getContext());
	}

	public int getFlashPlayerVersionCode() {
		return TorsalorFlash.getVersionCode(mBrowser.getContext());
	}

	public String getFlashPlayerVersionName() {
		return TorsalorFlash.getVersionName(mBrowser.getContext());
	}

	public void log(String url, String message) {
		// Passes 2 as the second argument, where the failed friend add below passes 0.
		Storage.log(url, 2, message, mLayout.user.id);
	}

	public void saveLater(String title, String url) {
		LaterService.saveLater(mLayout.getContext(), title, url);
	}

	public void shareLink(String title, String url, String icon) {
		// A null username sends the content through the general share list rather than to one
		// friend.
		shareLink(title, url, icon, null);
	}

	public void shareLink(String title, String url, String icon, String username) {
		final ShareContent content = new ShareContent(mLayout.user);
		content.attachments.add(new ShareAttachment(mLayout.user, ShareAttachment.TYPE_LINK, url, title, icon));
		shareTo(username, content);
	}

	public void shareApp(String title, String url) {
		shareApp(title, url, null);
	}

	public void shareApp(String title, String url, String username) {
		final ShareContent content = new ShareContent(mLayout.user);
		content.attachments.add(new ShareAttachment(mLayout.user, ShareAttachment.TYPE_APP, url, title, null));
		shareTo(username, content);
	}

	public void shareMessage(String message) {
		shareMessage(message, null);
	}

	public void shareMessage(String message, String username) {
		shareTo(username, new ShareContent(mLayout.user, message, null));
	}

	/**
	 * Passes no content, so share opens the share list for the named friend alone.
	 */
	public void shareTo(String username) {
		shareTo(username, null);
	}

	private void shareTo(final String username, final ShareContent content) {
		// A null, empty or whitespace-only username means no friend is given.
		if ((username == null) || username.trim().equalsIgnoreCase("")) {
			share(null, content);
		} else if (username.equalsIgnoreCase(mLayout.user.name)) {
			mBrowser.application.toast("Can not send message to yourself!");
		} else {
			final Friend friend = new Friend(mLayout.user);
			// The id is cleared first so that an empty id after queryByName means no stored friend
			// has that name.
			friend.id = "";
			friend.name = username;
			friend.queryByName();
			if (friend.id.equals("")) {
				// The progress dialog is shown here and hidden on the worker thread before either
				// outcome is handled.
				mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				new Thread() {
					@Override
					public void run() {
						final String url = "http://up3.upportal.example/user/friendAdd.php?friendname=" + Uri.encode(username) + "&" + mLayout.user.getUrlGetArgu();
						final Friend friend = new Friend(mLayout.user);
						// mapping returns an empty string on success and fills this friend. Any
						// other text, or null, is treated as an error and shown in a toast.
						final String rtn = friend.mapping(url);
						mBrowser.progressDialog.hide();
						if ((rtn != null) && rtn.equals("")) {
							TorsalorUp.this.share(friend, content);
						} else {
							Storage.log(this.getClass().getName() + ".addFriend", 0, "Error: " + rtn, mLayout.user.id);
							mBrowser.application.toast(rtn);
						}
					}
				}.start();
			} else {
				share(friend, content);
			}
		}
	}

	/**
	 * Chooses the action by which arguments are present: neither gives an error toast, content
	 * alone gives the general share list, a friend alone gives a share list for that friend, and
	 * both ask for confirmation first.
	 */
	private void share(final Friend friend, final ShareContent content) {
		if ((friend == null) && (content == null)) {
			mBrowser.application.toast("Illegal operation!");
		} else if ((friend == null) && (content != null)) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareList.share(mLayout, content);
				}
			});
		} else if ((friend != null) && (content == null)) {
			final ArrayList<Friend> friends = new ArrayList<Friend>();
			friends.add(friend);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ShareList(mLayout, friends, null);
				}
			});
		} else {
			final ArrayList<Friend> friends = new ArrayList<Friend>();
			friends.add(friend);
			// The friend and content case opens the share list only after the user confirms.
			mBrowser.application.confirm(TorsalorLanguage.ACTION_SHARE, mContext.getString(R.string.help_share_frompage), new Runnable() {
				@Override
				public void run() {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ShareList(mLayout, friends, content);
						}
					});
				}
			});
		}
	}
	
	public void addApp(int frame, int row, int column, String name, String icon, String url) {
		if(isUp() == false) return;
		App.add(mLayout, frame, row, column, name, icon, url);
	}

	public void openWiFiSettings() {
		// Opens the system Wi-Fi network picker through its intent action string.
		Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
		mContext.startActivity(intent);
	}

	public void copy(String message) {
		Storage.copyText(mContext, message);
	}

	public void sync() {
		// Both callbacks hide the progress dialog. Success shows a finish alert, and a server
		// reply is shown as an alert.
		mBrowser.progressDialog.show(mContext.getString(R.string.help_refresh));
		mLayout.user.syncProfile(new Runnable() {
			@Override
			public void run() {
				mBrowser.progressDialog.hide();
				mBrowser.application.alert(TorsalorLanguage.PROGRESS_REFRESH_FINISH);
			}
		}, new User.OnServerReturn() {
			@Override
			public void run(String rtn) {
				mBrowser.progressDialog.hide();
				mBrowser.application.alert(rtn);
			}
		});
	}

	public void sendSms(String phoneNumber, String message) {
		if(isUp() == false) return;
		SmsManager sms = SmsManager.getDefault();
		// The message is split into SMS-sized parts and sent as one multipart message. No sent or
		// delivery intents are passed, so the page gets no result.
		ArrayList<String> msgs = sms.divideMessage(message);
		sms.sendMultipartTextMessage(phoneNumber, null, msgs, null, null);
	}
	
	public boolean isSimReady() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public String getSimCountryIso() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns an empty string when the SIM is not ready, without reading the country.
		return (tm.getSimState() != TelephonyManager.SIM_STATE_READY) ? "" : tm.getSimCountryIso();
	}

	public String getSimOperator() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm.getSimState() != TelephonyManager.SIM_STATE_READY) ? "" : tm.getSimOperator();
	}
	
	// private functions
	
	private boolean isUp() {
		// Every rejection shows a toast with its reason and leaves the result false.
		boolean valid = false;
		final String url = mBrowser.history.getCurrentItem().getUrl();
		if(url == null) {
			mBrowser.application.toast("Null url.");
		} else {
			final Uri uri = Uri.parse(url.trim());
			if(uri == null) {
				mBrowser.application.toast("Null uri.");
			} else {
				String host = uri.getHost();
				if(host == null) {
					mBrowser.application.toast("Null scheme.");
				} else {
					// Lower-casing the host makes the comparison ignore letter case.
					host = host.toLowerCase();
					// Accepts either base domain exactly or a subdomain ending in a dot plus that
					// domain. A host such as xupportal.example, with no dot before the domain, is
					// rejected.
					if (host.equals("upportal.example") || host.equals("upportal-cn.example") || host.endsWith(".upportal.example") || host.endsWith(".upportal-cn.example")) valid = true;
					if(valid == false) mBrowser.application.toast("Invalide host: " + host);
				}
			}
		}
		return valid;
	}

}
