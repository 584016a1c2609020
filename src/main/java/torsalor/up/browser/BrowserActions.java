package torsalor.up.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.KeyEvent;
import android.webkit.WebView.HitTestResult;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.apps.AppMenuItem;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.apps.jcifs.Jcifs;
import torsalor.up.apps.jftp.Jftp;
import torsalor.up.apps.notepad.Notepad;
import torsalor.up.service.LaterService;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class BrowserActions {
	
	/**
	 * Both are negative, so they cannot equal any WebView HitTestResult type, all of which are
	 * zero or above; set() handles TYPE_APP on its own and lets TYPE_PAGE fall to its default
	 * branch.
	 */
	public static final int TYPE_PAGE = -1;
	public static final int TYPE_APP = -2;
	
	/**
	 * Owning layer; the runnables reach its browser (progress dialog, reload, history), its
	 * context and the signed-in user through getUpLayout().
	 */
	private final BrowserLayer mLayer;
	
	public BrowserActions(final BrowserLayer browserLayer) {
		mLayer = browserLayer;
		// Captured by the runnables below; toast, alert and confirm cast it to Activity, so the
		// layer's context must be an Activity.
		Context context = browserLayer.getContext();
		
		shareLanshare = new ActionItem(context, R.drawable.share, TorsalorLanguage.ACTION_SHARE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null && unit.url.toLowerCase().startsWith("file://")) {
					ShareContent shareContent = ShareContent.getSingleFileShareContent(
						browserLayer.getUpLayout().user, unit.url
					);
					ShareList.share(browserLayer.getUpLayout(), shareContent);
				}
			}
		});
		
		// Saves a copy of a LanShare file elsewhere: a save-as dialog opens at the SD card root
		// with the source name filled in, and its callback checks the new name before copying.
		copyLanshare = new ActionItem(context, R.drawable.copy, R.string.menu_clipboard, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null && unit.url.toLowerCase().startsWith("file://")) {
					final Browser browser = browserLayer.browser;
					final String path = unit.url;
					
					final File file = new File(Uri.parse(path).getPath());
					String currentPath = Storage.getSdCardRoot();
					
					final UpSaveAs saveAs = new UpSaveAs(browser, browserLayer.getUpLayout().user);
					saveAs.start(currentPath, "", file.getName(), new Runnable(){
						public void run() {
							// Trimmed before the checks, so a name made only of spaces counts as
							// blank.
							String newFilename = saveAs.getFilename().trim();
							if (newFilename.equals("")) {
								BrowserActions.alert(context, context.getString(R.string.help_savefile_blank));
							} else if (!saveAs.isValidFile(newFilename)) {
								BrowserActions.alert(context, context.getString(R.string.help_savefile_invalidext));
							} else {
								// Joins the folder chosen in the dialog with the new name; the
								// same File feeds the existence check below and the copy thread.
								final File target = new File(Uri.parse(saveAs.getSelection()+"/"+newFilename).getPath());
								// The copy thread is built before the overwrite question so both
								// branches below start the same work; its result is posted back to
								// the UI thread, which hides the progress dialog and reports.
								final Thread thread = new Thread(){
									public void run() {
										if (Storage.copyFiles(path, "file://"+target.getAbsolutePath())) {
											((Activity)context).runOnUiThread(new Runnable(){
												public void run() {
													browser.progressDialog.hide();
													Toast.makeText(context, R.string.msg_save_succeed, Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											((Activity)context).runOnUiThread(new Runnable(){
												public void run() {
													browser.progressDialog.hide();
													BrowserActions.error(context, context.getString(R.string.msg_save_failed));
												}
											});
										}
									}
								};
								// An existing target needs confirmation; cancel passes a null
								// runnable, so the dialog just closes and the thread is never
								// started.
								if (target.exists()) {
									BrowserActions.confirm(
										context, R.drawable.icon, TorsalorLanguage.TITLE_CONFIRM,
										context.getString(R.string.help_copyfile_exists),
										context.getString(android.R.string.ok),
										context.getString(android.R.string.cancel),
										new Runnable(){
											public void run() {
												browser.progressDialog.show(context.getString(R.string.msg_save_ongoing));
												thread.start();
											}
										}, null
									);
								} else {
									// No existing target: progress is shown and the copy starts at
									// once.
									browser.progressDialog.show(context.getString(R.string.msg_save_ongoing));
									thread.start();
								}
							}
						}
					});
				}
			}
		});
		
		// Deletes one LanShare file after confirmation; the removal runs on a worker thread behind
		// the browser's progress dialog.
		deleteLanshare = new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(final ActionUnit unit) {
				if (unit!=null && unit.url.toLowerCase().startsWith("file://")) {
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setIcon(R.drawable.icon);
					dialog.setTitle(TorsalorLanguage.ACTION_DELETE);
					dialog.setMessage(context.getString(R.string.msg_deletefile_confirm));
					dialog.setCancelable(true);
					dialog.setButton(DialogInterface.BUTTON3, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Progress is shown on the UI thread before the worker starts; the
							// worker hides it when done.
							mLayer.browser.progressDialog.show(context.getString(R.string.msg_deletefile_progress));
							new Thread() {
								public void run() {
									// The companion file named url + ".cfg" is removed only after
									// the main file was removed, and its own result is not
									// checked.
									if (Storage.removeFiles(unit.url)) {
										Storage.removeFiles(unit.url+".cfg");
										mLayer.browser.function.reload();
									} else {
										toast(context, R.string.msg_deletefile_failed);
									}
									// Reached on success and on failure, so the progress dialog
									// shown before the thread gets hidden either way.
									mLayer.browser.progressDialog.hide();
								}
							}.start();
						}
					});
					dialog.setButton(DialogInterface.BUTTON2, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		
		clearLanshare = new ActionItem(context, R.drawable.delete, context.getString(R.string.button_clear), new ActionRunnable() {
			public void run(final ActionUnit unit) {
				if (unit!=null && unit.url.toLowerCase().startsWith("file://")) {
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setIcon(R.drawable.icon);
					dialog.setTitle(context.getString(R.string.button_clear));
					dialog.setMessage(context.getString(R.string.help_clear));
					dialog.setCancelable(true);
					dialog.setButton(DialogInterface.BUTTON3, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							mLayer.browser.progressDialog.show(context.getString(R.string.msg_deletefile_progress));
							new Thread() {
								public void run() {
									// The folder path comes from Storage.getLanSharePath, keyed by
									// the user's id.
									if (Storage.removeFiles(Storage.getLanSharePath(browserLayer.getUpLayout().user.id))) {
										mLayer.browser.function.reload();
									} else {
										toast(context, R.string.msg_deletefile_failed);
									}
									mLayer.browser.progressDialog.hide();
								}
							}.start();
						}
					});
					dialog.setButton(DialogInterface.BUTTON2, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		
		info = new ActionItem(context, R.drawable.info, R.string.menu_info, new ActionRunnable() {
			public void run(ActionUnit unit) {
				String folderUrl = unit.url.toLowerCase().startsWith("vault://") ?
						Storage.getVaultPath(context, browserLayer.getUpLayout().user.id)+"/"+unit.url.substring(8) :
						unit.url;
				mLayer.browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				final String url = folderUrl;
				// Scanning a folder can take long, so it runs off the UI thread;
				// BrowserActions.alert posts the result dialog back to it.
				new Thread() {
					public void run() {
						String rtn = "";
						final Storage.FolderInfo folderInfo = Storage.getFolderInfo(url);
						
						final DecimalFormat format = new DecimalFormat();
						// Groups digits in threes with the default locale's separator, e.g.
						// 1234567 becomes 1,234,567 where that separator is a comma.
						format.setGroupingSize(3);
						
						// Lines are joined with <br> because alert() renders its message through
						// Html.fromHtml.
						rtn = rtn + context.getString(R.string.title_folder) + format.format(folderInfo.numberOfFolder);
						rtn = rtn + "<br>" + context.getString(R.string.title_file) + format.format(folderInfo.numberOfFile);
						rtn = rtn + "<br>" + context.getString(R.string.title_size) + format.format(folderInfo.size);
						
						final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// lastModified is epoch milliseconds, shown in the device's default time
						// zone as yyyy-MM-dd HH:mm:ss.
						final String lastModified = dateFormat.format(new Date(folderInfo.lastModified));
						rtn = rtn + "<br>" + context.getString(R.string.title_time) + lastModified;
						
						mLayer.browser.progressDialog.hide();
						BrowserActions.alert(context, R.drawable.file_folder, context.getString(R.string.menu_info), rtn);
					}
				}.start();
			}
		});
		
		// Builds a ShareContent from the picked item: a remote link or image goes into one link
		// attachment (type 0) and each local file into a file attachment (type 1); the message
		// text stays null.
		share = new ActionItem(context, R.drawable.share, TorsalorLanguage.ACTION_SHARE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				String message = null;
			 	String linkUrl = null;
			 	String linkTitle = null;
			 	String picUrl = null;
			 	ArrayList<String> files = new ArrayList<String>();
			 	switch(unit.type) {
			 	// An image on a private path is skipped; a local image is shared as a file, any
			 	// other as the picture URL of the link attachment.
			 	case HitTestResult.IMAGE_TYPE:
			 		if (unit.pic!=null && !Storage.isPrivatePath(context, unit.pic)) {
			 			if (unit.pic.toLowerCase().startsWith("file://")) {
			 				files.add(unit.pic);
			 			} else {
			 				picUrl = unit.pic;
			 			}
			 		}
			 		break;
			 	case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			 		// Same image rule, except that bundled android_asset images are never shared.
			 		if (unit.pic!=null && !Storage.isPrivatePath(context, unit.pic) 
			 				&& !unit.pic.toLowerCase().startsWith("file:///android_asset/")) {
			 			if (unit.pic.toLowerCase().startsWith("file://")) {
			 				files.add(unit.pic);
			 			} else {
			 				picUrl = unit.pic;
			 			}
			 		}
			 		if (unit.url!=null) {
			 			if (unit.url.toLowerCase().startsWith("file://")) {
				 			File file = new File(Uri.parse(unit.url).getPath());
				 			// A directory or missing file ends the whole share here without any
				 			// message.
				 			if (file.isFile()) {
				 				files.add(unit.url);
				 			} else {
				 				return;
				 			}
				 		} else {
				 			// The title falls back from the unit's own title to the stored
				 			// favorite title and then to a generic link label.
				 			linkTitle = unit.title;
				 			if (linkTitle==null) {
				 				linkTitle = BrowserFavorite.getTitle(mLayer.getContext(), unit.url);
				 			}
				 			if (linkTitle==null) linkTitle = context.getString(R.string.sharetitle_link);
				 			linkUrl = unit.url;
				 		}
			 		}
			 		break;
			 	default:
			 		// Rewrites unit.url in place, so the unit carries the resolved vault path from
			 		// here on.
			 		if (unit.url!=null && unit.url.toLowerCase().startsWith("vault://")) {
			 			unit.url = Storage.getVaultPath(mLayer.getContext(), browserLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
			 		}
			 		if (unit.url!=null) {
			 			if (unit.url.toLowerCase().startsWith("file://")) {
				 			File file = new File(Uri.parse(unit.url).getPath());
				 			if (file.isFile()) {
				 				files.add(unit.url);
				 			} else {
				 				// Unlike the linked-image branch, a non-file local URL ends the
				 				// share with a toast.
				 				toast(mLayer.getContext(), "Illegal operation.");
				 				return;
				 			}
				 		} else {
				 			linkTitle = unit.title;
				 			if (linkTitle==null) {
				 				linkTitle = BrowserFavorite.getTitle(mLayer.getContext(), unit.url);
				 			}
				 			if (linkTitle==null) linkTitle = context.getString(R.string.sharetitle_link);
				 			linkUrl = unit.url;
				 		}
			 		}
			 		break;
			 	}
			 	ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
			 	// One link attachment holds whichever of link, title and picture were found; when
			 	// nothing qualified above, share() still runs with an empty attachment list.
			 	if (linkUrl!=null || linkTitle!=null || picUrl!=null) {
			 		attachments.add(new ShareAttachment(
						browserLayer.getUpLayout().user, 0,
						linkUrl, linkTitle, picUrl
					));
			 	}
			 	// Each local file becomes its own type 1 attachment with no title or picture.
			 	if (files!=null && files.size()>0) {
			 		for (int i=0; i<files.size(); i++) {
			 			attachments.add(new ShareAttachment(
							browserLayer.getUpLayout().user, 1,
							files.get(i), null, null
						));
			 		}
			 	}
			 	ShareList.share(
			 		browserLayer.getUpLayout(), 
					new ShareContent(browserLayer.getUpLayout().user, message, attachments)
				);
			}
		});
		
		// Opens the unit's picture URL, not its link URL.
		viewImage = new ActionItem(context, R.drawable.file_image, TorsalorLanguage.ACTION_VIEW, new ActionRunnable() {
			public void run(ActionUnit unit) {
				ImageViewer.view(browserLayer.getUpLayout(), unit.pic);
			}
		});
		
		newWindow = new ActionItem(context, R.drawable.newwindow, TorsalorLanguage.ACTION_NEWWINDOW, new ActionRunnable() {
			public void run(ActionUnit unit) {
				// addLayer() creates a new layer and its browser loads the link there, leaving the
				// current page as it is.
				browserLayer.getUpLayout().addLayer().browser.function.load(unit.url);
			}
		});
		
		// Puts the unit's URL on the clipboard through the text ClipboardManager and echoes it in
		// a toast.
		copyLink = new ActionItem(context, R.drawable.copy, R.string.menu_clipboard, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				    final String text = unit.url;
					cm.setText(text);
					Toast.makeText(context,
						context.getResources().getString(R.string.msg_copied)+text,
						Toast.LENGTH_SHORT
					).show();
				}
			}
		});
		
		viewLater = new ActionItem(context, R.drawable.laterread, R.string.menu_later, new ActionRunnable() {
			public void run(ActionUnit unit) {
				LaterService.saveLater(context, unit.title, unit.url);
			}
		});
		
		// Copy only records the source path: the static list is emptied first, so after this it
		// holds just the most recently copied URL.
		copyLocalFile = new ActionItem(context, R.drawable.copy, R.string.menu_clipboard, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
				    if (fileToBePaste==null) {
				    	fileToBePaste = new ArrayList<String>();
				    } else {
				    	fileToBePaste.clear();
				    }
				    fileToBePaste.add(unit.url);
				    toast(context, R.string.msg_copyfile_totarget);
				}
			}
		});
		
		// Pastes into the picked folder URL; the list is not cleared afterwards, so the same
		// source can be pasted into several folders.
		pasteLocalFile = new ActionItem(context, R.drawable.paste, R.string.menu_paste, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
					if (fileToBePaste==null || fileToBePaste.size()==0) {
						toast(context, R.string.msg_pastefile_none);
					} else {
						// BrowserMenuDialog.copyFiles does the copy of the recorded paths into
						// unit.url.
						BrowserMenuDialog.copyFiles(mLayer.browser, fileToBePaste, unit.url);
					}
				}
			}
		});
		
		deleteLocalFile = new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(final ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
					if (unit.url.toLowerCase().startsWith("file://")) {
						final AlertDialog dialog = new AlertDialog.Builder(context).create();
						dialog.setIcon(R.drawable.icon);
						dialog.setTitle(TorsalorLanguage.ACTION_DELETE);
						dialog.setMessage(context.getString(R.string.msg_deletefile_confirm));
						dialog.setCancelable(true);
						dialog.setButton(DialogInterface.BUTTON3, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								final File file = new File(Uri.parse(unit.url).getPath());
								// Write permission is checked on the UI thread before the worker
								// starts, so an entry that cannot be written never shows the
								// progress dialog.
								if (!file.canWrite()) {
									Toast.makeText(context, R.string.msg_deletefile_denied, Toast.LENGTH_SHORT).show();
								} else {
									mLayer.browser.progressDialog.show(context.getString(R.string.msg_deletefile_progress));
									new Thread(){
										public void run() {
											if (Storage.removeFiles(unit.url)) {
												mLayer.browser.function.reload();
											} else {
												toast(context, R.string.msg_deletefile_failed);
											}
											mLayer.browser.progressDialog.hide();
										}
									}.start();
								}
							}
						});
						dialog.setButton(DialogInterface.BUTTON2, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						Toast.makeText(context, "Illegal action.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		renameLocalFile = new ActionItem(context, R.drawable.rename, R.string.menu_rename, new ActionRunnable() {
			public void run(final ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
					if (unit.url.toLowerCase().startsWith("file://")) {
						String filename = unit.url.substring(unit.url.lastIndexOf("/") + 1);
						filename = Uri.decode(filename);
						
						new SingleLinePromptDialog(
							context, R.drawable.icon, R.string.menu_rename, R.string.help_rename, filename,
							new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
								public void run(String input) {
									// A null or blank input does nothing; otherwise the input is
									// used untrimmed as the new name.
									if (input==null || input.trim().equals("")) return;
									File file = new File(Uri.parse(unit.url).getPath());
									if (!file.canWrite()) {
										Toast.makeText(context, R.string.msg_renamefile_denied, Toast.LENGTH_SHORT).show();
										return;
									}
									final File target = new File(file.getParentFile(), input);
									// An existing target name is refused before renameTo is tried.
									if (target.exists()) {
										Toast.makeText(context, R.string.msg_renamefile_exists, Toast.LENGTH_SHORT).show();
								   	    return;
									}
									// A successful rename reloads the page so the listing shows
									// the new name.
									if (file.renameTo(target)) {
										mLayer.browser.function.reload();
									} else {
										Toast.makeText(context, R.string.msg_renamefile_failed, Toast.LENGTH_SHORT).show();
									}
								}
							}
						);
					} else {
						Toast.makeText(context, "Illegal action.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Opens the file in Notepad; setForHref offers this only for txt, html, htm and xml files.
		editLocalFile = new ActionItem(context, R.drawable.edit, R.string.menu_edit, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
					if (unit.url.toLowerCase().startsWith("file://")) {
						Notepad.start(browserLayer.getUpLayout(), unit.url);
					} else {
						Toast.makeText(context, "Illegal action.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Creates a folder inside the picked folder URL, prompting with the browser application's
		// icon and label.
		createLocalFolder = new ActionItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.url.toLowerCase().startsWith("vault://")) {
		    			unit.url = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8);
		    		}
					if (unit.url.toLowerCase().startsWith("file://")) {
						new SingleLinePromptDialog(
							context, mLayer.browser.application.icon, mLayer.browser.application.label, 
							TorsalorLanguage.MESSAGE_NEW_FOLDER_NAME, "", 
							new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
								public void run(String input) {
									if (input==null || input.trim().equals("")) return;
									File file = new File(Uri.parse(unit.url).getPath(), input);
									// mkdirs also creates missing parent folders, so input a/b
									// creates both; it returns false when the folder already
									// exists, which shows the failure toast.
									if (file.mkdirs()) {
										mLayer.browser.function.reload();
									} else {
										Toast.makeText(context, R.string.msg_createfolder_failed, Toast.LENGTH_SHORT).show();
									}
								}
							}
						);
					} else {
						Toast.makeText(context, "Illegal action.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// SMB rename and delete refuse entries whose title contains "^", showing the jcifs_parent
		// message, and otherwise pass the URL to Jcifs.
		renameJcifs = new ActionItem(context, R.drawable.rename, R.string.menu_rename, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.title.contains("^")) mLayer.browser.application.error(context.getString(R.string.jcifs_parent));
					else Jcifs.rename(mLayer.browser, unit.url);
				}
			}
		});
		
		deleteJcifs = new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.title.contains("^")) mLayer.browser.application.error(context.getString(R.string.jcifs_parent));
					else Jcifs.delete(mLayer.browser, unit.url);
				}
			}
		});
		
		// Upload and new folder act on the current page's URL from history, not on the picked
		// unit, which only has to be non-null.
		uploadToJcifs = new ActionItem(context, R.drawable.upload, R.string.filemanager_upload, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					Jcifs.upload(mLayer.browser, browserLayer.browser.history.getCurrentItem().getUrl());
				}
			}
		});
		
		createJcifsFolder = new ActionItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					Jcifs.mkDir(mLayer.browser, browserLayer.browser.history.getCurrentItem().getUrl());
				}
			}
		});
		
		// FTP versions of the SMB actions above, with the same "^" title rule and the ftp_parent
		// message.
		renameFtp = new ActionItem(context, R.drawable.rename, R.string.menu_rename, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.title.contains("^")) mLayer.browser.application.error(context.getString(R.string.ftp_parent));
					else Jftp.rename(mLayer.browser, unit.url);
				}
			}
		});
		
		deleteFtp = new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					if (unit.title.contains("^")) mLayer.browser.application.error(context.getString(R.string.ftp_parent));
					else Jftp.delete(mLayer.browser, unit.url);
				}
			}
		});
		
		// As with SMB, the target is the current page URL, not the picked entry.
		uploadToFtp = new ActionItem(context, R.drawable.upload, R.string.filemanager_upload, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					Jftp.upload(mLayer.browser, browserLayer.browser.history.getCurrentItem().getUrl());
				}
			}
		});
		
		createFtpFolder = new ActionItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
			public void run(ActionUnit unit) {
				if (unit!=null) {
					Jftp.mkDir(mLayer.browser, browserLayer.browser.history.getCurrentItem().getUrl());
				}
			}
		});
		
		// Opens the fuller BrowserMenuDialog for the unit; several layouts end with this entry.
		menuDialog = new ActionItem(context, R.drawable.more, R.string.menu_more, new ActionRunnable() {
			public void run(ActionUnit unit) {
				new BrowserMenuDialog(browserLayer.getUpLayout(), unit, null);
			}
		});
		
		appShare = new ActionItem(context, R.drawable.share, R.string.app_share, new ActionRunnable() {
			public void run(ActionUnit unit) {
				// App actions expect unit.obj to hold the AppMenuItem; a null obj shows "App not
				// found.".
				AppMenuItem appItem = (AppMenuItem)unit.obj;
				if (appItem==null) {
					toast(context, "App not found.");
				} else {
					ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
					// Shares the app's URL and name as a TYPE_APP attachment with no picture.
					attachments.add(new ShareAttachment(browserLayer.getUpLayout().user, ShareAttachment.TYPE_APP, appItem.app.url, appItem.app.name, null));
					ShareList.share(
						browserLayer.getUpLayout(), 
						new ShareContent(browserLayer.getUpLayout().user, null, attachments)
					);
				}
			}
		});
		
		appDelete = new ActionItem(context, R.drawable.delete, R.string.app_delete, new ActionRunnable() {
			public void run(ActionUnit unit) {
				final AppMenuItem appItem = (AppMenuItem)unit.obj;
				if (appItem==null) {
					toast(context, "App not found.");
				} else {
					// The menu position is read before removal so the reloaded menu can reopen at
					// the same index.
					final int index = mLayer.getUpLayout().menu.getIndexByFrame(appItem.app.frame);
					// The runnable passed to animate removes the app, reloads the menu and shows
					// the saved position.
					appItem.animate(
						AppMenuItem.getNullDrawable(context), null,
						new Runnable(){
							public void run() {
								appItem.app.remove();
								mLayer.getUpLayout().menu.load();
								mLayer.getUpLayout().menu.showMenu(index);
							}
						}
					);
				}
			}
		});
		
		appDesktop = new ActionItem(context, R.drawable.desktop, R.string.menu_desktop, new ActionRunnable() {
			public void run(ActionUnit unit) {
				final AppMenuItem appItem = (AppMenuItem)unit.obj;
				if (appItem==null) {
					toast(context, "App not found.");
				} else {
					// The icon is cast to BitmapDrawable to get the Bitmap needed for the
					// home-screen shortcut.
					final BitmapDrawable icon = (BitmapDrawable)AppMenuItem.getIcon(context, appItem.app.icon);
					BrowserMenuDialog.sendShortcutToDesktop(context, appItem.app.name, icon.getBitmap(), appItem.app.url);
				}
			}
		});
		
		appFavorite = new ActionItem(context, R.drawable.favorite, R.string.sendto_homepage, new ActionRunnable() {
			public void run(ActionUnit unit) {
				final AppMenuItem appItem = (AppMenuItem)unit.obj;
				if (appItem==null) {
					toast(context, "App not found.");
				} else {
					// After adding, every favorite view is refreshed so the new entry shows up.
					BrowserFavorite.addAppToFavorite(mLayer.getUpLayout(), appItem.app);
					mLayer.getUpLayout().refreshAllFavorite();
				}
			}
		});
		
		// Sends a page shortcut to the desktop: a bundled android_asset picture serves as the
		// icon, otherwise the stored favorite icon for the URL, with the favicon resource passed
		// as the fallback drawable.
		desktop = new ActionItem(context, R.drawable.desktop, R.string.menu_desktop, new ActionRunnable() {
			public void run(ActionUnit unit) {
				final String url = unit.url;
				String iconPath;
				if (unit.pic!=null && unit.pic.startsWith("file:///android_asset/")) {
					iconPath = unit.pic;
				} else {
					iconPath = Storage.getFavoriteIconPath(context, mLayer.getUpLayout().user.id, url);
				}
				String title = unit.title;
				// Same title fallback chain as sharing: unit title, stored favorite title, then
				// the generic link label.
				if (title==null) title = BrowserFavorite.getTitle(mLayer.getContext(), url);
				if (title==null) title = context.getString(R.string.sharetitle_link);
				
				final BitmapDrawable icon = (BitmapDrawable)TorsalorDrawable.getDrawable(
					browserLayer.browser, iconPath, 
					context.getResources().getDrawable(R.drawable.favicon)
				);
				BrowserMenuDialog.sendShortcutToDesktop(context, title, icon.getBitmap(), url);
			}
		});
		
		// Removes the favorite matched by URL alone and reloads the favorites page.
		favoriteDelete = new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				final String url = unit.url;
				BrowserFavorite favorite = new BrowserFavorite(mLayer.getUpLayout().user);
				favorite.url = url;
				favorite.remove();
				mLayer.browser.function.reload();
			}
		});
		
	}
	
	///////////////////////////////Constructor Variables
	
	private final ActionItem shareLanshare;
	/**
	 * These four appear only on the LanShare history page, through setForHref.
	 */
	private final ActionItem copyLanshare;
	private final ActionItem deleteLanshare;
	private final ActionItem clearLanshare;
	
	/**
	 * The remaining items are picked by the setFor* methods according to page kind and hit type.
	 */
	private final ActionItem info;
	private final ActionItem share;
	private final ActionItem viewImage;
	private final ActionItem newWindow;
	private final ActionItem copyLink;
	private final ActionItem viewLater;
	private final ActionItem copyLocalFile;
	private final ActionItem pasteLocalFile;
	private final ActionItem deleteLocalFile;
	private final ActionItem renameLocalFile;
	private final ActionItem editLocalFile;
	private final ActionItem createLocalFolder;
	private final ActionItem renameJcifs;
	private final ActionItem deleteJcifs;
	private final ActionItem uploadToJcifs;
	private final ActionItem createJcifsFolder;
	private final ActionItem renameFtp;
	private final ActionItem deleteFtp;
	private final ActionItem uploadToFtp;
	private final ActionItem createFtpFolder;
	private final ActionItem menuDialog;
	private final ActionItem appShare;
	private final ActionItem appDelete;
	private final ActionItem appDesktop;
	private final ActionItem appFavorite;
	private final ActionItem desktop;
	private final ActionItem favoriteDelete;
	
	/**
	 * Entry point: replaces the frame's actions to suit the unit. When the unit is null or has
	 * neither URL nor picture the frame is not touched, not even cleared. TYPE_PAGE and any type
	 * not listed fall to setForPage.
	 */
	public void set(ActionLayout frame, ActionUnit unit) {
		if (unit==null || (unit.url==null && unit.pic==null)) {
			return;
		} else {
			switch(unit.type) {
			case TYPE_APP:
				setForApp(frame);
				break;
			case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				setForHrefAndImage(frame, unit);
				break;
			case HitTestResult.IMAGE_TYPE:
				setForImage(frame);
				break;
			case HitTestResult.SRC_ANCHOR_TYPE:
				setForHref(frame, unit);
				break;
			default:
				setForPage(frame, unit);
				break;
			}
		}
	}
	
	/**
	 * The page checks read the current history item's URL; any exception, such as a missing
	 * current item, gives false.
	 */
	private boolean isInFavoritePage() {
		boolean result = false;
		try {
			String pageUrl = mLayer.browser.history.getCurrentItem().getUrl();
			// Only the page URL is lowercased, so this matches only when the app_home string is
			// itself lowercase.
			result = pageUrl.toLowerCase().equals(mLayer.getContext().getString(R.string.app_home));
		} catch (Exception e) {}
		return result;
	}
	
	private boolean isInFolderPage() {
		boolean result = false;
		try {
			String pageUrl = mLayer.browser.history.getCurrentItem().getUrl();
			if (pageUrl.toLowerCase().startsWith("file://")) {
				File file = new File(Uri.parse(pageUrl).getPath());
	    		result = file.isDirectory();
			} else if (pageUrl.toLowerCase().startsWith("vault://")) {
				pageUrl = Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + pageUrl.substring(8);
				File file = new File(Uri.parse(pageUrl).getPath());
	    		result = file.isDirectory();
			}
		} catch (Exception e) {}
		return result;
	}
	
	private boolean isInSmbPage() {
		boolean result = false;
		try {
			String pageUrl = mLayer.browser.history.getCurrentItem().getUrl();
			result = pageUrl.toLowerCase().startsWith("smb://");
		} catch (Exception e) {}
		return result;
	}
	
	private boolean isInFtpPage() {
		boolean result = false;
		try {
			String pageUrl = mLayer.browser.history.getCurrentItem().getUrl();
			result = pageUrl.toLowerCase().startsWith("ftp://");
		} catch (Exception e) {}
		return result;
	}
	
	private boolean isInLansharePage() {
		boolean result = false;
		try {
			String pageUrl = mLayer.browser.history.getCurrentItem().getUrl();
			// An exact, case-sensitive comparison, unlike the lowercased scheme checks above.
			result = pageUrl.equals("torsalor:lansharehistory");
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * App entries get the same four actions on any page.
	 */
	private void setForApp(ActionLayout frame) {
		frame.removeActions();
		frame.addAction(appShare);
		frame.addAction(appFavorite);
		frame.addAction(appDesktop);
		frame.addAction(appDelete);
	}
	
	/**
	 * The checks run in order and the first match wins, so the folder test comes before the
	 * favorites test. With a null URL the frame keeps its previous actions; on the favorites and
	 * LanShare pages it is left empty.
	 */
	private void setForPage(ActionLayout frame, ActionUnit unit) {
		if (unit.url!=null) {
			frame.removeActions();
			if (isInFolderPage()) {
				frame.addAction(info);
				frame.addAction(pasteLocalFile);
				frame.addAction(createLocalFolder);
				frame.addAction(menuDialog);
			} else if (isInFavoritePage()) {
				//Do nothing.
			} else if (isInSmbPage()) {
				frame.addAction(uploadToJcifs);
				frame.addAction(createJcifsFolder);
				frame.addAction(copyLink);
				frame.addAction(menuDialog);
			} else if (isInFtpPage()) {
				frame.addAction(uploadToFtp);
				frame.addAction(createFtpFolder);
				frame.addAction(copyLink);
				frame.addAction(menuDialog);
			} else if (isInLansharePage()) {
				//Do nothing.
			} else {
				frame.addAction(share);
				if (unit.url.toLowerCase().startsWith("http://")) frame.addAction(viewLater);
				frame.addAction(copyLink);
				frame.addAction(menuDialog);
			}
		}
	}
	
	/**
	 * Plain images get no actions on the favorites page.
	 */
	private void setForImage(ActionLayout frame) {
		frame.removeActions();
		if (isInFavoritePage()) {
			//Do nothing.
		} else {
			frame.addAction(share);
			frame.addAction(viewImage);
			frame.addAction(copyLink);
			frame.addAction(menuDialog);
		}
	}
	
	/**
	 * Builds link actions; inside a local folder the picked entry is checked on disk, so only
	 * regular files get share and, depending on extension, edit.
	 */
	private void setForHref(ActionLayout frame, ActionUnit unit) {
		if (unit.url!=null) {
			frame.removeActions();
			if (isInFolderPage()) {
				String localUrl = unit.url.toLowerCase().startsWith("vault://") ? 
						Storage.getVaultPath(mLayer.getContext(), mLayer.getUpLayout().user.id) + "/" + unit.url.substring(8) :
						unit.url;
				File file = new File(Uri.parse(localUrl).getPath());
				if (file.isFile()) {
					frame.addAction(share);
					if (unit.url.contains(".")) {
						String ext = unit.url.substring(unit.url.lastIndexOf(".")+1).toLowerCase();
						if (ext.equals("txt") || ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
							frame.addAction(editLocalFile);
						}
					}
				}
				// Copy, rename and delete are offered for folders as well as files.
				frame.addAction(copyLocalFile);
				frame.addAction(renameLocalFile);
				frame.addAction(deleteLocalFile);
				frame.addAction(menuDialog);
			} else if (isInFavoritePage()) {
				frame.addAction(share);
				if (unit.url.toLowerCase().startsWith("http://")) frame.addAction(viewLater);
				frame.addAction(newWindow);
				frame.addAction(desktop);
				// Favorites whose URL ends with #nodelete cannot be removed from here.
				if (!unit.url.endsWith("#nodelete")) {
					frame.addAction(favoriteDelete);
				}
			} else if (isInSmbPage()) {
				frame.addAction(renameJcifs);
				frame.addAction(deleteJcifs);
				frame.addAction(newWindow);
				frame.addAction(menuDialog);
			} else if (isInFtpPage()) {
				frame.addAction(renameFtp);
				frame.addAction(deleteFtp);
				frame.addAction(newWindow);
				frame.addAction(menuDialog);
			} else if (isInLansharePage()) {
				frame.addAction(shareLanshare);
				frame.addAction(copyLanshare);
				frame.addAction(deleteLanshare);
				frame.addAction(clearLanshare);
			} else {
				frame.addAction(share);
				if (unit.url.toLowerCase().startsWith("http://")) frame.addAction(viewLater);
				frame.addAction(newWindow);
				frame.addAction(copyLink);
				frame.addAction(menuDialog);
			}
		}
	}
	
	/**
	 * Linked images on the favorites page get the favorite actions; elsewhere each action is added
	 * only when the URL or picture it needs is present, and the menu entry is always added.
	 */
	private void setForHrefAndImage(ActionLayout frame, ActionUnit unit) {
		frame.removeActions();
		if (isInFavoritePage() && unit.url!=null) {
			frame.addAction(share);
			if (unit.url.toLowerCase().startsWith("http://")) frame.addAction(viewLater);
			frame.addAction(newWindow);
			frame.addAction(desktop);
			if (!unit.url.endsWith("#nodelete")) {
				frame.addAction(favoriteDelete);
			}
		} else {
			if (unit.url!=null) frame.addAction(share);
			if (unit.url!=null && unit.url.toLowerCase().startsWith("http://")) frame.addAction(viewLater);
			if (unit.pic!=null) frame.addAction(viewImage);
			if (unit.url!=null) frame.addAction(newWindow);
			frame.addAction(menuDialog);
		}
	}
	
	/**
	 * Static, so a path copied in one layer can be pasted in any other; it stays null until the
	 * first copy.
	 */
	public static ArrayList<String> fileToBePaste = null;
	
	/**
	 * Posts to the UI thread, which lets the worker threads above show toasts; context must be an
	 * Activity.
	 */
	public static void toast(final Context context, final int message) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void toast(final Context context, final String message) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The message is parsed as HTML, so callers join lines with <br>, and a literal < or & in the
	 * message is read as markup.
	 */
	public static void alert(final Context context, final int iconRes, final String title, final String message) {
		final Activity activity = ((Activity)context);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setIcon(iconRes);
				dialog.setTitle(title);
				dialog.setMessage(Html.fromHtml(message));
				dialog.setButton(AlertDialog.BUTTON1, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
	}
	
	/**
	 * Shorthands for alert() with the app icon and the alert or error title.
	 */
	public static void alert(Context context, String message) {
		alert(context, R.drawable.icon, TorsalorLanguage.TITLE_ALERT, message);
	}
	
	public static void error(Context context, String message) {
		alert(context, R.drawable.icon, TorsalorLanguage.TITLE_ERROR, message);
	}
	
	/**
	 * A button is left out when its text is null; each button dismisses the dialog first and then
	 * runs its runnable if one was given.
	 */
	public static void confirm(
		final Context context, final int iconRes, final String title, final String message,
		final String confirmText, final String cancelText,
		final Runnable confirmRunnable, final Runnable cancelRunnable) {
		final Activity activity = ((Activity)context);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setIcon(iconRes);
				dialog.setTitle(title);
				dialog.setMessage(Html.fromHtml(message));
				// Swallow the search key
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning true consumes the key; every other key is left to the dialog's
						// default handling.
						return keyCode == 84;
					}
				});
				if (confirmText!=null) {
					dialog.setButton(AlertDialog.BUTTON1, confirmText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (confirmRunnable!=null) confirmRunnable.run();
						}
					});
				}
				if (cancelText!=null) {
					dialog.setButton(AlertDialog.BUTTON2, cancelText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (cancelRunnable!=null) cancelRunnable.run();
						}
					});
				}
				dialog.show();
			}
		});
	}
	
	/**
	 * One progress dialog shared by all callers, created lazily by showProgress and dropped by
	 * hideProgress; until then it stays bound to the context of the call that created it.
	 */
	static ProgressDialog mProgressDialog = null;
	
	public static void showProgress(final Context context, final String message, final Runnable cancelRunnable) {
		((Activity) context).runOnUiThread(new Runnable(){
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Swallow the search key
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == 84;
						}
					});
				}
				// A reused dialog only gets its message and cancel settings updated.
				mProgressDialog.setMessage(Html.fromHtml(message));
				// Without a cancel runnable the back key cannot dismiss the dialog; with one, back
				// cancels it and runs the runnable, while touches outside still do nothing.
				if (cancelRunnable == null) {
					mProgressDialog.setCancelable(false);
				} else {
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							cancelRunnable.run();
						}
					});
				}
				mProgressDialog.show();
			}
		});
	}
	
	public static void showProgress(Context context, String message) {
		showProgress(context, message, null);
	}
	
	/**
	 * Dismisses and clears the shared dialog so the next showProgress builds a new one; dismiss
	 * errors are swallowed, and a call with no dialog does nothing.
	 */
	public static void hideProgress(final Context context) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} catch (Exception e) {}
			}
		});
	}

}
