package torsalor.up.apps.jcifs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.UpUrl;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.storage.Storage;
import torsalor.up.widget.MultiItemSelector;

public class Jcifs {
	
	/**
	 * Shared by all threads: entries are added on the UI thread, and the worker threads clear it
	 * after each change on the server.
	 */
	public static HashMap<String, JcifsPage> cache = new HashMap<String, JcifsPage>();
	
	public static void load(final Browser browser, String url) {
		
		// Nothing is attempted without Wi-Fi turned on; the error is shown and the method returns.
		WifiManager wifi = (WifiManager)browser.getContext().getSystemService(Context.WIFI_SERVICE);
		if(!wifi.isWifiEnabled()) {
			browser.application.error(browser.getContext().getString(R.string.jcifs_wifi));
			return;
		}
		
		final String path = Uri.decode(url);
		// The bare root, in any letter case, opens the server dialog instead of a listing.
		if(path.equalsIgnoreCase("smb://")) { loadRoot(browser); return; }
		
		final JcifsPage cached = cache.get(path);
		// A cache hit repeats the listener, history and load steps of loadDir on the calling
		// thread, with no network access and no progress dialog.
		if(cached != null) {
			browser.pageBeforeStartListeners.run(browser, path);
			browser.history.add(path);
			browser.function.loadHTMLWithoutHistory(cached.html);
			return;
		}
		
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		
		// SmbFile queries can block on the network, so they run on a new thread; an entry that is
		// neither a directory nor a file, including one whose query failed, is reported as not
		// found.
		new Thread() { @Override public void run() {
			try {
				SmbFile file = new SmbFile(path);
				if(isDirectory(file)) { loadDir(browser, file); }
				else if(isFile(file)) { loadFile(browser, file); }
				else {
					browser.progressDialog.hide();
					browser.application.error(browser.getContext().getString(R.string.jcifs_file_not_found));
				}
			} catch (MalformedURLException e) {
				browser.progressDialog.hide();
				browser.application.error(browser.getContext().getString(R.string.jcifs_file_not_found));
			}
		} }.start();
	}
	
