/*
 * Acts as the object that page JavaScript in a Browser calls under a prefixed name, and maps each
 * call to a native action for the signed-in User. The actions are Flash player queries, logging,
 * sharing, opening urls, copying text, SWF, ebook and gallery viewers, and adding apps or
 * favorites. Sharing resolves an optional username to a friend id, adding the friend on the server
 * in a background thread if needed, then hands everything to UpActivity in an intent. The ebook
 * and gallery viewers first cache the remote url and then build their dialog on the UI thread from
 * the local copy.
 */
package torsalor.up.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.TorsalorPopupWindow;
import torsalor.flash.TorsalorFlash;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.apps.ebook.EBookArguments;
import torsalor.up.apps.ebook.EBookDialog;
import torsalor.up.apps.gallery.GalleryArguments;
import torsalor.up.apps.gallery.RemoteGallery;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.Friend;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * Holds only the browser and user given at construction; the one instance is handed to child
 * browsers too.
 */
public class TorsalorUpForApp implements JavascriptInterface {

	private static final String INTERFACE_NAME = "Up";
	private final User mUser;
	private final Browser mBrowser;

	@Override
	public String getInterfaceName() {
		// The JavaScript name is the browser application's resource prefix followed by "Up", so
		// pages see one object per prefix.
		return mBrowser.application.resources.prefix + TorsalorUpForApp.INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getInheritInterface(final Browser childBrowser) {
		// Child browsers reuse this instance, so their calls still act on the parent's browser,
		// context and user.
		return this;
	}

	@Override
	public JavascriptInterface getNewInterface(final Browser childBrowser) {
		// Same as inheriting: no new instance is made, and state stays bound to the original
		// browser.
		return this;
	}
	
	public TorsalorUpForApp(final Browser browser, final User user) {
		mUser = user;
		mBrowser = browser;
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
	
	public void log(final String appName, final String message) {
		// Tags the entry with the current user's id; the level value 2 is passed through
		// unchanged.
		Storage.log(appName, 2, message, mUser.id);
	}
	
	public void shareLink(final String message, final String url, final String icon) {
		shareLink(message, url, icon, null);
	}
	
	public void shareLink(final String message, final String url, final String icon, final String username) {
		shareTo(username, UpActivity.SHARE_MODE_LINK, null, message, url, icon);
	}
	
	public void shareApp(final String title, final String url) {
		// The url given here travels in the icon parameter of the three-argument form, which
		// forwards it into the link slot; no icon is sent.
		shareApp(title, url, null);
	}
	
	public void shareApp(final String title, final String icon, final String username) {
		shareTo(username, UpActivity.SHARE_MODE_APP, null, title, icon, null);
	}
	
	public void shareMessage(final String message) {
		shareMessage(message, null);
	}
	
	public void shareMessage(final String message, final String username) {
		shareTo(username, UpActivity.SHARE_MODE_MESSAGE, message, null, null, null);
	}
	
	public void shareTo(final String username) {
		shareTo(username, UpActivity.SHARE_MODE_USER, null, null, null, null);
	}
	
	private void shareTo(final String username, final int mode, final String message, 
			final String title, final String url, final String icon) {
		// A null, empty or whitespace-only username means no target, so the intent goes out
		// without a "shareto" extra.
		if (username == null || username.trim().equalsIgnoreCase("")) {
			shareToById(null, mode, message, title, url, icon);
			return;
		}
		
		// Case-insensitive match against the user's own name stops the share with a toast.
		if (username.equalsIgnoreCase(mUser.name)) {
			mBrowser.application.toast("Can not send message to yourself!");
			return;
		}
		
		final Friend friend = new Friend(mUser);
		// The id is reset to "" so that an id still equal to "" after queryByName means no friend
		// with that name was found.
		friend.id = "";
		friend.name = username;
		friend.queryByName();
		
		if (friend.id.equals("")) {
			mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
			// The friend add is a network round trip, so it runs off the calling thread while the
			// progress dialog is shown.
			new Thread() {
				public void run() {
					final String addUrl = "http://app-server.example/user/friendAdd.php?friendname=" + Uri.encode(username) + "&" + mUser.getUrlGetArgu();
					final Friend friend = new Friend(mUser);
					// mapping returns "" on success and fills this new Friend, whose id is then
					// used as the share target.
					final String rtn = friend.mapping(addUrl);
					mBrowser.progressDialog.hide();
					// Both null and any non-empty text count as failure; the text is logged at
					// level 0 and shown as the error.
					if (rtn == null || !rtn.equals("")) {
						Storage.log(getClass().getName() + ".addFriend", 0, "Error: " + rtn, mUser.id);
						mBrowser.application.error(rtn);
					} else {
						shareToById(friend.id, mode, message, title, url, icon);
					}
				}
			}.start();
		} else {
			// A plain share-to-user goes straight through, and every other mode first asks the
			// user to confirm.
			if (mode == UpActivity.SHARE_MODE_USER) {
				shareToById(friend.id, mode, message, title, url, icon);
			} else {
				final Context context = mBrowser.getContext();
				mBrowser.application.confirm(TorsalorLanguage.ACTION_SHARE, context.getString(R.string.help_share_fromapp), new Runnable() {
					public void run() {
						shareToById(friend.id, mode, message, title, url, icon);
					} //public void run() {
				}); //mBrowser.application.confirm(
			}
		}
    }
	
	/**
	 * Builds the share intent with only the non-null fields as extras. REORDER_TO_FRONT brings an
	 * existing UpActivity forward instead of stacking a new one.
	 */
	private void shareToById(final String userid, final int mode, final String message, 
			final String title, final String url, final String icon) {
    	final Intent i = new Intent();
		i.setClass(mBrowser.getContext(), UpActivity.class);
		i.setAction("torsalor.up.apps.SHARE");
		i.putExtra("sharemode", mode);
		if (userid != null) i.putExtra("shareto", userid);
		if (message != null) i.putExtra("sharemessage", message);
		if (title != null) i.putExtra("sharetitle", title);
		if (url != null) i.putExtra("sharelink", url);
		if (icon != null) i.putExtra("shareicon", icon);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mBrowser.getContext().startActivity(i);
    }
	
	public void open(final String url) {
		open(url, false);
	}
	
	public void open(final String url, final boolean goBack) {
		final Intent i = new Intent();
		i.setClass(mBrowser.getContext(), UpActivity.class);
		i.setData(Uri.parse(url));
		i.setAction("torsalor.up.apps.OPEN");
		// goBack picks OPEN_MODE_GOBACK, otherwise OPEN_MODE_NONE; the url itself travels as the
		// intent data.
		i.putExtra("openmode", goBack ? UpActivity.OPEN_MODE_GOBACK : UpActivity.OPEN_MODE_NONE);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mBrowser.getContext().startActivity(i);
    }
	
	public void copy(final String text) {
		Storage.copyText(mUser.mContext, text);
	}
	
	public void openSwf(final String url) {
		SwfDialog.play(mBrowser, url);
	}
	
	public void openEbook(final String url) {
		final EBookArguments argu = new EBookArguments(url);
		final String lurl = url.toLowerCase();
		// The check runs on the lowercased url, so "book.epub?Cache=FALSE" and "a?x=1&cache=false"
		// both skip the cache.
		final boolean noCache = lurl.contains("?cache=false") || lurl.contains("&cache=false");
		// The callback receives the local url of the saved copy. It posts to the UI thread so the
		// dialog is created there whatever thread the callback runs on.
		Storage.saveCacheAndRun(mBrowser, url, noCache, new Utilities.CacheRunnable() {
			public void run(final String localUrl) {
				((Activity) mBrowser.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						// The arguments keep their parsed settings but now point at the local copy
						// instead of the remote url.
						argu.url = localUrl;
						new EBookDialog(mBrowser, mUser, argu);
					}
				}); //((Activity) mBrowser.getContext()).runOnUiThread(new Runnable() {
			}
		}, mUser.id);		
    }
	
