/*
 * Handles browser URLs for local files, SQLite databases and two internal shortcuts, routes opened
 * paths to viewers or to other apps, runs zip and unzip jobs, and collects details about files.
 * addListeners attaches four UrlListener handlers; in each one, run picks between loading HTML,
 * calling a viewer or falling back to openByOther, and shouldAddToHistory separately decides
 * whether that URL is recorded. zip and unZip chain selector dialogs through callbacks, do their
 * I/O on a new thread, report through browser.application, and post finishRunnable to the UI
 * thread. FileInfo and its subclasses gather their data in the constructor and render it as a list
 * layout or HTML; a non-null error marks a failed gather.
 */
package torsalor.up.apps.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.Browser;
import torsalor.core.browser.TorsalorUrl;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.storage.TorsalorDatabase;
import torsalor.core.storage.TorsalorZIP;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.ebook.EboParser;
import torsalor.up.apps.ebook.EboViewer;
import torsalor.up.apps.editor.TextViewer;
import torsalor.up.apps.gallery.GalGallery;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.apps.gallery.GalParser;
import torsalor.up.apps.gallery.GifViewer;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.apps.mdc.MdcMaker;
import torsalor.up.apps.mdc.MdcParser;
import torsalor.up.apps.mdc.MdcViewer;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * Holds only static helpers and nested info types, with no instance state.
 */
public class FileListeners {
	
	/**
	 * String.valueOf turns a null argument into the text "null" before encoding, so callers can
	 * pass possibly-null values without a check.
	 */
	private static String html(final String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	/**
	 * Closes a possibly-null stream and swallows any exception, so cleanup in catch or finally
	 * blocks cannot replace the outcome already being reported.
	 */
	private static void closeQuietly(final Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds a JavaScript string literal to sit inside a double-quoted HTML attribute. JS escaping
	 * comes first and HTML encoding last, because the browser decodes the attribute before the
	 * script parser sees it. Example: a'b becomes a\'b, then a\&#39;b, which the attribute decodes
	 * back to a\'b.
	 */
	private static String jsInHtml(final String s) {
		final StringBuilder sb = new StringBuilder();
		for (final char c : String.valueOf(s).toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				// U+2028 and U+2029 end a line inside a JavaScript string literal, so they are
				// escaped the same way as \n and \r.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return html(sb.toString());
	}
	
	/**
	 * Access rule for a path: a user whose id is "44" passes for any path, and every other user is
	 * refused paths that Storage.isPrivatePath flags. It builds a new User from the context on
	 * every call.
	 */
	public static boolean isValid(Context context, String url) {
		final User user = new User(context);
		return (((user.id != null) && user.id.equals("44")) || (!Storage.isPrivatePath(context, url)));
	}
	
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		browser.urlListeners.add(new UrlListener("file://") {
			
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The access check comes first, so a refused path gets a plain message and the
				// later file checks never run.
				if (!isValid(context, url)) {
					browser.progressDialog.hide();
					browser.function.loadHTMLWithoutHistory("Invalid path.");
				} else {
					// Asset URLs are not real files on disk, so they skip the existence checks;
					// the page-start listeners run before loadUrl.
					if (url.startsWith("file:///android_asset/")) {
						try {
							browser.pageBeforeStartListeners.run(browser, url);
							browser.loadUrl(url);
						} catch (Exception e) {
							browser.application.error("Asset Error: " + e.getLocalizedMessage());
						}
					} else {
						final File file = new File(Uri.parse(url).getPath());
						if (!file.exists()) {
							browser.progressDialog.hide();
							browser.function.loadHTMLWithoutHistory(TorsalorUrl.ERROR_FILE_NOT_FOUND);
						} else {
							final String path = file.getAbsolutePath();
							if (file.isDirectory()) {
								if (file.canRead()) {
									// Building a FileManager is the step that shows the listing,
									// so the object is not kept. If the history is still empty
									// afterwards, the user's home is also loaded.
									@SuppressWarnings("unused")
									final FileManager fileManager = new FileManager(upLayout, "file://" + path);
									if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
								} else browser.application.error(browser.getContext().getString(R.string.error_filenotfound));
							} else {
								// The name is lowercased, so .JPG and .jpg take the same branch.
								// The built-in checks for images, HTML/XML and .db come before any
								// registered ExtensionListener, so a listener for those extensions
								// is never reached here.
								final String lowerName = file.getName().toLowerCase();
								final ExtensionListener fileListener = TorsalorUrl.getExtensionByUrl(browser, path);
								if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png")) {
									ImageViewer.view(upLayout, "file://" + path);
								} else if (lowerName.endsWith(".gif")) {
									GifViewer.view(upLayout, "file://" + path);
								} else if (lowerName.endsWith(".html") || lowerName.endsWith(".htm") || lowerName.endsWith(".xml")) {
									browser.loadUrl(url);
								} else if (lowerName.endsWith(".db")) {
									browser.function.load("database://" + path);
								} else if (fileListener != null && fileListener.shouldProcessLocal()) {
									fileListener.run(context, browser, url);
								} else if (!isValid(context, url)) {
									browser.application.error(context.getString(R.string.msg_cant_open));
								} else {
									// Last resort: another installed app opens it, and the
									// runnable reports an error when none can.
									openByOther(browser, url, new Runnable() {
										public void run() {
											browser.application.error(browser.getContext().getString(R.string.msg_cant_open));
										}
									});
								}
							}
						}
					}
				}
			}
			
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				boolean rtn = true;
				if (!url.startsWith("file:///android_asset/")) {
					File file = new File(Uri.parse(url).getPath());
					String lowerName = file.getName().toLowerCase();
					if (file.exists()) {
						if ((file.isDirectory() && file.canRead()) || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png") || lowerName.endsWith(".gif")) {
							rtn = false;
						} else {
							ExtensionListener fileListener = TorsalorUrl.getExtensionByUrl(browser, url);
							rtn = fileListener != null && fileListener.shouldProcessLocal() && fileListener.shouldAddToHistory(url);
						}
					}
				}
				return rtn;
			}
		});
		