	private static void loadRoot(final Browser browser) {
		browser.progressDialog.hide();
		((Activity)browser.getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			new JcifsDialog(browser);
		} });
	}
	
	/**
	 * Builds the HTML listing on the worker thread, then caches and loads it on the UI thread.
	 */
	private static void loadDir(final Browser browser, final SmbFile file) {
		if(!isDirectory(file)) { return; }
		if(!canRead(file)) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_file_not_found));
			return;
		}
		
		String html = "<HTML><HEAD><TITLE>" + TextUtils.htmlEncode(file.getPath()) + "</TITLE>";
		html += "<STYLE>a:link {color:white;text-decoration:none; } a:visited {color:white;text-decoration:none; } .JcifsFile {border-bottom:1px solid #222222;font-size:16px; padding:10px;word-break:break-all;} td {font-size:16px;}</STYLE>";
		html += "</HEAD>";
		html += "<BODY style='margin:0px;background-color:black;color:white;'>";
		html += "<table width=100% style='font-size:16px;color:white;'>";
		
		String parent = file.getParent();
		// A parent row is added only when jcifs reports a non-blank parent; its link is the parent
		// URL.
		if(parent != null && !parent.trim().equals("")) {
			String current = file.getPath();
			if(current.contains("@")) {
				current = current.substring(current.indexOf("@") + 1); //还原原始IP
				current = "smb://" + current;
			}
			html += "<tr><td><a href=\"" + TextUtils.htmlEncode(parent) + "\">" + "<div class=JcifsFile style='color:#aaaaaa;'> " + "^ " + TextUtils.htmlEncode(current) + "</div>" + "</a></td></tr>";
		}
		
		JcifsPage page = new JcifsPage();
		try {
			SmbFile[] list = file.listFiles();
			if(list != null && list.length > 0) {
				// After sorting, the two passes put every readable folder before every readable
				// file, and page.folders and page.files fill in that same row order, which
				// deleteBatch's position mapping depends on.
				Arrays.sort(list, new CompratorForSmbFile());
				for(int i = 0; i < list.length; i++) {
					// Entries that cannot be read, or whose queries fail, are left out of both the
					// HTML and the page lists.
					if(canRead(list[i]) && isDirectory(list[i])) {
						String icon = "+";
						page.folders.add(list[i].getPath());
						html += "<tr><td><a href=\"" + TextUtils.htmlEncode(list[i].getPath()) + "\"><div class=JcifsFile><table width=100%><tr><td> " + icon + " " + TextUtils.htmlEncode(list[i].getName()) + "</td><td align=right style='color:#888888;white-space:nowrap;'></td></tr></table></div></a></td></tr>";
					}
				}
				for(int i = 0; i < list.length; i++) {
					if(canRead(list[i]) && !isDirectory(list[i])) {
						String icon = "-";
						int l = list[i].getContentLength();
						// Sizes under 1024 bytes are shown as a plain number; larger ones are
						// rounded up to kilobytes, so 1024 shows "1k" and 1500 shows "2k".
						String s = l < 1024 ? String.valueOf(l) : String.valueOf((int)Math.ceil(l / 1024.0)) + "k";
						page.files.add(list[i].getPath());
						html += "<tr><td><a href=\"" + TextUtils.htmlEncode(list[i].getPath()) + "\"><div class=JcifsFile><table width=100%><tr><td> " + icon + " " + TextUtils.htmlEncode(list[i].getName()) + "</td><td align=right style='color:#888888;white-space:nowrap;'>" + s + "</td></tr></table></div></a></td></tr>";
					}
				}
			}
		} catch(Exception e) {
			browser.progressDialog.hide();
			browser.application.error(browser.getContext().getString(R.string.jcifs_file_not_found));
			return;
		}
		// If listing threw partway, nothing is cached or shown and the user gets an error.
		html += "</table></BODY></HTML>";
		
		page.html = html;
		
		browser.progressDialog.hide();
		final String HTML = html;
		((Activity)browser.getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			// The cache is updated on the UI thread together with history and loading, and any
			// older page for the same path is replaced.
			String p = file.getPath();
			browser.pageBeforeStartListeners.run(browser, p);
			if(cache.containsKey(file.getPath())) cache.remove(file.getPath());
			cache.put(file.getPath(), page);
			browser.history.add(p);
			browser.function.loadHTMLWithoutHistory(HTML);
		} });
	}
	
	/**
	 * Runs on the worker thread: it hides progress and asks whether to copy the file, and only a
	 * confirmation opens the folder chooser.
	 */
	private static void loadFile(final Browser browser, final SmbFile file) {
		browser.progressDialog.hide();
		
		if(!isFile(file)) { return; }
		
		String message = browser.getContext().getString(R.string.jcifs_copyfile);
		// The resource text carries the literal words "server" and "filename", replaced here by
		// the URL's host and the file's name.
		message = message.replace("server", Uri.parse(file.getPath()).getHost());
		message = message.replace("filename", file.getName());
		
		browser.application.confirm(browser.getContext().getString(R.string.jcifs), message, new Runnable() { @Override public void run() {
			Jcifs.download(browser, file);
		} }); 
	}
	
	/**
	 * Each of these three helpers turns a null file or any exception from the SMB query into
	 * false, so callers never see a network error from them.
	 */
	static boolean isFile(SmbFile file) {
		boolean value = false;
		if(file != null) {
			try { value = file.isFile(); } catch (Exception e) { }
		}
		return value;
	}
	
	private static boolean isDirectory(SmbFile file) {
		boolean value = false;
		if(file != null) {
			try { value = file.isDirectory(); } catch (Exception e) { }
		}
		return value;
	}
	
	private static boolean canRead(SmbFile file) {
		boolean value = false;
		if(file != null) {
			try { value = file.canRead(); } catch (Exception e) { }
		}
		return value;
	}
	
	public static void downloadBatch(final Browser browser, String url) {
		// The url is used as the cache key as given, without the decoding load applies; a missing
		// page shows an error and opens no selector.
		final JcifsPage page = cache.get(url);
		if(page == null) {
			browser.application.error("JcifsPage not found in cache:" + url);
			return;
		}
		// This selector shows only page.files, so its positions index that list directly; the
		// shortcut methods report none.
		MultiItemSelector.SelectorItems items = new MultiItemSelector.SelectorItems() {
			@Override public String getName(int position) {
				String url = page.files.get(position);
				return url.substring(url.lastIndexOf("/") + 1);
			}
			@Override public String getValue(int position) {
				return page.files.get(position);
			}
			@Override public Drawable getIcon(int position) {
				return UpUrl.getFileIcon(browser.getContext(), page.files.get(position));
			}
			@Override public int size() {
				return page.files.size();
			}
			@Override public String getShortcut(int position) {
				return null;
			}
			@Override public int shortCutSize() {
				return 0;
			}
			@Override public int getShortCutPointer(int pointer) {
				return 0;
			}
		};
		MultiItemSelector.SelectedRunnable runnable = new DownloadBatchRunnable(browser, page);
		String style = "mode:multiple;format:name;alpha:0.9;";
		String selectedImageStyle = "icon-url:resource://selected;font-weight:bold;font-size:16px;";
		String unselectedImageStyle = "icon-url:resource://unselected;font-weight:bold;font-size:16px;";
		new MultiItemSelector(browser, style, selectedImageStyle, unselectedImageStyle, items, runnable).start();
	}
	
	public static void download(Browser browser, SmbFile file) {
		UpFolderSelector folderSelector = new UpFolderSelector(browser, null);
		folderSelector.start(Storage.getSdCardRoot(), "", new DownloadRunnable(folderSelector, file, browser));
	}
	
	public static void upload(final Browser browser, String url) {
		String smbUrl = Uri.decode(url);
		UpFileSelector fileSelector = new UpFileSelector(browser, null);
		fileSelector.setMulptipleSelection(true);
		fileSelector.setCrossFolderSelection(false);
		fileSelector.start(Storage.getSdCardRoot(), "", new UploadRunnable(fileSelector, browser, smbUrl));
	}
	
	public static void deleteBatch(final Browser browser, String url) {
		final JcifsPage page = cache.get(url);
		if(page == null) {
			browser.application.error("JcifsPage not found in cache:" + url);
			return;
		}
		// Positions cover folders then files: with 2 folders and 3 files, size() is 5 and position
		// 2 maps to files.get(0).
		MultiItemSelector.SelectorItems items = new MultiItemSelector.SelectorItems() {
			@Override public String getName(int position) {
				String url;
				if(position > page.folders.size() - 1) {
					url = page.files.get(position - page.folders.size());
				} else {
					url = page.folders.get(position);
				}
				while(url.endsWith("/")) { url = url.substring(0, url.length() - 1); }
				return url.substring(url.lastIndexOf("/") + 1);
			}
			@Override public String getValue(int position) {
				if(position > page.folders.size() - 1) {
					return page.files.get(position - page.folders.size());
				} else {
					return page.folders.get(position);
				}
			}
			@Override public Drawable getIcon(int position) {
				if(position > page.folders.size() - 1) {
					return UpUrl.getFileIcon(browser.getContext(), page.files.get(position - page.folders.size()));
				} else {
					return browser.getContext().getResources().getDrawable(R.drawable.file_folder);
				}
			}
			@Override public int size() {
				return page.folders.size() + page.files.size();
			}
			@Override public String getShortcut(int position) {
				return null;
			}
			@Override public int shortCutSize() {
				return 0;
			}
			@Override public int getShortCutPointer(int pointer) {
				return 0;
			}
		};
		MultiItemSelector.SelectedRunnable runnable = new DeleteBatchRunnable(browser, page);
		String style = "mode:multiple;format:name;alpha:0.9;";
		String selectedImageStyle = "icon-url:resource://selected;font-weight:bold;font-size:16px;";
		String unselectedImageStyle = "icon-url:resource://unselected;font-weight:bold;font-size:16px;";
		new MultiItemSelector(browser, style, selectedImageStyle, unselectedImageStyle, items, runnable).start();
	}
	
	public static void delete(final Browser browser, String url) {
		String smbUrl = Uri.decode(url);
		browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress));
		new DeleteThread(smbUrl, browser).start();
	}
	
	public static void rename(final Browser browser, String url) {
		String smbUrl = Uri.decode(url);
		final String filename;
		String tmp = Uri.parse(smbUrl).getPath();
		if(tmp.endsWith("/")) { tmp = tmp.substring(0, tmp.length()-1); }
		tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
		filename = tmp;
		new SingleLinePromptDialog(browser.getContext(), R.drawable.icon, R.string.rename, R.string.help_rename, filename, new RenameCallback(browser, smbUrl, filename));
	}
	
	public static void mkDir(final Browser browser, String url) {
		String smbUrl = Uri.decode(url);
		new SingleLinePromptDialog(browser.getContext(), browser.getResources().getDrawable(R.drawable.icon), TorsalorLanguage.ACTION_NEWFOLDER, browser.getContext().getString(R.string.help_rename), "", new MkDirCallback(browser, smbUrl));
	}
	
	public static class CompratorForSmbFile implements Comparator<SmbFile> {
		/**
		 * Names are compared with the collator for Locale.CHINA, and the result is clamped to -1,
		 * 0 or 1.
		 */
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override public int compare(SmbFile object1, SmbFile object2) {
			long diff = mCollator.compare(object1.getName(), object2.getName());
			return (diff > 0) ? 1 : (diff == 0) ? 0 : -1;
		}
		@Override public boolean equals(Object o) { return true; }
	}
	
	/**
	 * html is the full listing; folders and files hold the full SMB paths of the readable entries
	 * in display order.
	 */
	public static class JcifsPage {
		String html = "";
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
	}
}