	public void openGallery(final String url) {
		final GalleryArguments argu = new GalleryArguments(url);
		final String lurl = url.toLowerCase();
		final boolean noCache = lurl.contains("?cache=false") || lurl.contains("&cache=false");
		Storage.saveCacheAndRun(mBrowser, url, noCache, new Utilities.CacheRunnable() {
			public void run(final String localUrl) {
				((Activity) mBrowser.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						argu.url = localUrl;
						new RemoteGallery(mBrowser, mUser, argu, 0, new RemoteGallery.OnGalleryClick() {
							public void run(final RemoteGallery remoteGallery, final String clickedUrl) {
								// Clicks with no url or only whitespace are ignored.
								if (clickedUrl == null || clickedUrl.trim().equals("")) return;
								final String check = PageSaver.getCleanedUrl(clickedUrl).toLowerCase();
								// The extension is checked on the cleaned, lowercased url. Png and
								// jpeg images open in the page's image dialog; anything else opens
								// in the popup window interface, looked up by its prefixed name.
								if (check.endsWith(".png") || check.endsWith(".jpg") || check.endsWith(".jpeg")) {
									// Escape the url so it stays inside the single-quoted script argument
									final String escapedUrl = clickedUrl.replace("\\", "\\\\").replace("'", "\\'");
									// The escaped url is placed inside single quotes, so a'b
									// becomes a\'b and stays one script argument.
									mBrowser.function.load("javascript:torsalorImageDialog.show('image','" + escapedUrl + "','background-color:#000000;');torsalorImageDialog.setStyle('image','event_multitouch:true;');");
                		 		} else {
                		 			((TorsalorPopupWindow)mBrowser.interfaceList.get(mBrowser.application.resources.prefix + "PopupWindow")).show(clickedUrl, "");
                		 		}
							}
						});
					}
				}); //((Activity) mBrowser.getContext()).runOnUiThread(new Runnable() {
			}
		}, mUser.id);		
    }
	
	public void addApp(final String name, final String icon, final String url) {
		// Nothing is added unless the user accepts the confirmation.
		mBrowser.application.confirm(TorsalorLanguage.TITLE_ALERT, mBrowser.getContext().getString(R.string.app_add_alert), new Runnable() {
			public void run() {
				App.addFromApp(mBrowser, mUser, name, icon, url);
			} //public void run() {
		});
    }
	
	public void addFavorite(final String name, final String icon, final String url) {
		mBrowser.application.confirm(TorsalorLanguage.TITLE_ALERT, mBrowser.getContext().getString(R.string.app_add_favorite_alert), new Runnable() {
			public void run() {
				// Shared by both paths below: it adds the favorite and tells the user it was
				// added.
				final Runnable runnable = new Runnable() {
					public void run() {
						BrowserFavorite.addAppToFavorite(mBrowser, mUser, name, url, icon);
	         			mBrowser.application.alert(mBrowser.getContext().getString(R.string.app_added_favorite));
					}
				};
				// Only torsalor: urls carry permissions; any listed ones must be accepted in the
				// permission dialog before the favorite is added.
				if (url.toLowerCase().startsWith("torsalor:")) {
					final AppActivityArguments argu = new AppActivityArguments(url);
					// A torsalor: url with no listed permissions is added at once, just like a
					// non-torsalor url.
					if (argu.permissions == null || argu.permissions.size() == 0) {
						runnable.run();
					} else {
						String title = mBrowser.getContext().getString(R.string.app_msg_permissions);
						// The literal text "url" in the message resource is replaced with the
						// actual url.
						title = title.replace("url",  url);
						// The favorite is added only through the accept action passed in here; no
						// action is given for the other choice.
						new PermissionDialog(mBrowser, argu.permissions, title, runnable, null);
					}
				} else {
					runnable.run();
				}
			} //public void run() {
		});
    }
	
}