		browser.urlListeners.add(new UrlListener("database://") {
			
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				final String prefix = browser.application.resources.prefix;
				if (!isValid(context, "file://" + url.substring(11))) {
					browser.progressDialog.hide();
					browser.function.loadHTMLWithoutHistory("Invalid path.");
				} else {
					final String[] tmp = url.split("\\?table=");
					File file = new File(Uri.parse(tmp[0]).getPath());
					String path = file.getAbsolutePath();
					if (file.isDirectory()) {
						browser.function.go("file://" + path);
					} else if ((tmp.length == 1) && (tmp[0].toLowerCase().endsWith(".db")) && file.isFile()) {
						String html = "<HTML><HEAD><TITLE>database://" + html(path) + "</TITLE></HEAD><BODY style='margin:0px;background-color:black;color:white;'>";
						html += "<table width=100% style='font-size:16px;color:white;'>";
						if (!path.equals("/")) {
							html += "<tr onclick=\"" + prefix + "Browser.go('" + jsInHtml("database://" + file.getParent()) + "');\">"
							+ "<td style='border-bottom:1px solid #222222; padding:5px;'>..</td>"
							+ "</tr>";
						}
						browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
						// If the database cannot be opened, an error is shown and the page is
						// still loaded with only the ".." row.
						SQLiteDatabase db = TorsalorDatabase.getDatabase(browser, tmp[0]);
						if (db != null) {
							Cursor cursor = null;
							try {
								// Each row of sqlite_master with type table becomes a clickable
								// row. The name goes through jsInHtml inside the onclick and
								// through html in the visible cell, so quotes or markup in a table
								// name stay text.
								cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table';", null);
								for (int i = 0; i < cursor.getCount(); i++) {
									cursor.moveToPosition(i);
									html += "<tr onclick=\"" + prefix + "Browser.go('" + jsInHtml("database://" + path + "?table=" + cursor.getString(0)) + "');\">"
									+ "<td style='border-bottom:1px solid #222222; padding:5px;word-break:break-all;'>+&nbsp;&nbsp;" + html(cursor.getString(0)) + "</td>"
									+ "</tr>"
									;
								}
								html += "</table></td></tr>";
								cursor.close();
							} catch (Exception e) {
								if (cursor != null) cursor.close();
								browser.application.error(context.getString(R.string.msg_cant_open) + "<br>" + e.getLocalizedMessage());
							}
							// The database is closed after the cursor on both the success and the
							// failure path.
							db.close();
						} else browser.application.error(context.getString(R.string.msg_cant_open));
						html += "</table></BODY></HTML>";
						browser.progressDialog.hide();
						browser.function.loadHTMLWithoutHistory(html);
					} else if ((tmp.length > 1) && file.isFile()) {
						// Table name is quoted as an identifier so it can't carry extra SQL.
						final String sql = "SELECT * FROM \"" + tmp[1].replace("\"", "\"\"") + "\";";
						// Example: a table named a"b gives SELECT * FROM "a""b"; because the
						// doubled quote keeps the name a single identifier.
						browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
						String html = TorsalorDatabase.queryForHTML(browser, sql, tmp[0]);
						browser.progressDialog.hide();
						browser.function.loadHTMLWithoutHistory(html);
					} else browser.function.go("file://" + path);
				}
			}
			
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				boolean rtn = false;
				String[] tmp = url.split("\\?table=");
				File file = new File(Uri.parse(tmp[0]).getPath());
				if (file.isDirectory() && file.canRead()) rtn = false;
				else if ((tmp.length == 1) && (tmp[0].toLowerCase().endsWith(".db"))) rtn = true;
				else if (tmp.length > 1) rtn = true;
				return rtn;
			}
		});
		
		// Opens the file manager with no starting path. run loads the user's home when the history
		// is empty, and shouldAddToHistory never records this URL.
		browser.urlListeners.add(new UrlListener("torsalor:filemanager") {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				@SuppressWarnings("unused")
				FileManager fileManager = new FileManager(upLayout);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
			}
			
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});
		
		browser.urlListeners.add(new UrlListener("torsalor:private_file") {
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				browser.function.load("file://" + context.getCacheDir().getParent());
			}
			
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});

    }
	
	/**
	 * Opens url with an ACTION_VIEW intent typed by its MIME type. cantOpen runs when the type is
	 * unknown, when no activity resolves the intent, or when any step throws, including the cast
	 * of the context to Activity. cantOpen may be null.
	 */
	public static void openByOther(final Browser browser, String url, final Runnable cantOpen) {
		try {
			String mime = Utilities.getMime(url);
			if (mime == null) {
				if (cantOpen != null) cantOpen.run();
			} else {
				Intent it = new Intent();
				// NEW_TASK lets the target start in its own task, and NO_USER_ACTION keeps this
				// launch from counting as a user leaving the activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse(url), mime);
				// Resolving first avoids the ActivityNotFoundException that startActivity throws
				// when no app handles the intent.
				final List<ResolveInfo> list = browser.getContext().getPackageManager().queryIntentActivities(it, 0);
				if (list.size() > 0) {
					((Activity)browser.getContext()).startActivity(it);
				} else if (cantOpen != null) cantOpen.run();
			}
		} catch (Exception e) {
			if (cantOpen != null) cantOpen.run();
		}
	}
	
	/**
	 * Sends a path to a viewer according to scheme and extension. Null, blank or bare-scheme input
	 * goes to cantOpenRunnable; http, https and file URLs are dispatched by extension; anything
	 * else goes straight to openByOther. htmlRunnable is run without a null check, so callers must
	 * supply it for db, html, htm, xml, swf and remote files of other types.
	 */
	public static void open(final UpLayout upLayout, final String filepath, final Runnable htmlRunnable, final Runnable cantOpenRunnable) {
		if (filepath == null) {
			if (cantOpenRunnable != null) cantOpenRunnable.run();
		} else {
			String path = filepath.trim();
			if (path.equals("") || path.equalsIgnoreCase("http://") || path.equalsIgnoreCase("https://") || path.equalsIgnoreCase("file://")) {
				if (cantOpenRunnable != null) cantOpenRunnable.run();
			} else if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://") || path.toLowerCase().startsWith("file://")) {
				final String ext = Utilities.getExtension(path);
				if (ext.equals("gif")) {
					GifViewer.view(upLayout, path);
				} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
					ImageViewer.view(upLayout, path);
				} else if (ext.equals("gal")) {
					GalGallery.view(upLayout.getBrowser(), upLayout.user, path);
				} else if (ext.equals("gam")) {
					GalMaker.start(upLayout, path);
				} else if (ext.equals("mdc")) {
					MdcViewer.view(upLayout, path);
				} else if (ext.equals("mdm")) {
					MdcMaker.start(upLayout, path);
				} else if (ext.equals("ebo")) {
					EboViewer.view(upLayout.getBrowser(), upLayout.user, path);
				} else if (ext.equals("db")) {
					// Only local .db files are opened; a remote .db URL is reported as unopenable.
					if (path.toLowerCase().startsWith("file://")) htmlRunnable.run();
					else {
						if (cantOpenRunnable != null) cantOpenRunnable.run();
					}
				} else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml") || ext.equals("swf")) {
					htmlRunnable.run();
				} else if (TextViewer.isViewable(path)) {
					TextViewer.view(upLayout, path);
				} else {
					// For a remote file of unknown type, audio, video and application MIME types
					// are downloaded, and any other type, or no type at all, is handed to
					// htmlRunnable.
					if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
						final String mime = Utilities.getMime(path);
						if (mime != null && (mime.startsWith("audio") || mime.startsWith("video") || mime.startsWith("application"))) {
							final String userAgent = TorsalorApplication.getUserAgent(upLayout.getContext());
							BrowserLayer.downloadFile(upLayout.getContext(), path, userAgent, null, mime, 1048576L);
						} else htmlRunnable.run();
					} else openByOther(upLayout.getBrowser(), path, cantOpenRunnable);
				}
			} else {
				openByOther(upLayout.getBrowser(), path, cantOpenRunnable);
			}
		}
	}
	
	/**
	 * Zips chosen items from the folder at currentPath. The steps are: check the source exists,
	 * pick several items (folders allowed, all from one folder), choose a save name defaulting to
	 * the sdcard root and <source name>.zip, validate the name, confirm an overwrite, then write
	 * on a background thread.
	 */
	public static void zip(final UpLayout upLayout, final String currentPath, final Runnable finishRunnable) {
		final File sFile = new File(Uri.parse(currentPath).getPath());
		if (!sFile.exists()) upLayout.getBrowser().application.error("Source path is null.");
		else {
			final Browser browser = upLayout.getBrowser();
			final Context context = upLayout.getContext();
			final UpFileSelector fileSelector = new UpFileSelector(browser, upLayout.user);
			fileSelector.setMulptipleSelection(true);
			fileSelector.setCrossFolderSelection(false);
			fileSelector.setFolderSelectable(true);
			fileSelector.start(currentPath, "", new Runnable() {
				public void run() {
					ArrayList<String> sources = fileSelector.getSelectionList();
					// An empty selection ends the flow with no message.
					if (sources.size() == 0) return;
					final File[] sourceFiles = new File[sources.size()];
					for (int i = 0; i < sources.size(); i++) sourceFiles[i] = new File(Uri.parse(sources.get(i)).getPath());
					final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
					saveAs.start(Storage.getSdCardRoot(), "", sFile.getName() + ".zip", new Runnable() {
						public void run() {
							final String newFilename = saveAs.getFilename().trim();
							if (newFilename.equals("")) {
								browser.application.error(context.getString(R.string.help_savefile_blank));
							} else if (!saveAs.isValidFile(newFilename)) {
								browser.application.error(context.getString(R.string.help_savefile_invalidext));
							} else {
								final String target = saveAs.getSelection() + "/" + newFilename;
								// The write is wrapped in a runnable so it can run at once or only
								// after the user confirms overwriting an existing file.
								Runnable runnable = new Runnable() {
									public void run() {
										// When the target cannot be prepared, the error is shown
										// and no thread is started.
										final File zipFile = Utilities.prepareWriteFile(target);
										if (zipFile == null) {
											browser.application.error("Error on creating ZIP file.");
										} else {
											browser.progressDialog.show(context.getString(R.string.msg_save_ongoing));
											new Thread() {
												public void run() {
													ZipOutputStream zipout = null;
													try {
														zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024));
														if (TorsalorZIP.appendToZipArchive(sourceFiles, zipout, "")) {
															browser.application.alert(context.getString(R.string.zip_succeed));
															FileManager.scanMedia(context);
														} else browser.application.error(context.getString(R.string.zip_failed));
														// finish writes the archive's central directory; it
														// runs even when appendToZipArchive returned false,
														// so the stream is still closed.
														zipout.finish();
														zipout.close();
													} catch (Exception e) {
														// The stream is closed quietly and the exception
														// message is appended to the error.
														closeQuietly(zipout);
														browser.application.error(context.getString(R.string.zip_failed) + "<br>" + e.getLocalizedMessage());
													}
													// The progress dialog is hidden and finishRunnable
													// is posted on success and on failure alike; the
													// context must be an Activity for that post.
													browser.progressDialog.hide();
													if (finishRunnable != null) ((Activity)context).runOnUiThread(finishRunnable);
												}
											}.start();
										}
									}
								};
								if (new File(Uri.parse(target).getPath()).exists()) {
									browser.application.confirm(TorsalorLanguage.TITLE_CONFIRM, context.getString(R.string.help_copyfile_exists), runnable);
								} else {
									runnable.run();
								}
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Extracts an archive into a new folder named after it: choosing /sdcard/Download for a.zip
	 * gives /sdcard/Download/a.zip.dir. The folder is created if missing and must be writable, and
	 * the entries are then written on a background thread.
	 */
	public static void unZip(final UpLayout upLayout, final String source, final Runnable finishRunnable) {
		final Browser browser = upLayout.getBrowser();
		final Context context = upLayout.getContext();
		final File zipFile = Utilities.prepareReadFile(source);
		if (zipFile == null) {
			browser.application.error(context.getString(R.string.unzip_failed) + "<br>" + "ZipFile is null.");
		} else {
			final UpFolderSelector folderSelector = new UpFolderSelector(upLayout.getBrowser(), upLayout.user);
			folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
				public void run() {
					final String target = folderSelector.getSelection() + "/" + zipFile.getName() + ".dir";
					final File targetFile = new File(Uri.parse(target).getPath());
					// mkdir creates only the last directory level, so the selected parent must
					// already exist.
					if (!targetFile.exists() && !targetFile.mkdir()) {
						browser.application.error(context.getString(R.string.unzip_failed) + "<br>" + "Error on creating target dir.");
					} else if (!targetFile.canWrite()) {
						browser.application.error(context.getString(R.string.unzip_failed) + "<br>" + "Target dir can not be written.");
					} else {
						browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
						new Thread() {
							public void run() {
								ZipFile zipFile2 = null;
								try {
									zipFile2 = new ZipFile(zipFile);
									for(Enumeration<?> emu = zipFile2.entries(); emu.hasMoreElements();) {
										ZipEntry entry = (ZipEntry)emu.nextElement();
										// Skip dirs.
										if (!entry.isDirectory()) {
											String path = target + File.separator + entry.getName();
											// Entries that would land outside the target dir are not written.
											File checkFile = new File(targetFile, entry.getName());
											// Example with target /t: entry ../x resolves to /x
											// and is rejected. Entry ../t2/x resolves to /t2/x,
											// which does not start with "/t/", so it is rejected
											// as well; the appended separator stops a sibling
											// folder from matching as a prefix.
											File desFile = checkFile.getCanonicalPath().startsWith(targetFile.getCanonicalPath() + File.separator) ? Utilities.prepareWriteFile(path) : null;
											// A rejected or uncreatable entry is logged and
											// toasted, and extraction continues with the next
											// entry.
											if (desFile == null) {
												Storage.log(source, 0, "Error on creating target file: " + path, upLayout.user.id);
												browser.application.toast(context.getString(R.string.unzip_failed) + "<br>" + "Error on creating target file: " + html(path));
											} else {
												InputStream in = null;
												OutputStream out = null;
												try {
													in = zipFile2.getInputStream(entry);
													out = new FileOutputStream(desFile);
													int realLength;
													byte[] buffer = new byte[1024];
													while ((realLength = in.read(buffer)) > 0) {
														out.write(buffer, 0, realLength);
													}
													// The finally block closes both streams again
													// quietly if the copy threw. The inner try has no
													// catch, so an I/O error on one entry reaches the
													// outer catch and stops the whole extraction.
													in.close();
													out.close();
												} finally {
													closeQuietly(in);
													closeQuietly(out);
												}
											}
										}
									}
									// The success alert and media scan happen only when every
									// entry was handled without an exception.
									zipFile2.close();
									browser.application.alert(context.getString(R.string.unzip_succeed));
									FileManager.scanMedia(context);
								} catch (Exception e) {
									if (zipFile2 != null) {
										try {
											zipFile2.close();
										} catch (Exception e2) {}
									}
									browser.application.error(context.getString(R.string.unzip_failed) + "<br>" + e.getLocalizedMessage());
								}
								browser.progressDialog.hide();
								// As in zip, finishRunnable is posted to the UI thread on both
								// outcomes.
								if (finishRunnable != null) ((Activity)context).runOnUiThread(finishRunnable);
							}
						}.start();
					}
				}
			});
		}
	}
	
	/**
	 * Basic details of a path. The constructor fills the path, the MIME type (empty when unknown),
	 * the size and the modification time. error is set for a null path or a missing file, and in
	 * that case the size and time stay -1 and their getters return "".
	 */
	public static class FileInfo {
		
		protected final Context context;
		
		public String error = null;
		protected String path = null;
		protected String type = null;
		/**
		 * -1 means not read; getLength and getLastModified treat any negative value as empty.
		 */
		protected long length = -1;
		protected long lastModified = -1;
		
		protected String getLength() {
			if (length < 0) return "";
			else {
				// DecimalFormat uses the default locale's grouping, e.g. 1234567 shows as
				// 1,234,567 in an English locale.
				DecimalFormat format = new DecimalFormat();
				return format.format(length);
			}
		}
		
		protected String getLastModified() {
			if (lastModified < 0) return "";
			else {
				// Formats the millisecond timestamp in the device's default time zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return format.format(new Date(lastModified));
			}
		}
		
		public FileInfo(final Context context, final String path) {
			this.context = context;
			if (path == null) {
				this.error = "Null path.";
			} else {
				this.path = path;
				String localPath = Uri.parse(path).getPath();
				this.type = Utilities.getMime(localPath);
				if (this.type == null) this.type = "";
				File file = new File(localPath);
				if ((file == null) || !(file.exists())) {
					this.error = "File doest not exist.";
				} else {
					this.length = file.length();
					this.lastModified = file.lastModified();
				}
			}
		}
		
		public UpListLayout getListLayout() {
			final UpListLayout list = new UpListLayout(context);
			list.addLine(new UpLineLayout(context, context.getString(R.string.path), this.path));
			list.addLine(new UpLineLayout(context, context.getString(R.string.type), this.type));
			list.addLine(new UpLineLayout(context, context.getString(R.string.time), getLastModified()));
			list.addLine(new UpLineLayout(context, context.getString(R.string.size), getLength()));
			return list;
		}
		
		/**
		 * The path is HTML-encoded because it can contain markup characters; the labels come from
		 * app resources.
		 */
		public String getHtml() {
			String rtn = "";
			rtn += context.getString(R.string.path) + ": " + html(this.path);
			rtn += "<br>" + context.getString(R.string.type) + ": " + this.type;
			rtn += "<br>" + context.getString(R.string.time) + ": " + getLastModified();
			rtn += "<br>" + context.getString(R.string.size) + ": " + getLength();
			return rtn;
		}
		
		/**
		 * Shows the details in an alert, or shows the error when the gather failed.
		 */
		public void show(final Browser browser) {
			if (this.error == null) {
				browser.application.alert(browser.getContext().getString(R.string.info), this.getHtml());
			} else browser.application.error(this.error);
		}
	}
	
	/**
	 * Folder details, built only when the base constructor found the path. length is replaced by
	 * Storage.getFileSize and type by the localized folder label. Only immediate children are
	 * counted; a child that is neither a file nor a directory adds to neither count. An unreadable
	 * path or a non-directory sets error.
	 */
	public static class FolderInfo extends FileInfo {
		
		public int numberOfFolder = 0;
		public int numberOfFile = 0;
		
		public FolderInfo(final Context context, final String path) {
			super(context, path);
			if (this.error == null) {
				File file = new File(Uri.parse(path).getPath());
				if (file.canRead() && file.isDirectory()) {
					this.length = Storage.getFileSize(path);
					this.type = context.getString(R.string.folder);
					String[] list = file.list();
					for (int i = list.length - 1; i >= 0; i--) {
						File childFile = new File(file.getAbsolutePath() + "/" + list[i]);
						if (childFile.isFile()) numberOfFile += 1;
						else if (childFile.isDirectory()) numberOfFolder += 1;
					}
				} else this.error = "Path can not be read or is not a directory.";
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, context.getString(R.string.folder), String.valueOf(numberOfFolder)));
			list.addLine(new UpLineLayout(context, context.getString(R.string.file), String.valueOf(numberOfFile)));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>" + context.getString(R.string.folder) + ": " + numberOfFolder;
			rtn += "<br>" + context.getString(R.string.file) + ": " + numberOfFile;
			return rtn;
		}
	}
	
	/**
	 * inJustDecodeBounds reads only the image header and allocates no pixels; when the header
	 * cannot be decoded, BitmapFactory reports -1, so the resolution shows as -1x-1.
	 */
	public static class ImageInfo extends FileInfo {

		protected int width = -1;
		protected int height = -1;

		public ImageInfo(final Context context, final String path) {
			super(context, path);
			if (this.error == null) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(Uri.parse(path).getPath(), options);
					this.width = options.outWidth;
					this.height = options.outHeight;
				} catch (Exception e) {
					this.error = e.getLocalizedMessage();
				}
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, context.getString(R.string.resolution), this.width + "x" + this.height));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>" + context.getString(R.string.resolution) + ": " + this.width + "x" + this.height;
			return rtn;
		}
	}
	
	/**
	 * Audio details from the media store, matched by the _data column equal to the file's path.
	 * The first matching row fills the fields; when there is no row, the defaults are restored.
	 * albumId feeds getThumbnail.
	 */
	public static class AudioInfo extends FileInfo {
		
		public long duration = -1;
		public String title = "";
		public String artist = "";
		public String album = "";
		protected String albumId = null;
		
		public AudioInfo(final Context context, final String path) {
			super(context, path);
			if (this.error == null) {
				try {
					final ContentResolver contentResolver = context.getContentResolver();
					final Cursor cursor = contentResolver.query(Uri.parse("content://media/external/audio/media"), 
							new String[] {"duration", "title", "artist", "album", "album_id"}, "_data=?", new String[] {Uri.parse(path).getPath()}, "");
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor.getLong(0);
						title = cursor.getString(1);
						artist = cursor.getString(2);
						album = cursor.getString(3);
						albumId = cursor.getString(4);
						cursor.close();
					} else {
						if (cursor != null) cursor.close();
						duration = -1;
						title = "";
						artist = "";
						album = "";
						albumId = null;
					}
				} catch (Exception e) {
					this.error = e.getLocalizedMessage();
				}
			}
		}
		
		/**
		 * The duration is shown as a grouped number, e.g. 215000 becomes 215,000 in an English
		 * locale, and is empty when negative.
		 */
		public String getDuration() {
			if (duration < 0) return "";
			else {
				DecimalFormat format = new DecimalFormat();
				return format.format(duration);
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, context.getString(R.string.length), getDuration()));
			list.addLine(new UpLineLayout(context, context.getString(R.string.title), title));
			list.addLine(new UpLineLayout(context, context.getString(R.string.media_artist), artist));
			list.addLine(new UpLineLayout(context, context.getString(R.string.media_album), album));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>" + context.getString(R.string.length) + ": " + getDuration();
			rtn += "<br>" + context.getString(R.string.title) + ": " + html(title);
			rtn += "<br>" + context.getString(R.string.media_artist) + ": " + html(artist);
			rtn += "<br>" + context.getString(R.string.media_album) + ": " + html(album);
			return rtn;
		}
		
		/**
		 * Loads album art by appending albumId to the albumart URI; returns null when there is no
		 * album id or when any step fails.
		 */
		public Bitmap getThumbnail() {
			Bitmap bitmap = null;
			if (albumId != null) {
				try {
					final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
					final Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(albumId));
					final ContentResolver res = context.getContentResolver();
					final InputStream in = res.openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(in);
					closeQuietly(in);
				} catch (Exception e) {}
			}
			return bitmap;
		}
	}
	
	/**
	 * Video details from the media store, matched by file path like AudioInfo. When there is no
	 * row, resolution becomes "" and duration -1.
	 */
	public static class VideoInfo extends FileInfo {

		public long duration = -1;
		public String resolution = null;
		
		public VideoInfo(final Context context, final String path) {
			super(context, path);
			if (this.error == null) {
				try {
					final ContentResolver contentResolver = context.getContentResolver();
					final Cursor cursor = contentResolver.query(Uri.parse("content://media/external/video/media"), 
							new String[] {"duration", "resolution"}, "_data=?", new String[] {Uri.parse(path).getPath()}, "");
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor.getLong(0);
						resolution = cursor.getString(1);
						cursor.close();
					} else {
						if (cursor != null) cursor.close();
						duration = -1;
						resolution = "";
					}
				} catch (Exception e) {
					this.error = e.getLocalizedMessage();
				}
			}
		}
		
		public String getDuration() {
			if (duration < 0) return "";
			else {
				DecimalFormat format = new DecimalFormat();
				return format.format(duration);
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, context.getString(R.string.length), getDuration()));
			list.addLine(new UpLineLayout(context, context.getString(R.string.resolution), resolution));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>" + context.getString(R.string.length) + ": " + getDuration();
			rtn += "<br>" + context.getString(R.string.resolution) + ": " + html(resolution);
			return rtn;
		}
		
		@SuppressWarnings("deprecation")
		public Bitmap getThumbnail() {
			// MICRO_KIND asks for the smallest thumbnail; createVideoThumbnail returns null when
			// no frame can be extracted.
			return ThumbnailUtils.createVideoThumbnail(Uri.parse(path).getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
		}
	}
	
	/**
	 * Adds the id that GalParser reads from the file, and labels the type with the localized gal
	 * name. The parser is destroyed once the id is copied; title is left empty.
	 */
	public static class GalInfo extends FileInfo {
		
		public String id = "";
		public String title = "";
		
		public GalInfo(final Browser browser, final String path) {
			super(browser.getContext(), path);
			if (this.error == null) {
				GalParser parser = new GalParser(browser).parse(path);
				id = parser.argu.galId;
				title = "";
				parser.destroy();
				type = context.getString(R.string.gal);
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, "ID", id));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>ID: " + id;
			return rtn;
		}
	}
	
	public static class EboInfo extends FileInfo {
		
		public String id = "";
		public String title = "";
		
		/**
		 * Same pattern as GalInfo, using EboParser for the id and the localized ebo label; title
		 * is left empty.
		 */
		public EboInfo(final Browser browser, final String path) {
			super(browser.getContext(), path);
			if (this.error == null) {
				EboParser parser = new EboParser(browser).parse(path);
				id = parser.argu.eboId;
				title = "";
				parser.destroy();
				type = context.getString(R.string.ebo);
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, "ID", id));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>ID: " + id;
			return rtn;
		}
	}
	
	public static class MdcInfo extends FileInfo {
		
		public String id = "";
		public String title = "";
		
		/**
		 * Same pattern with MdcParser, which also supplies the title; both values are HTML-encoded
		 * in getHtml.
		 */
		public MdcInfo(final Browser browser, final String path) {
			super(browser.getContext(), path);
			if (this.error == null) {
				MdcParser parser = new MdcParser(browser).parse(path);
				id = parser.argu.mdcId;
				title = parser.argu.mdctitle;
				parser.destroy();
				type = context.getString(R.string.mdc);
			}
		}
		
		@Override
		public UpListLayout getListLayout() {
			final UpListLayout list = super.getListLayout();
			list.addLine(new UpLineLayout(context, "ID", id));
			list.addLine(new UpLineLayout(context, context.getString(R.string.title), title));
			return list;
		}
		
		@Override
		public String getHtml() {
			String rtn = super.getHtml();
			rtn += "<br>ID: " + html(id);
			rtn += "<br>" + context.getString(R.string.title) + ": " + html(title);
			return rtn;
		}
	}
}
