package torsalor.up.apps.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.editor.TextEditor;
import torsalor.up.apps.filemanager.FileView.CompratorForFileItem;
import torsalor.up.apps.filemanager.FileView.FileItem;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class FileManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:filemanager";
	
	/**
	 * Folder shown in the list, kept as a URI-style string. Only readFiles replaces it, and only
	 * once the target is a readable directory.
	 */
	private String currentPath = Storage.getSdCardRoot();
	/**
	 * Sort key handed to CompratorForFileItem. The order menu pairs 0 with name, 1 with type, 2
	 * with time and 3 with size. readFiles reuses it so a chosen order survives reloads.
	 */
	private int currentMode = 0;
	
	private BaseAdapter adapter;
	private TextView currentPathView;
	private ListView listView;
	/**
	 * Rows backing the adapter. The parent entry, when present, is added first, and the comparator
	 * then decides its final place.
	 */
	private ArrayList<FileItem> mFiles;
	
	public FileManager(UpLayout upLayout) { this(upLayout, null); }
	/**
	 * A null path makes readFiles fall back to the SD card root.
	 */
	public FileManager(UpLayout upLayout, String path) {
		super(upLayout, false);
		readFiles(path, false);
	}
	
	/**
	 * Menu of actions on the whole folder. Each entry first calls hideCustom so the menu closes
	 * before its own dialog or selector opens.
	 */
	@Override protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.order, new Runnable() {
			@Override public void run() {
				hideCustom();
				UpListLayout orderList = new UpListLayout(context);
				// Each sort choice passes gotoFirst as true, so the list scrolls back to the top
				// after reordering.
				orderList.addLine(R.string.order_name, new Runnable() {
					@Override public void run() { hideCustom(); sort(0, true); }
				});
				orderList.addLine(R.string.order_type, new Runnable() {
					@Override public void run() { hideCustom(); sort(1, true); }
				});
				orderList.addLine(R.string.order_time, new Runnable() {
					@Override public void run() { hideCustom(); sort(2, true); }
				});
				orderList.addLine(R.string.order_size, new Runnable() {
					@Override public void run() { hideCustom(); sort(3, true); }
				});
				showCustom(orderList, null, false);
			}
		});
		listLayout.addLine(TorsalorLanguage.ACTION_NEWFOLDER, new Runnable() {
			@Override public void run() {
				hideCustom();
				showPrompt(TorsalorLanguage.MESSAGE_NEW_FOLDER_NAME, "", true, new OnPromptReturn() {
					@Override public void run(String input) {
						// Blank or whitespace-only names are ignored. The name is resolved against
						// currentPath, and mkdirs also creates missing parents, so an input such
						// as "a/b" makes nested folders.
						if (input==null || input.trim().equals("")) return;
						File file = new File(Uri.parse(currentPath).getPath(), input);
						if (file.exists()) {
							showMessage(context.getString(R.string.msg_createfolder_exists));
						} else {
							if(file.mkdirs()) {
								readFiles(currentPath, false);
							} else {
								showMessage(context.getString(R.string.msg_createfolder_failed));
							}
						}
					}
				});
			}
		});
		listLayout.addLine(R.string.copyto, new Runnable() {
			@Override public void run() {
				hideCustom();
				final Browser browser = upLayout.getBrowser();
				// Copy-to runs in two steps. The user first picks several entries, folders
				// included, from the current folder only. Then a destination is picked starting at
				// the SD card root. copyFiles runs only if at least one source was chosen.
				final UpFileSelector fileSelector = new UpFileSelector(browser, upLayout.user);
				fileSelector.setMulptipleSelection(true);
				fileSelector.setCrossFolderSelection(false);
				fileSelector.setFolderSelectable(true);
				fileSelector.start(currentPath, "", new Runnable() {
					@Override public void run() {
						final ArrayList<String> sources = fileSelector.getSelectionList();
						if (sources.size()==0) return;
						final UpFolderSelector folderSelector =
							new UpFolderSelector(browser, upLayout.user);
						folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
							@Override public void run() {
								String copyToPath = folderSelector.getSelection();
								copyFiles(sources, copyToPath);
							}
						});
					}
				});
			}
		});
		listLayout.addLine(R.string.copyfrom, new Runnable() {
			@Override public void run() {
				hideCustom();
				final Browser browser = upLayout.getBrowser();
				final UpFileSelector fileSelector = new UpFileSelector(browser, upLayout.user);
				fileSelector.setMulptipleSelection(true);
				fileSelector.setCrossFolderSelection(false);
				// Copy-from picks sources anywhere below the SD card root and copies them into the
				// folder being shown. Folders are not made selectable here.
				fileSelector.start(Storage.getSdCardRoot(), "", new Runnable() {
					@Override public void run() {
						final ArrayList<String> sources = fileSelector.getSelectionList();
						if (sources.size()==0) return;
						copyFiles(sources, currentPath);
					}
				});
			}
		});
		listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
			@Override public void run() {
				hideCustom();
				final Browser browser = upLayout.getBrowser();
				final UpFileSelector fileSelector = new UpFileSelector(browser, upLayout.user);
				fileSelector.setFolderSelectable(true);
				fileSelector.setMulptipleSelection(true);
				fileSelector.setCrossFolderSelection(false);
				fileSelector.start(currentPath, "", new Runnable() {
					@Override public void run() {
						ArrayList<String> sources = fileSelector.getSelectionList();
						if (sources.size()==0) return;
						String progress = context.getString(R.string.msg_deletefile_progress);
						showProgress(progress);
						// Each selected path is handled on its own. A non-writable entry is
						// skipped with a toast, and a failed removal or an exception only toasts,
						// so one bad entry never stops the rest of the loop.
						for (int i=0;i<sources.size();i++) {
							try {
								String filepath = sources.get(i);
								File file = new File(Uri.parse(filepath).getPath());
								if (!file.canWrite()) {
									browser.application.toast(
										context.getString(R.string.msg_deletefile_denied)
										+ file.getName()
									);
								} else {
									showProgress(progress + file.getName());
									if (!Storage.removeFiles(sources.get(i))) {
										browser.application.toast(
											context.getString(R.string.msg_deletefile_failed)
											+ file.getName()
										);
									}
								}
							} catch (Exception e) {
								browser.application.toast(
									context.getString(R.string.msg_deletefile_failed)
									+ e.getLocalizedMessage()
								);
							}
						}
						// The progress is hidden and the folder reloaded only after every
						// selection has been attempted.
						hideProgress();
						readFiles(currentPath, false);
						scanMedia(context);
					}
				});
			}
		});
		listLayout.addLine(R.string.zip, new Runnable() {
			@Override public void run() {
				hideCustom();
				// The callback reloads the listing so a newly created archive shows up.
				FileListeners.zip(upLayout, currentPath, new Runnable() {
					@Override public void run() { readFiles(currentPath, false); }
				});
			}
		});
		return listLayout;
	}
	
	@Override protected void setTitle(TextView title) { title.setText(R.string.file); }
	
	@Override protected void setHeader(LinearLayout header) {
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		currentPathView = new TextView(context);
		currentPathView.setTextSize(12);
		currentPathView.setTextColor(Color.GRAY);
		currentPathView.setSingleLine(false);
		// Ten units are scaled through UpActivity.scale before being used as pixel padding on all
		// four sides.
		int p = (int)UpActivity.scale(10);
		currentPathView.setPadding(p, p, p, p);
		header.addView(currentPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}
	
	@Override protected void setContent(LinearLayout content) {
		// Created here rather than in a field initializer. readFiles and the adapter both read
		// this list.
		mFiles = new ArrayList<FileItem>();
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		adapter = new BaseAdapter() {
			@Override public int getCount() { return mFiles.size(); }
			// Returns the position rather than the FileItem. Rows read their item straight from
			// mFiles instead.
			@Override public Object getItem(int position) { return position; }
			@Override public long getItemId(int position) { return position; }
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// A FileView is built only when no recycled row is offered. Each bind resets both
				// the item and the handlers, so a recycled row never keeps the previous file's
				// actions.
				if (convertView == null) {
					convertView = new FileView(upLayout.getBrowser());
				}
				final FileItem fileItem = mFiles.get(position);
				((FileView)convertView).set(fileItem);
				((FileView)convertView).setRunnable(new Runnable() {
					@Override public void run() {
						final File file = fileItem.file;
						// The tap handler rechecks the file, since it may have changed after the
						// list was built. Readable files open, and directories are entered with
						// gotoFirst as true so the new listing starts at the top.
						if (file==null || !file.exists()) return;
						if (!file.canRead()) {
							showMessage(context.getString(R.string.error_filenotfound));
							return;
						}
						if (file.isFile()) open(file);
						if (file.isDirectory()) {
							readFiles("file://" + file.getAbsolutePath(), true);
						}
					}
				}, new OnMotionEvent() {
					@Override public void run(MotionEvent event) {
						final File file = fileItem.file;
						// The ".." row gets no context menu. This means every entry below comes
						// from currentPath itself.
						if (fileItem.isParent) return;
						if (file==null || !file.exists() || !file.canRead()) return;
						final UpListLayout listLayout = new UpListLayout(context);
						if (file.isFile()) {
							listLayout.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable() {
								@Override public void run() {
									hideCustom();
									ShareList.share(upLayout, ShareContent.getSingleFileShareContent(upLayout.user, "file://" + file.getAbsolutePath()));
								}
							});
						}
						listLayout.addLine(R.string.saveas, new Runnable() {
							@Override public void run() {
								hideCustom();
								saveAs(file);
							}
						});
						if (file.isFile()) {
							String ext = Utilities.getExtension(file.getAbsolutePath());
							// APK files are zip archives, so both extensions are offered the unzip
							// action.
							if (ext.equals("zip") || ext.equals("apk")) {
								listLayout.addLine(R.string.unzip, new Runnable() {
									@Override public void run() {
										hideCustom();
										FileListeners.unZip(upLayout, "file://" + file.getAbsolutePath(), new Runnable() {
											@Override public void run() { readFiles(currentPath, false); }
										});
									}
								});
							}
						}
						// Rename, edit and delete are offered only when the entry is writable.
						if (file.canWrite()) {
							listLayout.addLine(R.string.rename, new Runnable() {
								@Override public void run() {
									hideCustom();
									showPrompt(context.getString(R.string.help_rename), file.getName(), true, new OnPromptReturn() {
										@Override public void run(String input) {
											if (input==null || input.trim().equals("")) return;
											// The new name is resolved in currentPath. That is the
											// entry's own parent, because only children of the
											// shown folder reach this menu. An existing target is
											// refused before renameTo is tried.
											File target = new File(Uri.parse(currentPath).getPath(), input);
											if (target.exists()) {
												showMessage(context.getString(R.string.msg_renamefile_exists));
											} else {
												if (file.renameTo(target)) {
													readFiles(currentPath, false);
													scanMedia(context);
												} else {
													showMessage(context.getString(R.string.msg_renamefile_failed));
												}
											}
										}
									});
								}
							});
							if (TextEditor.isEditable(file.getName())) {
								listLayout.addLine(R.string.edit, new Runnable() {
									@Override public void run() {
										hideCustom();
										TextEditor.edit(upLayout, "file://" + file.getAbsolutePath());
									}
								});
							}
							listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
								@Override public void run() {
									hideCustom();
									// The list is reloaded whether removal succeeded or not, so it
									// reflects whatever is left on disk.
									if (!Storage.removeFiles("file://" + file.getAbsolutePath())) {
										showMessage(context.getString(R.string.msg_deletefile_failed) + file.getName());
									}
									readFiles(currentPath, false);
									scanMedia(context);
								}
							});
						}
						listLayout.addLine(R.string.info, new Runnable() {
							@Override public void run() {
								hideCustom();
								showInfo(FileManager.this, file);
							}
						});
						showCustom(listLayout, null, false);
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		content.addView(listView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		));
	}
	
	public void readFiles(String path, boolean gotoFirst) {
		if (path==null) path = Storage.getSdCardRoot();
		File file = new File(Uri.parse(path).getPath());
		if (!file.exists() || !file.isDirectory()) return;
		if (!file.canRead()) {
			showMessage(context.getString(R.string.error_filenotfound));
			return;
		}
		currentPath = path;
		mFiles.clear();
		if (currentPathView!=null) currentPathView.setText("file://" + file.getAbsolutePath());
		File parent = file.getParentFile();
		// The parent row is added only when the parent is a readable directory. At the filesystem
		// root getParentFile is null, so no ".." row appears.
		if (parent!=null && parent.isDirectory() && parent.canRead()) {
			FileItem parentItem = new FileItem();
			parentItem.file = parent;
			parentItem.filename = "..";
			parentItem.isParent = true;
			mFiles.add(parentItem);
		}
		String[] list = file.list();
		for (int i=0;i<list.length;i++) {
			FileItem item = new FileItem();
			item.file = new File(file, list[i]);
			item.filename = item.file.getName();
			item.isParent = false;
			mFiles.add(item);
		}
		// Reapplies the last chosen order instead of resetting it.
		sort(currentMode, gotoFirst);
	}
	
	/**
	 * Sorting happens on the calling thread. The adapter notification and scroll are posted
	 * through runOnUiThread, which requires context to be an Activity for the cast to hold.
	 */
	public void sort(int mode, final boolean gotoFirst) {
		currentMode = mode;
		Collections.sort(mFiles, new CompratorForFileItem(currentMode));
		((Activity)context).runOnUiThread(new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
				if (gotoFirst) listView.setSelection(0);
			}
		});
	}
	
	/**
	 * Each source is copied independently. Any skipped or failed entry sets failed, which
	 * suppresses the final success message but does not stop the remaining copies.
	 */
	private void copyFiles(ArrayList<String> sources, String copyToPath) {
		Browser browser = upLayout.getBrowser();
		String progress = context.getString(R.string.msg_copyfile_progress);
		showProgress(progress);
		boolean failed = false;
		for (int i=0;i<sources.size();i++) {
			String filepath = sources.get(i);
			File srcFile = new File(Uri.parse(filepath).getPath());
			if (!srcFile.canRead()) {
				browser.application.toast("Source file error: " + srcFile);
				failed = true;
				continue;
			}
			String filename = srcFile.getName();
			String tPath = copyToPath + "/" + filename;
			if (tPath.equals(filepath) || tPath.startsWith(filepath + "/")) {
				browser.application.toast(R.string.msg_copyfile_illegal);
				failed = true;
				continue;
			}
			String basename, extension;
			// The split is at the last dot. "photo.tar.gz" gives "photo.tar" and "gz", and
			// ".bashrc" gives an empty basename with the extension "bashrc".
			if (filename.contains(".")) {
				basename = filename.substring(0, filename.lastIndexOf("."));
				extension = filename.substring(filename.lastIndexOf(".") + 1);
			} else {
				basename = filename; extension = "";
			}
			File target = new File(Uri.parse(tPath).getPath());
			// index is incremented before it is first used, so the first alternative name carries
			// a 2. If "photo.jpg" exists, the copy tries "photo2.jpg", then "photo3.jpg", until a
			// free name is found.
			int index = 1;
			while (target.exists()) {
				index++;
				String newPath = target.getParent() + "/" + (extension.trim().equals("") ?
					(basename + index)
				: (basename + index + "." + extension));
				target = new File(newPath);
			}
			showProgress(progress + filename);
			if (!Storage.copyFiles(filepath, "file://" + target.getAbsolutePath())) {
				browser.application.toast(R.string.msg_copyfile_failed);
				failed = true;
			}
		}
		// The folder is reloaded only after every source was attempted, so new copies appear
		// together.
		hideProgress();
		readFiles(currentPath, false);
		if (!failed) showMessage(context.getString(R.string.msg_copyfile_succeed));
		scanMedia(context);
	}
	
	/**
	 * Builds the info panel on a background thread after showing progress. Directories go to
	 * FolderInfo. For files, the ebo, gal and mdc extensions are checked before the MIME type. A
	 * null MIME falls back to generic info, audio and video are matched by MIME prefix, common
	 * image formats by extension, and anything else gets generic info. Progress is hidden on every
	 * exit path before any toast or panel.
	 */
	public static void showInfo(final UpDialog upDialog, final File file) {
		upDialog.showProgress(TorsalorLanguage.PROGRESS_ONGOING);
		final Browser browser = upDialog.upLayout.getBrowser();
		final String path = "file://" + file.getAbsolutePath();
		new Thread() {
			public void run() {
				UpListLayout list;
				try {
					if (file.isDirectory()) {
						list = (new FileListeners.FolderInfo(browser.getContext(), path)).getListLayout();
					} else if (file.isFile()) {
						String ext = Utilities.getExtension(path);
						String mime = Utilities.getMime(path);
						if (ext.equals("ebo")) {
							list = (new FileListeners.EboInfo(browser, path)).getListLayout();
						} else if (ext.equals("gal")) {
							list = (new FileListeners.GalInfo(browser, path)).getListLayout();
						} else if (ext.equals("mdc")) {
							list = (new FileListeners.MdcInfo(browser, path)).getListLayout();
						} else if (mime==null) {
							list = (new FileListeners.FileInfo(browser.getContext(), path)).getListLayout();
						} else if (mime.startsWith("audio")) {
							list = (new FileListeners.AudioInfo(browser.getContext(), path)).getListLayout();
						} else if (mime.startsWith("video")) {
							list = (new FileListeners.VideoInfo(browser.getContext(), path)).getListLayout();
						} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
							list = (new FileListeners.ImageInfo(browser.getContext(), path)).getListLayout();
						} else {
							list = (new FileListeners.FileInfo(browser.getContext(), path)).getListLayout();
						}
					} else {
						upDialog.hideProgress();
						browser.application.toast("Invalid file.");
						return;
					}
				} catch (Exception e) {
					upDialog.hideProgress();
					browser.application.toast("Error:" + e.getLocalizedMessage());
					return;
				}
				upDialog.hideProgress();
				upDialog.showCustom(list, null, false);
			}
		}.start();
	}
	
	/**
	 * Zip files ask whether to unzip instead of opening. Any other file goes to FileListeners.open
	 * with a success and a failure callback.
	 */
	private void open(File file) {
		if (!file.isFile()) return;
		if (!file.canRead()) {
			showMessage(context.getString(R.string.error_filenotfound));
			return;
		}
		final String path = "file://" + file.getAbsolutePath();
		if (Utilities.getExtension(path).equals("zip")) {
			upLayout.getBrowser().application.confirm(
				upLayout.getContext().getString(R.string.unzip),
				upLayout.getContext().getString(R.string.unzip_help),
				new Runnable() {
					public void run() {
						FileListeners.unZip(upLayout, path, new Runnable() {
							@Override public void run() { readFiles(currentPath, false); }
						});
					}
				}
			);
			return;
		}
		FileListeners.open(upLayout, path, new Runnable() {
			@Override public void run() {
				// On success this dialog is dismissed, a new layer is added with a runnable that
				// builds a FileManager at the current folder, and the file is loaded into that
				// layer's browser.
				dismiss();
				upLayout.addLayer(new Runnable() {
					@Override public void run() { new FileManager(upLayout, currentPath); }
				}).browser.function.load(path);
			}
		}, new Runnable() {
			@Override public void run() { showMessage(context.getString(R.string.msg_cant_open)); }
		});
	}
	
	/**
	 * The chooser starts in currentPath with the file's current name filled in. A blank name or
	 * one failing isValidFile is refused with a message.
	 */
	private void saveAs(final File file) {
		final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
		saveAs.start(currentPath, "", file.getName(), new Runnable() {
			@Override public void run() {
				final String newFilename = saveAs.getFilename().trim();
				if (newFilename.equals("")) {
					showMessage(context.getString(R.string.help_savefile_blank));
					return;
				}
				if (!saveAs.isValidFile(newFilename)) {
					showMessage(context.getString(R.string.help_savefile_invalidext));
					return;
				}
				final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
				Runnable runnable = new Runnable() {
					@Override public void run() {
						showProgress(context.getString(R.string.msg_save_ongoing));
						if(Storage.copyFiles(
							"file://" + file.getAbsolutePath(),
							"file://" + target.getAbsolutePath())
						) {
							hideProgress();
							showMessage(context.getString(R.string.msg_save_succeed));
							readFiles(currentPath, false);
							scanMedia(context);
						} else {
							hideProgress();
							showMessage(context.getString(R.string.msg_save_failed));
						}
					}
				};
				// An existing target needs confirmation before being overwritten. Otherwise the
				// copy runs at once.
				if (target.exists()) {
					showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
				} else {
					runnable.run();
				}
				
			}
		});
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root to request a media rescan. Any
	 * exception is swallowed, so a refused broadcast does not interrupt the file action that
	 * called it.
	 */
	public static void scanMedia(Context context) {
		try {
			context.sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()))
			);
		} catch (Exception e) {}
	}
		
}
