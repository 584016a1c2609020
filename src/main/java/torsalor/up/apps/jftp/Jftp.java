package torsalor.up.apps.jftp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.UpUrl;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.MultiItemSelector;

public class Jftp {

	/**
	 * One rendered listing: its HTML plus the full paths of its subfolders and files in listing
	 * order, which the batch selectors use as their item lists.
	 */
	public static class JftpPage {
		String html = "";
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
	}
	
	/**
	 * Keyed by the JftpFile path of each listed directory; loadDir replaces its own entry, and
	 * every server-side change clears the whole map so listings are rebuilt from the server.
	 */
	public static HashMap<String,JftpPage> cache = new HashMap<String,JftpPage>();
	
	public static void load(final Browser browser, String url) {
		// The address is percent-decoded first, so the root check and the cache lookup both
		// compare decoded text.
		final String path = Uri.decode(url);
		if (path.equalsIgnoreCase("ftp://")) {
			loadRoot(browser);
			return;
		}
		// A cached listing is shown without touching the network; history is added by hand because
		// the HTML goes through the without-history loader.
		if (cache.containsKey(path)) {
			browser.pageBeforeStartListeners.run(browser, path);
			browser.history.add(path);
			browser.function.loadHTMLWithoutHistory(cache.get(path).html);
			return;
		}
		// The dialog shown here is hidden by whichever branch ends the work: loadDir, loadFile,
		// the not-found branch or the catch.
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				try {
					// Server messages are routed to Storage.log under the "FTPServer" tag with the
					// current user's id.
					final JftpFile file = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
						@Override
						public void run(Context context, Browser browser, int priority, String message) {
							Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
						} }, path);
					// A path that is neither a directory nor a file is reported as not found after
					// its connection is dropped.
					if (file.isDirectory()) {
						loadDir(browser, file);
					} else if (file.isFile()) {
						loadFile(browser, file);
					} else {
						file.disconnect();
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.ftp_file_not_found));
					}
				} catch (Exception e) {
					Storage.log(path, 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
					browser.progressDialog.hide();
					browser.application.error(browser.getContext().getString(R.string.ftp_file_not_found));
				}
			}
		}.start();
	}
	
	private static void loadRoot(final Browser browser) {
		browser.progressDialog.hide();
		((Activity)browser.getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			new JftpDialog(browser);
		} });
	}
	
	/**
	 * Called on load's worker thread: builds the whole page, disconnects, then hands the page to
	 * the UI thread; a non-directory only has its connection dropped.
	 */
	static void loadDir(final Browser browser, final JftpFile file) {
		if (!file.isDirectory()) {
			file.disconnect();
			return;
		}
		// Paths and names are HTML-encoded so characters such as < or & in remote names can't
		// break the markup.
		String html = "<HTML><HEAD><TITLE>" + TextUtils.htmlEncode(file.getPath()) + "</TITLE>";
		html += "<STYLE>a:link {color:white;text-decoration:none; } a:visited {color:white;text-decoration:none; } .FtpFile {border-bottom:1px solid #222222;font-size:16px; padding:10px;word-break:break-all;} td {font-size:16px;}</STYLE>";
		html += "</HEAD>";
		html += "<BODY style='margin:0px;background-color:black;color:white;'>";
		html += "<table width=100% style='font-size:16px;color:white;'>";
		// The "^" parent row is added only when the parent path is non-blank; its link keeps the
		// full parent address.
		String parent = file.getParent();
		if (parent!=null && (!parent.trim().equals(""))) {
			String current = file.getPath();
			if (current.contains("@")) {
				// Strip the login part from the displayed address
				current = current.substring(current.indexOf("@")+1);
				current = "ftp://" + current;
			}
			html += "<tr><td><a href=\"" + TextUtils.htmlEncode(parent) + "\">";
			html += "<div class=FtpFile style='color:#aaaaaa;'> ^ " + TextUtils.htmlEncode(iso88591_utf8(current)) + "</div>";
			html += "</a></td></tr>";
		}
		// A null or empty listing gives a page with at most the parent row and a JftpPage with
		// empty lists, so the batch selectors offer nothing.
		ArrayList<JftpFile> list = file.listFiles();
		JftpPage jftpPage = new JftpPage();
		if (list!=null && list.size()>0) {
			for (int i=0;i<list.size();i++) {
				try {
					final String path = list.get(i).getPath();
					// Remote names are re-read as UTF-8 via iso88591_utf8 before display.
					String name = iso88591_utf8(list.get(i).getName());
					String size;
					// Folders show as " + name/" with no size; files show as " - name" with a
					// size, and each path goes into the matching JftpPage list.
					if (list.get(i).isDirectory()) {
						name = " + " + name + "/";
						size = "";
						jftpPage.folders.add(path);
					} else {
						name = " - " + name;
						long length = list.get(i).getContentLength();
						// Below 1024 the raw byte count is shown; above it, kilobytes rounded up,
						// e.g. 1025 gives ceil(1.0009765625) = 2, shown as "2k", and 2048 also
						// gives "2k".
						if (length < 1024) {
							size = String.valueOf(length);
						} else {
							size = String.valueOf((int)Math.ceil(length/1024.0)) + "k";
						}
						jftpPage.files.add(path);
					}
					html += "<tr><td><a href=\"" + TextUtils.htmlEncode(path) + "\">";
					html += "<div class=FtpFile><table width=100%><tr><td>" + TextUtils.htmlEncode(name) + "</td><td align=right style='color:#888888;white-space:nowrap;'>" + size + "</td></tr></table></div>";
					html += "</a></td></tr>";
				} catch(Exception e) {
					Storage.log("FTP.list[" + i + "]", 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
				}
			}
		}
		html += "</table></BODY></HTML>";
		// The old entry is dropped now; the new one is stored on the UI thread just before the
		// page loads.
		if (cache.containsKey(file.getPath())) cache.remove(file.getPath());
		jftpPage.html = html;
		browser.progressDialog.hide();
		file.disconnect();
		final String HTML = html;
		((Activity)browser.getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			final String path = file.getPath();
			browser.pageBeforeStartListeners.run(browser, path);
			cache.put(file.getPath(), jftpPage);
			browser.history.add(path);
			browser.function.loadHTMLWithoutHistory(HTML);
		} });
	}
	
	/**
	 * Asks before copying: the literal words "server" and "filename" in the resource message are
	 * replaced by the host and the decoded name, and download starts only if the user confirms. A
	 * non-file does nothing beyond hiding the dialog.
	 */
	static void loadFile(final Browser browser, final JftpFile file) {
		browser.progressDialog.hide();
		if (file.isFile()) {
			String msg = browser.getContext().getString(R.string.ftp_copyfile);
			String host = Uri.parse(file.getPath()).getHost();
			msg = msg.replace("server", host);
			msg = msg.replace("filename", iso88591_utf8(file.getName()));
			browser.application.confirm(browser.getContext().getString(R.string.ftpclient), msg, new Runnable() { public void run(){
				download(browser, file);
			}});
		}
	}
	
	/**
	 * Lets the user pick several files from a listed page and copies them into one local folder;
	 * the url must equal the cache key exactly.
	 */
	public static void downloadBatch(final Browser browser, String url) {
		final JftpPage page =cache.get(url);
		if (page == null) {
			browser.application.error("JftpPage not found in cache:" + url); return;
		}
		// Items cover files only, indexed straight into page.files; each label is the decoded last
		// path segment.
		final MultiItemSelector.SelectorItems items = new MultiItemSelector.SelectorItems() {
			@Override
			public String getName(int position) {
				String url = page.files.get(position);
				return iso88591_utf8(url.substring(url.lastIndexOf("/")+1));
			}
			@Override
			public String getValue(int position) {
				return page.files.get(position);
			}
			@Override
			public Drawable getIcon(int position) {
				return UpUrl.getFileIcon(browser.getContext(), page.files.get(position));
			}
			@Override
			public String getShortcut(int position) { return null; }
			@Override
			public int size() {
				return page.files.size();
			}
			@Override
			public int shortCutSize() { return 0; }
			@Override
			public int getShortCutPointer(int position) { return 0; }
		};
		final MultiItemSelector.SelectedRunnable runnable = new MultiItemSelector.SelectedRunnable() {
			@Override
			public void run(final ArrayList<Integer> selectedItem) {
				// An empty selection ends quietly without asking for a folder.
				if (selectedItem.size()==0) return;
				final UpFolderSelector folderSelector = new UpFolderSelector(browser, null);
				// The download thread starts only after a folder is chosen in the picker, which
				// opens at the SD card root.
				folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() { @Override public void run() {
					final String folder = folderSelector.getSelection();
					browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
					new Thread() {
						@Override
						public void run() {
							boolean failed = false;
							// Files are copied one after another, each on its own JftpFile
							// connection; a failure sets the flag and the loop moves on.
							for (int i=0;i<selectedItem.size();i++) {
								String path = page.files.get(selectedItem.get(i));
								JftpFile file = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
									@Override
									public void run(Context context, Browser browser, int priority, String message) {
										Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
									} }, path);
								String targetPath = folder + "/" + iso88591_utf8(file.getName());
								// A name that resolves outside the chosen folder, e.g. "../x"
								// under /sdcard/Down giving /sdcard/x, yields a null target and
								// the file is skipped with a toast.
								File target = isInsideFolder(folder, targetPath) ? Utilities.prepareWriteFile(targetPath) : null;
								if (target == null) {
									failed = true;
									browser.application.toast("Target file error: " + targetPath); continue;
								}
								FileOutputStream fileOutput = null;
								try {
									fileOutput = new FileOutputStream(target);
									// A false return and an exception both count as failure; the
									// local stream is closed before the connection is dropped.
									boolean rtn = file.download(browser, fileOutput);
									fileOutput.close();
									file.disconnect();
									if (!rtn) {
										failed = true;
										browser.application.toast(R.string.msg_download_failed);
									}
								} catch (Exception e) {
									failed = true;
									if (fileOutput != null) try { fileOutput.close(); } catch (IOException ignored) {}
									file.disconnect();
									Storage.log(file.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
									browser.application.toast(R.string.msg_download_failed);
								}
							}
							browser.progressDialog.hide();
							// The success alert appears only when no file failed; each failure was
							// already toasted on its own.
							if (!failed) browser.application.alert(browser.getContext().getString(R.string.msg_download_succeed));
						}
					}.start();
				} });
		} };
		final String style = "mode:multiple;format:name;alpha:0.9;";
		final String selectedStyle = "icon-url:resource://selected;font-weight:bold;font-size:16px;";
		final String unSelectedStyle = "icon-url:resource://unselected;font-weight:bold;font-size:16px;";
		new MultiItemSelector(browser, style, selectedStyle, unSelectedStyle, items, runnable).start();
	}
	
	/**
	 * Single-file copy: after the folder choice, the target is checked and created, then the
	 * transfer runs on a worker thread.
	 */
	private static void download(final Browser browser, final JftpFile file) {
		final UpFolderSelector folderSelector = new UpFolderSelector(browser, null);
		folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() { @Override public void run() {
			String folder = folderSelector.getSelection();
			String targetPath = folder + "/" + iso88591_utf8(file.getName());
			final File targetFile = isInsideFolder(folder, targetPath) ? Utilities.prepareWriteFile(targetPath) : null;
			if (targetFile == null) {
				browser.application.toast("Target file error: " + targetPath);
				return;
			}
			browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
			final String finalTargetPath = targetPath;
			new Thread() {
				@Override
				public void run() {
					FileOutputStream fileOutput = null;
					try {
						fileOutput = new FileOutputStream(targetFile);
						boolean rtn = file.download(browser, fileOutput);
						fileOutput.close();
						file.disconnect();
						browser.progressDialog.hide();
						// On success the user may open the local copy, which is loaded into the
						// browser by its local path.
						if (rtn) {
							browser.application.confirm(browser.getContext().getString(R.string.downloadfile), browser.getContext().getString(R.string.msg_download_open), new Runnable() { @Override public void run() {
								browser.function.load(finalTargetPath);
							} });
						} else {
							browser.application.error(browser.getContext().getString(R.string.msg_download_failed));
						}
					} catch (Exception e) {
						// The partial local stream is closed and the connection dropped before the
						// error is logged and shown.
						if (fileOutput != null) try { fileOutput.close(); } catch (IOException ignored) {}
						file.disconnect();
						Storage.log(file.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.msg_download_failed));
					}
				}
			}.start();
		}});
	}
	
	/**
	 * Sends several local files, chosen from one folder only, into the FTP directory at the
	 * decoded url, reusing one connection for all of them.
	 */
	public static void upload(final Browser browser, String url) {
		final String ftpUrl = Uri.decode(url);
		final UpFileSelector fileSelector = new UpFileSelector(browser, null);
		fileSelector.setMulptipleSelection(true);
		fileSelector.setCrossFolderSelection(false);
		fileSelector.start(Storage.getSdCardRoot(), "", new Runnable() { @Override public void run() {
			final ArrayList<String> sourceList = fileSelector.getSelectionList();
			if (sourceList==null || sourceList.size()==0) return;
			browser.progressDialog.show(TorsalorLanguage.PROGRESS_UPLOAD + "......");
			new Thread() {
				@Override
				public void run() {
					JftpFile targetFolder = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
						@Override
						public void run(Context context, Browser browser, int priority, String message) {
							Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
						} }, ftpUrl);
					// A target that is not a directory is reported as a permission error and
					// nothing is sent.
					if (targetFolder.isDirectory()) {
						for (int i=0;i<sourceList.size();i++) {
							File sourceFile = Utilities.prepareReadFile(sourceList.get(i));
							if (sourceFile == null) {
								browser.application.toast("Source file error: " + sourceList.get(i)); continue;
							}
							// The remote name is the text after the last '/', e.g.
							// "/sdcard/a/b.txt" gives "b.txt".
							String filename = sourceFile.getPath();
							filename = filename.substring(filename.lastIndexOf("/")+1);
							FileInputStream fileInput = null;
							try {
								fileInput = new FileInputStream(sourceFile);
								targetFolder.upload(browser, filename, fileInput, sourceFile.length());
								fileInput.close();
								// completeWork is called after each file's upload and before the
								// next one starts.
								targetFolder.completeWork();
							} catch (Exception e) {
								if (fileInput != null) try { fileInput.close(); } catch (IOException ignored) {}
								String failed = browser.getContext().getString(R.string.msg_upload_failed);
								failed = failed.replace("filename", filename);
								Storage.log(sourceFile.getPath(), 1, e.getLocalizedMessage(), new User(browser.getContext()).id);
								// The loop index is the notification id, so each failed file keeps
								// its own notification instead of replacing the last one.
								TorsalorNotification.show(browser.getContext(), i, R.drawable.icon, failed, failed, failed, null, true);
							}
						}
						targetFolder.disconnect();
						browser.application.toast(R.string.msg_upload_finished);
						// The directory changed, so every cached page is dropped before the reload
						// rebuilds it.
						cache.clear();
						browser.function.reload(); // This will reload the current page
					} else {
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.ftp_permission));
					}
				}
			}.start();
		}});
	}
	
	/**
	 * Lets the user pick folders and files from a listed page and deletes them on the server one
	 * by one.
	 */
	public static void deleteBatch(final Browser browser, String url) {
		final JftpPage page = cache.get(url);
		if (page == null) {
			browser.application.error("JftpPage not found in cache:" + url); return;
		}
		final MultiItemSelector.SelectorItems items = new MultiItemSelector.SelectorItems() {
			@Override
			public String getName(int position) {
				String url;
				// Positions run over folders first, then files, e.g. with 2 folders and 3 files
				// position 3 is files.get(1).
				if (position>page.folders.size()-1) {
					url = page.files.get(position-page.folders.size());
				} else {
					url = page.folders.get(position);
				}
				// Trailing slashes are stripped so a folder path like ".../sub/" gives "sub"
				// rather than an empty name.
				while (url.endsWith("/")) {
					url = url.substring(0, url.length()-1);
				}
				return iso88591_utf8(url.substring(url.lastIndexOf("/")+1));
			}
			@Override
			public String getValue(int position) {
				if (position>page.folders.size()-1) {
					return page.files.get(position-page.folders.size());
				} else {
					return page.folders.get(position);
				}
			}
			@Override
			public Drawable getIcon(int position) {
				if (position>page.folders.size()-1) {
					return UpUrl.getFileIcon(browser.getContext(), page.files.get(position-page.folders.size()));
				} else {
					return browser.getContext().getResources().getDrawable(R.drawable.file_folder);
				}
			}
			@Override
			public String getShortcut(int position) { return null; }
			@Override
			public int size() {
				return page.folders.size() + page.files.size();
			}
			@Override
			public int shortCutSize() { return 0; }
			@Override
			public int getShortCutPointer(int position) { return 0; }
		};
		final MultiItemSelector.SelectedRunnable runnable = new MultiItemSelector.SelectedRunnable() {
			@Override
			public void run(final ArrayList<Integer> selectedItem) {
				if (selectedItem.size()==0) return;
				browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress));
				new Thread() {
					@Override
					public void run() {
						// Selected indexes are mapped with the same folders-then-files rule as
						// getValue, one connection per item.
						for (int i=0;i<selectedItem.size();i++) {
							int index = selectedItem.get(i);
							String path;
							if (index>page.folders.size()-1) {
								path = page.files.get(index-page.folders.size());
							} else {
								path = page.folders.get(index);
							}
							String filename = path.substring(path.lastIndexOf("/")+1);
							JftpFile targetFolder = null;
							try {
								targetFolder = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
									@Override
									public void run(Context context, Browser browser, int priority, String message) {
										Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
									} }, path);
								// The progress text is updated per item with the name being
								// deleted.
								browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress) + filename);
								// A false result only toasts a permission message; the loop
								// continues with the next item.
								if (targetFolder.delete()) {
									targetFolder.disconnect();
								} else {
									targetFolder.disconnect();
									browser.application.toast(browser.getContext().getString(R.string.jcifs_permission));
								}
							} catch (Exception e) {
								if (targetFolder != null) targetFolder.disconnect();
								browser.application.toast(browser.getContext().getString(R.string.msg_deletefile_failed) + "[" + path + "]");
							}
						}
						// After all items, cached listings are dropped and the current page
						// reloads.
						cache.clear();
						browser.function.reload(); // This will reload the current page
					}
				}.start();
		} };
		final String style = "mode:multiple;format:name;alpha:0.9;";
		final String selectedStyle = "icon-url:resource://selected;font-weight:bold;font-size:16px;";
		final String unSelectedStyle = "icon-url:resource://unselected;font-weight:bold;font-size:16px;";
		new MultiItemSelector(browser, style, selectedStyle, unSelectedStyle, items, runnable).start();
	}
	
	/**
	 * Deletes the single entry at the decoded url; a false result and an exception both end in the
	 * same permission error.
	 */
	public static void delete(final Browser browser, String url) {
		final String ftpUrl = Uri.decode(url);
		browser.progressDialog.show(browser.getContext().getString(R.string.msg_deletefile_progress));
		new Thread() {
			@Override
			public void run() {
				JftpFile file = null;
				try {
					file = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
						@Override
						public void run(Context context, Browser browser, int priority, String message) {
							Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
						} }, ftpUrl);
					if (file.delete()) {
						file.disconnect();
						cache.clear();
						browser.function.reload(); // This will reload the current page
					} else {
						file.disconnect();
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.ftp_permission));
					}
				} catch (Exception e) {
					if (file != null) file.disconnect();
					browser.progressDialog.hide();
					browser.application.error(browser.getContext().getString(R.string.ftp_permission));
				}
			}
		}.start();
	}
	
	/**
	 * Offers the current name for editing, then renames the entry at the decoded url on a worker
	 * thread.
	 */
	public static void rename(final Browser browser, String url) {
		final String ftpUrl = Uri.decode(url);
		String tmp = Uri.parse(ftpUrl).getPath();
		// Only one trailing slash is removed, so "/pub/docs/" gives "/pub/docs" and then "docs".
		if (tmp.endsWith("/")) {
			tmp = tmp.substring(0, tmp.length()-1);
		}
		tmp = tmp.substring(tmp.lastIndexOf("/")+1);
		final String filename = tmp;
		
		new SingleLinePromptDialog(browser.getContext(), R.drawable.icon, R.string.rename, R.string.help_rename, iso88591_utf8(filename), new SingleLinePromptDialog.SingleLinePromptDialogCallback() { @Override public void run(final String input) {
			// Blank input cancels; the text is passed to renameTo as typed, with no conversion
			// back from UTF-8.
			if (input==null || input.trim().equals("")) return;
			browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
			new Thread() {
				@Override
				public void run() {
					JftpFile file = null;
					try {
						file = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
							@Override
							public void run(Context context, Browser browser, int priority, String message) {
								Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
						} }, ftpUrl);
						if (file.renameTo(input)) {
							file.disconnect();
							cache.clear();
							browser.function.reload(); // This will reload the current page
						} else {
							file.disconnect();
							browser.progressDialog.hide();
							browser.application.error(browser.getContext().getString(R.string.ftp_permission));
						}
					} catch (Exception e) {
						if (file != null) file.disconnect();
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.ftp_permission));
					}
				}
			}.start();
		} });
	}
	
	/**
	 * Asks for a folder name and creates it through the JftpFile opened on the decoded url, then
	 * reloads on success.
	 */
	public static void mkDir(final Browser browser, String url) {
		final String ftpUrl = Uri.decode(url);
		new SingleLinePromptDialog(browser.getContext(), browser.getResources().getDrawable(R.drawable.icon), TorsalorLanguage.ACTION_NEWFOLDER, browser.getContext().getString(R.string.help_rename), "", new SingleLinePromptDialog.SingleLinePromptDialogCallback() { @Override public void run(final String input) {
			if (input==null || input.trim().equals("")) return;
			browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
			new Thread() {
				@Override
				public void run() {
					JftpFile file = null;
					try {
						file = new JftpFile(browser.getContext(), new LogListeners.LogListener() {
							@Override
							public void run(Context context, Browser browser, int priority, String message) {
								Storage.log("FTPServer", priority, message, new User(browser.getContext()).id);
						} }, ftpUrl);
						// mkdir takes only the new name; a false result or an exception both show
						// the permission error.
						if (file.mkdir(input)) {
							file.disconnect();
							cache.clear();
							browser.function.reload(); // This will reload the current page
						} else {
							file.disconnect();
							browser.progressDialog.hide();
							browser.application.error(browser.getContext().getString(R.string.ftp_permission));
						}
					} catch (Exception e) {
						if (file != null) file.disconnect();
						browser.progressDialog.hide();
						browser.application.error(browser.getContext().getString(R.string.ftp_permission));
					}
				}
			}.start();
		} });
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, and the appended separator stops
	 * "/sdcard/Down" from matching "/sdcard/Download/x"; an IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String targetPath) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Treats each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, e.g. "Ã©" (0xC3
	 * 0xA9) becomes "é"; on an encoding exception the input is returned unchanged.
	 */
	public static String iso88591_utf8(String text) {
		String rtn = text;
		try {
			rtn = new String(text.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return rtn;
	}
	
	/**
	 * Reverse mapping: the UTF-8 bytes are shown one char per byte, e.g. "é" becomes "Ã©".
	 */
	public static String utf8_iso88591(String text) {
		String rtn = text;
		try {
			rtn = new String(text.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {}
		return rtn;
	}
}
