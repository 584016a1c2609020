/*
 * Registers on one Browser the handlers that turn special URLs into app actions. Prefix-based
 * UrlListeners catch internal command URLs and open the matching dialog or manager.
 * ExtensionListeners catch links to swf, gif, zip and cartoon resources, both online and local.
 * Most handlers return false from shouldAddToHistory, so command URLs stay out of the browsing
 * history. Many also load the user's home page when the history is empty, so the browser is not
 * left without a page behind the dialog. The remaining app packages then attach their own
 * listeners to the same browser.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import torsalor.cartoon.TorsalorCartoon;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppListeners;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.apps.SwfDialog;
import torsalor.up.apps.barcode.BarcodeListeners;
import torsalor.up.apps.ebook.EBookListeners;
import torsalor.up.apps.editor.EditorListeners;
import torsalor.up.apps.editor.TextViewer;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.apps.gallery.GalleryListeners;
import torsalor.up.apps.gallery.GifViewer;
import torsalor.up.apps.jcifs.JcifsListeners;
import torsalor.up.apps.jftp.JftpListeners;
import torsalor.up.apps.lanshare.LanListeners;
import torsalor.up.apps.mdc.MdcListeners;
import torsalor.up.browser.apps.DownloadManager;
import torsalor.up.browser.apps.FindDialog;
import torsalor.up.browser.apps.HistoryManager;
import torsalor.up.browser.apps.HistorySelector;
import torsalor.up.browser.apps.LaterManager;
import torsalor.up.browser.apps.LogManager;
import torsalor.up.browser.apps.ResourcesViewer;
import torsalor.up.browser.apps.SettingsManager;
import torsalor.up.browser.apps.ShortcutManager;
import torsalor.up.browser.apps.SnapshotManager;
import torsalor.up.browser.apps.Tools;
import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.sns.ShareManager;
import torsalor.up.socket.SocketDialog;
import torsalor.up.standard.UpCommandDialog;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Storage;
import torsalor.up.user.ProfileDialog;
import torsalor.up.user.SexAndAge;

/**
 * Holds only static members; all state lives in the UpLayout, BrowserLayer and Browser handed to
 * add.
 */
public class BrowserListeners {
	
	/**
	 * Command URL that opens the favourite-source chooser; public so other code can build links
	 * that trigger it.
	 */
	public static final String SHORTCUT_FAVORITE_ADD = "torsalor:upaddfavoite";
	/**
	 * Command URL that shows the current page source; public so other code can link to it.
	 */
	public static final String SHORTCUT_SOURCECODEVIEWER = "torsalor:upsourcecodeviewer";
	
