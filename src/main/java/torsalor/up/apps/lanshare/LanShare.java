/*
 * Shows a menu of five kinds of content to send to a LAN neighbor, and each choice ends in a call
 * to share with a local file path. History and web-app choices become an HTML page of links
 * written to the user's cache folder. A native app sends its APK source path, a photo comes from
 * the system picker, and a file comes from UpFileSelector. share uploads the file over FTP to the
 * neighbor's address on LanReceiver.SERVER_PORT on a background thread, and the thread hides the
 * progress dialog on each of its exit paths.
 */
package torsalor.up.apps.lanshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.jftp.JftpFile;
import torsalor.up.browser.BrowserActions;
import torsalor.up.browser.apps.HistorySelector;
import torsalor.up.standard.UpSelector;
import torsalor.up.standard.UpSelectorItem;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Storage;

public class LanShare extends UpSelector {

	/**
	 * Neighbor whose address is the FTP upload target for every share.
	 */
	private final LanNeighbor mNeighbor;
	
	public LanShare(final UpLayout upLayout, final LanNeighbor neightbor) {
		super(upLayout, false, true, false);
		mNeighbor = neightbor;
	}
	
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		return new BaseAdapter() {
			@Override
			public int getCount() {
				// The count is fixed at 5 to match the five position branches in getView and
				// onItemClick, so a new entry needs all three changed.
				return 5;
			}
			@Override
			public Object getItem(int position) {
				// The item is the position itself, and the click listener dispatches on that same
				// index.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each position picks its own icon and title; the null return for other positions
				// cannot happen while getCount is 5.
				final Resources r = context.getResources();				
				Bitmap icon = null;
				String title = null;
				if (position == 0) {
					icon = BitmapFactory.decodeResource(r, R.drawable.historymanager);
					title = r.getString(R.string.lanshare_history);
				} else if (position == 1) {
					icon = BitmapFactory.decodeResource(r, R.drawable.apps);
					title = r.getString(R.string.lanshare_app);
				} else if (position == 2) {
					icon = BitmapFactory.decodeResource(r, R.drawable.android);
					title = r.getString(R.string.lanshare_nativeapp);
				} else if (position == 3) {
					icon = BitmapFactory.decodeResource(r, R.drawable.snapshot);
					title = r.getString(R.string.lanshare_photo);
				} else if (position == 4) {
					icon = BitmapFactory.decodeResource(r, R.drawable.file_folder);
					title = r.getString(R.string.lanshare_file);
				} else {
					return null;
				}
				// A recycled row is reused and only created when absent; the cast holds because
				// this adapter only ever creates UpSelectorItem rows.
				if (convertView == null) {
					convertView = new UpSelectorItem(context, false);
				}
				((UpSelectorItem)convertView).set(icon, title, null, false);
				return convertView;
			}
		};
	};
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu closes before the follow-up selector or picker opens.
				dismiss();
				if (position == 0) {
					new HistorySelector(upLayout, new HistorySelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<BrowserHistory> selection) {
							// Builds a standalone black-themed page with one link row per selected
							// history entry; url and title are escaped, so a title "a<b" is
							// written as "a&lt;b".
							String html = "<HTML><HEAD><TITLE>"+context.getString(R.string.app_lanneighbor)+"</TITLE>";
							html += "<STYLE>a:link {color:white;text-decoration:none; } a:visited {color:white;text-decoration:none; } .JcifsFile {border-bottom:1px solid #222222;font-size:16px; padding:10px;word-break:break-all;} td {font-size:16px;}</STYLE>";
							html += "</HEAD>";
							html += "<BODY style='margin:0px;background-color:black;color:white;'>";
							html += "<table width=100% style='font-size:16px;color:white;'>";
							for(int i = 0; i < selection.size(); i++) {
								BrowserHistory historyItem = selection.get(i);
								html += "<tr><td><a href=\"" + escapeHtml(historyItem.url) + "\"><div class=JcifsFile><table width=100%><tr><td>" + 
											escapeHtml(historyItem.title) + "</td></tr></table></div></a></td></tr>";
							}
							html += "</table></BODY></HTML>";
							// The name comes from the time string; share then checks that the
							// written file can be read and shows a toast if it cannot.
							final String path = Storage.getCacheDir(upLayout.user.id)+"/"+Storage.getTimeString()+".html";
							Utilities.putContent(path, html.getBytes());
							share(path);
						}
					}, false);
				} else if (position == 1) {
					new AppSelector(upLayout, new AppSelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<App> selection) {
							// Same page layout as the history branch, built from each app's url
							// and name.
							String html = "<HTML><HEAD><TITLE>"+context.getString(R.string.app_lanneighbor)+"</TITLE>";
							html += "<STYLE>a:link {color:white;text-decoration:none; } a:visited {color:white;text-decoration:none; } .JcifsFile {border-bottom:1px solid #222222;font-size:16px; padding:10px;word-break:break-all;} td {font-size:16px;}</STYLE>";
							html += "</HEAD>";
							html += "<BODY style='margin:0px;background-color:black;color:white;'>";
							html += "<table width=100% style='font-size:16px;color:white;'>";
							for(int i = 0; i < selection.size(); i++) {
								App app = selection.get(i);
								html += "<tr><td><a href=\"" + escapeHtml(app.url) + "\"><div class=JcifsFile><table width=100%><tr><td>" + 
											escapeHtml(app.name) + "</td></tr></table></div></a></td></tr>";
							}
							html += "</table></BODY></HTML>";							
							final String path = Storage.getCacheDir(upLayout.user.id)+"/"+Storage.getTimeString()+".html";
							Utilities.putContent(path, html.getBytes());
							share(path);
						}
					}, false);
				} else if (position == 2) {
					new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<ApplicationInfo> selection) {
							final ApplicationInfo info = selection.get(0);
							share("file://"+info.sourceDir);
						}
					}, true);
				} else if (position == 3) {
					// Asks the system picker for one openable image, and the result comes back
					// through the browser's activityResult.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener() {
						@Override
						public void run(int resultCode, Intent intent) {
							if (resultCode == Activity.RESULT_OK) {
								// The content URI is turned into a path; a failure is logged at
								// level 1 and nothing is sent, while a cancelled pick does nothing
								// at all.
								try { share(Storage.getPathFromUri(context, intent.getData())); }
								catch (Exception e) { Storage.log("LanShare.selectPhoto", 1, e.getLocalizedMessage(), upLayout.user.id); }
							}
						}
					});
				} else if (position == 4) {
					final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
					// Single selection without crossing folders, so the callback reads only
					// element 0.
					fileSelector.setMulptipleSelection(false);
					fileSelector.setCrossFolderSelection(false);
					fileSelector.start(null, "", new Runnable() {
						@Override
						public void run() {
							share(fileSelector.getSelectionList().get(0));
						}
					});
				}
			}
		};
	};
	
	/**
	 * null passes through as null; otherwise TextUtils.htmlEncode escapes <, >, &, ' and ", e.g.
	 * "<b>" becomes "&lt;b&gt;".
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	private void share(final String path) {
		final File srcFile = Utilities.prepareReadFile(path);
		// Returns before the progress dialog is shown, so there is nothing to hide on this path.
		if (srcFile == null) { BrowserActions.toast(context, "Source file error: "+path); return; }
		upLayout.getBrowser().progressDialog.show(context.getString(R.string.share_ongoing));
		// The FTP connection and upload run off the calling thread.
		new Thread() {
			@Override
			public void run() {
				String filename = srcFile.getPath();
				// Keeps the text after the last slash, e.g. "/sdcard/a/b.jpg" gives "b.jpg"; with
				// no slash, lastIndexOf returns -1, so index 0 keeps the whole string.
				filename = filename.substring(filename.lastIndexOf("/") + 1);
				final String username = Escape.escape(upLayout.user.name);
				final String ftpUrl = "ftp://"+username+":"+username+"@"+mNeighbor.address.getHostAddress()+":"+LanReceiver.SERVER_PORT;
				// Routes FTP log messages into the Storage log under the current user.
				final JftpFile targetFolder = new JftpFile(context, new LogListeners.LogListener() {
					@Override
					public void run(Context context, Browser browser, int type, String message) {
						Storage.log("FTPServer", type, message, user.id);
					}
				}, ftpUrl);
				// The remote root must be a directory; otherwise the else branch logs at level 0
				// and shows an error.
				if (targetFolder.isDirectory()) {
					FileInputStream fileInput = null;
					try {
						fileInput = new FileInputStream(srcFile);
						targetFolder.upload(upLayout.getBrowser(), filename, fileInput, srcFile.length());
						fileInput.close();
						targetFolder.completeWork();
					} catch (Exception e) {
						if (fileInput != null) {
							try { fileInput.close(); } catch (Exception closeError) { }
						}
						upLayout.getBrowser().progressDialog.hide();
						final String logMessage = e.getLocalizedMessage();
						Storage.log("LanShare."+srcFile.getPath(), 1, logMessage, user.id);
						BrowserActions.error(context, context.getString(R.string.share_notfound));
						targetFolder.disconnect();
						return;
					}
					// The finish alert happens only after the upload and
					// completeWork succeed.
					targetFolder.disconnect();
					upLayout.getBrowser().progressDialog.hide();
					BrowserActions.alert(context, context.getString(R.string.share_finish));
				} else {
					upLayout.getBrowser().progressDialog.hide();
					final String logMessage = "The target does not exist or is a file:"+mNeighbor.address.getHostAddress();
					Storage.log("LanShare."+srcFile.getPath(), 0, logMessage, user.id);
					BrowserActions.error(context, context.getString(R.string.share_notfound));
				}
			}
		}.start();
	}
	
}