	/**
	 * Adds every listener in one pass. The handlers capture mUpLayout and layer, so those objects
	 * must stay valid for as long as the browser can dispatch URLs.
	 */
	public static void add(final UpLayout mUpLayout, final BrowserLayer layer, final Browser browser) {
		
		// Opens a command menu with one entry per favourite source: history, installed apps,
		// native apps, a folder, or files. Each entry refreshes all favourite views once its items
		// are added.
		browser.urlListeners.add(new UrlListener(SHORTCUT_FAVORITE_ADD) {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Commands are only collected until start is called at the end of run; the order
				// of addCommand calls sets the menu order.
				final UpCommandDialog.UpCommands commands = new UpCommandDialog.UpCommands(context);
				commands.addCommand(browser.getContext().getString(R.string.favorite_from_history), new Runnable() {
					@Override
					public void run() {
						new HistorySelector(mUpLayout, new HistorySelector.OnItemsSelected() {
							@Override
							public void run(final ArrayList<BrowserHistory> selection) {
								// Turns each chosen history entry into a favourite, using its
								// stored page snapshot as the icon.
								for (int i = 0; i < selection.size(); i++) {
									final BrowserHistory historyItem = selection.get(i);
									final Bitmap oIcon = Storage.getSnapshot(context, historyItem.url, mUpLayout.user.id);									
									// The icon always has the fixed favourite snapshot size,
									// whatever size the stored snapshot has.
									final Bitmap icon = Bitmap.createBitmap(BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
									final Canvas canvas = new Canvas(icon);
									// Takes a band from the top of the snapshot, using its full
									// width and a height that matches the target aspect ratio, and
									// scales it into the icon. For instance, if the target were
									// 200 by 150 and the source 400 wide, the band would be
									// 150*400/200 = 300 pixels high and be scaled down by half.
									// Multiplying before dividing keeps the integer result exact
									// for these sizes.
									canvas.drawBitmap(oIcon, new Rect(0, 0, oIcon.getWidth(), BrowserFavorite.SNAPSHOT_HEIGHT * oIcon.getWidth() / BrowserFavorite.SNAPSHOT_WIDTH), new Rect(0, 0, BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT), null);
									// The source bitmap is recycled as soon as it has been drawn;
									// it is not used after this.
									oIcon.recycle();
									BrowserFavorite.add(mUpLayout.user, historyItem.title, historyItem.url, icon);
									// The icon is recycled right after BrowserFavorite.add, so add
									// must finish with the bitmap before it returns.
									icon.recycle();
								}
								// The refresh runs once after the loop, not for each item.
								mUpLayout.refreshAllFavorite();
							}}, false);
					}
				});
				commands.addCommand(browser.getContext().getString(R.string.favorite_from_myapp), new Runnable() {
					@Override
					public void run() {
						new AppSelector(mUpLayout, new AppSelector.OnItemsSelected() {
							@Override
							public void run(final ArrayList<App> selection) {
								for (int i = 0; i < selection.size(); i++) {
									BrowserFavorite.addAppToFavorite(mUpLayout, selection.get(i));
								}
								mUpLayout.refreshAllFavorite();
							}}, false);
					}
				});
				commands.addCommand(browser.getContext().getString(R.string.favorite_from_mynative), new Runnable() {
					@Override
					public void run() {
						new NativeAppSelector(mUpLayout, new NativeAppSelector.OnItemsSelected() {
							@Override
							public void run(final ArrayList<ApplicationInfo> selection) {
								for (int i = 0; i < selection.size(); i++) {
									BrowserFavorite.addNativeAppToFavorite(mUpLayout, selection.get(i));
								}
								mUpLayout.refreshAllFavorite();
							}}, false);
					}
				});
				commands.addCommand(browser.getContext().getString(R.string.favorite_from_folder), new Runnable() {
					@Override
					public void run() {
						// The folder picker starts at the SD card root. Its selection is a URI
						// string, which is parsed back into a file path for the favourite.
						final UpFolderSelector folderSelector = new UpFolderSelector(browser, mUpLayout.user);
						folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
							@Override
							public void run() {
								BrowserFavorite.addFileToFavorite(mUpLayout, new File(Uri.parse(folderSelector.getSelection()).getPath()));
								mUpLayout.refreshAllFavorite();
							}});
					}
				});
				commands.addCommand(browser.getContext().getString(R.string.favorite_from_file), new Runnable() {
					@Override
					public void run() {
						final UpFileSelector fileSelector = new UpFileSelector(browser, mUpLayout.user);
						// Several files may be picked, but only from one folder. Each selected URI
						// becomes its own favourite.
						fileSelector.setMulptipleSelection(true);
						fileSelector.setCrossFolderSelection(false);
						fileSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
							@Override
							public void run() {
								ArrayList<String> selection = fileSelector.getSelectionList();
								for (int i = 0; i < selection.size(); i++) {
									BrowserFavorite.addFileToFavorite(mUpLayout, new File(Uri.parse(selection.get(i)).getPath()));
								}
								mUpLayout.refreshAllFavorite();
							}});
					}
				});
				// Shows the menu; nothing happens until the user picks an entry.
				commands.start();
			}});
		
		// Any URL with the native-app scheme launches the native app it names instead of loading a
		// page.
		browser.urlListeners.add(new UrlListener(App.NATIVE_SCHEME) {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				App.startNativeApp(context, url);
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upprofile") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new ProfileDialog(mUpLayout);
				// Loads the home page only if nothing has been visited yet, so a profile dialog
				// opened first still has a page behind it. The same check recurs in most handlers
				// below.
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upsexandage") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new SexAndAge(mUpLayout, null, null);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:uphistory") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new HistoryManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("upshare://") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				if (url.equals("upshare://")) {
					if (ShareList.dialog != null) ShareList.dialog.dismiss();
					if (ShareManager.dialog != null) {
						ShareManager.dialog.refresh();
					} else {
						new ShareManager(mUpLayout);
					}
				} else {
					if (ShareManager.dialog != null) ShareManager.dialog.dismiss();
					ShareList.open(mUpLayout, url);
				}
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		browser.urlListeners.add(new UrlListener("torsalor:readlatermanager") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The isOpen flag stops a second read-later manager from being created while one
				// is showing; the download manager below uses the same guard.
				if (!LaterManager.isOpen) new LaterManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:downloadmanager") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				if (!DownloadManager.isOpen) new DownloadManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upsettingsmanager") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new SettingsManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upshortcutsetup") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				ShortcutManager.show(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
				
		browser.urlListeners.add(new UrlListener("torsalor:upfind") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The find dialog acts on the current page, so this handler does not load the home
				// page.
				new FindDialog(mUpLayout);
			}});
				
		browser.urlListeners.add(new UrlListener("torsalor:uptools") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new Tools(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});

		browser.urlListeners.add(new UrlListener(SHORTCUT_SOURCECODEVIEWER) {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Shows the source of the page currently in the browser; it does not load
				// anything.
				TextViewer.view(mUpLayout, browser.source, true);
			}});

		browser.urlListeners.add(new UrlListener("torsalor:upresoucesviewer") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new ResourcesViewer(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
				// Records the run of this command URL under the user, like the batch and swf
				// handlers.
				mUpLayout.user.reportAppRun(url);
			}});

		browser.urlListeners.add(new UrlListener("torsalor:batchlaterdialog") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Reuses the resources viewer, restricted to linked HTML resources and set to
				// download mode.
				new ResourcesViewer(mUpLayout, ResourcesViewer.TYPE_LINKED_HTML, ResourcesViewer.MODE_DOWNLOAD);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
				mUpLayout.user.reportAppRun(url);
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:uplog") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new LogManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upfriends") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				new FriendManager(mUpLayout);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upnavigation") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Unlike the other handlers, the home page is loaded before the navigation dialog
				// is built.
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
				new NavigationDialog(mUpLayout);
			}});
		
		browser.urlListeners.add(new UrlListener("torsalor:upsnapshotmanager") {
			@Override
			public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The snapshot manager is given the browser layer instead of the UpLayout.
				new SnapshotManager(layer);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		///////////////////////IO Listeners//////////////////


        browser.urlListeners.add(new UrlListener("torsalor:sockettest") {
            @Override
            public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
                return false;
            }
            @Override
            public void run(final Context context, final Browser browser, final String url) {
                new SocketDialog(mUpLayout);
                if (browser.history.getSize() == 0) {
                    browser.function.load(mUpLayout.user.home);
                }
            }});

		// Handles .swf links both online and local; history recording depends on arguments parsed
		// from the URL.
		browser.urlListeners.addExtension(new ExtensionListener(new String[] {"swf"}) {
			@Override
			public boolean shouldProcessOnline() {
				return true;
			}
			@Override
			public boolean shouldProcessLocal() {
				return true;
			}
			@Override
			public boolean shouldAddToHistory(final String url) {
				// Parses the URL into swf arguments; a URL that asks for a new window is kept out
				// of history, and any other swf URL is recorded.
				final SwfDialog.SwfArguments argu = new SwfDialog.SwfArguments(url);
				return !argu.newWindow;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The home-page fallback runs after play is called, then the run is reported.
				SwfDialog.play(browser, url);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
				mUpLayout.user.reportAppRun(url);
			}});

		// GIFs are shown in a viewer and never added to history.
		browser.urlListeners.addExtension(new ExtensionListener(new String[] {"gif"}) {
			@Override
			public boolean shouldProcessOnline() {
				return true;
			}
			@Override
			public boolean shouldProcessLocal() {
				return true;
			}
			@Override
			public boolean shouldAddToHistory(final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				GifViewer.view(mUpLayout, url);
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
			}});
		
		browser.urlListeners.addExtension(new ExtensionListener(new String[] {"zip"}) {
			@Override
			public boolean shouldProcessOnline() {
				return true;
			}
			@Override
			public boolean shouldProcessLocal() {
				return true;
			}
			@Override
			public boolean shouldAddToHistory(final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The home page is loaded before the unzip prompt. The unzip itself only runs if
				// the user confirms.
				if (browser.history.getSize() == 0) {
					browser.function.load(mUpLayout.user.home);
				}
				browser.application.confirm(
						browser.getContext().getString(R.string.unzip),
						browser.getContext().getString(R.string.unzip_help),
						new Runnable() {
							@Override
							public void run() {
								FileListeners.unZip(mUpLayout, url, null);
							}});
			}});
		
		// Matches plain cartoon files and cartoon URLs ending in .php, .jsp or .asp.
		browser.urlListeners.addExtension(new ExtensionListener(new String[] {"cartoon", "cartoon.php", "cartoon.jsp", "cartoon.asp"}) {
			@Override
			public boolean shouldProcessOnline() {
				return true;
			}
			@Override
			public boolean shouldProcessLocal() {
				return true;
			}
			@Override
			public boolean shouldAddToHistory(final String url) {
				return false;
			}
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Looks up the cartoon object under the application resource prefix plus
				// "Cartoon". If it is missing, only an alert is shown, and the home-page fallback
				// is skipped.
				final TorsalorCartoon cartoon = (TorsalorCartoon)browser.interfaceList.get(browser.application.resources.prefix + "Cartoon");
				if (cartoon == null) {
					browser.application.alert("Cartoon object is null.");
				} else {
					// Lowercasing makes the cache check case-insensitive, so
					// "a.cartoon?CACHE=False" still matches "?cache=false". The flag is true only
					// when cache=false appears as the first query parameter or after an ampersand.
					final String lurl = url.toLowerCase();					
					// Storage saves the resource for this user and passes its local path to the
					// callback. The callback posts cartoon.open to the UI thread, which needs
					// context to be an Activity. The home-page check below runs straight after the
					// save is requested, without waiting for the callback.
					Storage.saveCacheAndRun(browser, url, (lurl.contains("?cache=false") || lurl.contains("&cache=false")), new Utilities.CacheRunnable() {
						@Override
						public void run(final String path) {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cartoon.open(path, "");
								}});
						}}, mUpLayout.user.id);
					if (browser.history.getSize() == 0) {
						browser.function.load(mUpLayout.user.home);
					}
				}
			}});
		
		///////////////////////Application/////////////////////
		
		BarcodeListeners.addListeners(browser, mUpLayout);
		// Each application package registers its own URL and extension listeners on the same
		// browser, after the ones above. This applies to the barcode call just before this line as
		// well.
		AppListeners.addListeners(browser, mUpLayout);
		JftpListeners.addListeners(browser, mUpLayout);
		JcifsListeners.addListeners(browser, mUpLayout);
		EditorListeners.addListeners(browser, mUpLayout);
		FileListeners.addListeners(browser, mUpLayout);
		LanListeners.addListeners(browser, mUpLayout);
		EBookListeners.addListeners(browser, mUpLayout);
		GalleryListeners.addListeners(browser, mUpLayout);
		MdcListeners.addListeners(browser, mUpLayout);
	}
}
