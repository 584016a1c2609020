/*
 * Shows the current user's saved gallery files (.gam and .gal) from the gallery root folder as a
 * full-size list inside the gallery maker dialog. readList fills the shared list, the adapter
 * reads it by position, and refresh rereads the folder and notifies the adapter after a rename or
 * delete. Tapping a row reopens a .gam file's saved state in the dialog, or loads any other file
 * in the browser. The second row callback opens a menu for share, save as, rename, delete and
 * info.
 */
package torsalor.up.apps.gallery;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.apps.filemanager.FileManager;
import torsalor.up.apps.filemanager.FileView;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class GalHistoryLayout extends FrameLayout {
	
	/**
	 * The owning dialog supplies the context, browser, user and the message, progress, prompt and
	 * menu helpers that every action uses.
	 */
	private final GalMaker mDialog;
	/**
	 * The rows the adapter shows; readList clears and refills this same object, so the adapter
	 * never needs a new list reference.
	 */
	private final ArrayList<FileView.FileItem> list = new ArrayList<FileView.FileItem>();
	private final BaseAdapter mAdapter;
	private final ListView mListView;
	
	public GalHistoryLayout(final GalMaker dialog) {
		super(dialog.context);
		mDialog = dialog;
		
		// The list must be filled before the adapter is created and attached, because getCount and
		// getView read it directly.
		readList();
		
		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; set and setRunnable run on every bind, so a reused
				// view never keeps the previous file's callbacks.
				if (convertView == null) convertView = new FileView(mDialog.upLayout.getBrowser());
				if (list != null) {
					final FileView view = (FileView) convertView;
					final FileView.FileItem fileItem = list.get(position);
					view.set(fileItem);
					view.setRunnable(new Runnable() {
						public void run() {
							final String gal = "file://" + fileItem.file.getAbsolutePath();
							// The .gam text format puts gallery settings on the first line as &
							// separated key=value pairs, and every later line is one item as ;
							// separated key=value pairs with escaped values.
							if (gal.toLowerCase().trim().endsWith(".gam")) {
								byte[] bytes = Utilities.getContent(gal);
								// When the file yields no bytes, the tap does nothing.
								if (bytes != null) {
									final String[] lines = (new String(bytes)).split("\n");
									final HashMap <String, String> argu = Utilities.string2map(lines[0], "&", "=", false);
									// Example: a first line "galleryOrientation=landscape&menu=0"
									// gives landscape and showMenu false; any other orientation
									// value, or none, gives portrait, and a missing menu key
									// leaves the menu shown.
									final String orientation = (argu.containsKey("galleryOrientation") && argu.get("galleryOrientation").equals("landscape")) ? "landscape" : "portrait";
									final boolean showMenu = (!argu.containsKey("menu") || !argu.get("menu").equals("0"));
									final GalConfig.GalConfigArgu animation = GalConfig.parse(getContext(), argu);
									final ArrayList<GalMaker.GalItem> items = new ArrayList<GalMaker.GalItem>();
									// Starts at index 1 to skip the settings line; each following
									// line becomes one GalItem, in file order.
									for (int i = 1; i < lines.length; i++) {
										final HashMap<String, String> line = Utilities.string2map(lines[i], ";", "=", false);
										GalMaker.GalItem item = new GalMaker.GalItem();
										item.name = Escape.unescape(line.get("name"));
										item.description = Escape.unescape(line.get("description"));
										item.url = Escape.unescape(line.get("url"));
										item.link = Escape.unescape(line.get("link"));
										items.add(item);
									}
									String savePath = gal.substring(0, gal.lastIndexOf("/"));
									String saveName = gal.substring(gal.lastIndexOf("/") + 1);
									mDialog.loadStatus(savePath, saveName, orientation, showMenu, animation, items);
									return;
								}
							} else {
								// Given readList's filter, the files reaching this branch are the
								// .gal ones, and they are opened by the browser.
								mDialog.upLayout.getBrowser().function.load(gal);
							}
						}
					}, new UpDialog.OnMotionEvent() {
						public void run(MotionEvent event) {
							// Builds a popup menu of actions for this file and shows it through
							// showCustom; each action hides that menu first.
							final String gal = "file://" + fileItem.file.getAbsolutePath();
							final UpListLayout listLayout = new UpListLayout(mDialog.getContext());
							// Share is offered only for .gal files.
							if (gal.toLowerCase().trim().endsWith(".gal")) {
								listLayout.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable() {
									public void run() {
										mDialog.hideCustom();
										ShareList.share(mDialog.upLayout, ShareContent.getSingleFileShareContent(mDialog.upLayout.user, gal));
									}
								});
							}
							listLayout.addLine(R.string.saveas, new Runnable() {
								public void run() {
									mDialog.hideCustom();
									final UpSaveAs saveAs = new UpSaveAs(mDialog.upLayout.getBrowser(), mDialog.upLayout.user);
									saveAs.start(Storage.getSdCardRoot(), "", fileItem.filename, new Runnable() {
										public void run() {
											// Runs after the save-as picker returns; a blank name,
											// or one that isValidFile rejects, stops with a
											// message before anything is copied.
											final String newFilename = saveAs.getFilename().trim();
											if (newFilename.equals("")) {
												mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_blank));
											} else if (!saveAs.isValidFile(newFilename)) {
												mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_invalidext));
											} else {
												// The target is the chosen folder URL plus the new
												// name, turned back into a plain file path.
												final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
												// The copy runs on its own thread, which is started
												// from exactly one of the two branches below: at
												// once, or after the user confirms overwriting.
												final Thread thread = new Thread() {
													public void run() {
														if (Storage.copyFiles(gal, "file://" + target.getAbsolutePath())) {
															mDialog.hideProgress();
															mDialog.showMessage(mDialog.context.getString(R.string.msg_save_succeed));
															// After a successful copy, the media scan is rerun.
															FileManager.scanMedia(getContext());
														} else {
															mDialog.hideProgress();
															mDialog.showMessage(mDialog.context.getString(R.string.msg_save_failed));
														}
													}
												};
												if (target.exists()) {
													mDialog.showConfirm(mDialog.context.getString(R.string.help_copyfile_exists), new Runnable() {
														public void run() {
															mDialog.showProgress(mDialog.context.getString(R.string.msg_save_ongoing));
															thread.start();
														}
													});
												} else {
													mDialog.showProgress(mDialog.context.getString(R.string.msg_save_ongoing));
													thread.start();
												}
											}
										}
									});
								}
							});
							listLayout.addLine(R.string.rename, new Runnable() {
								public void run() {
									mDialog.hideCustom();
									mDialog.showPrompt(mDialog.context.getString(R.string.help_rename), fileItem.file.getName(), true, new UpDialog.OnPromptReturn() {
										public void run(String input) {
											// Null or blank input is ignored; otherwise the name
											// is used as typed, in the same folder.
											if ((input != null) && (!input.trim().equals("")))  {
												final File target = new File(fileItem.file.getParent(), input);
												// Never overwrites: an existing target only produces
												// a message.
												if (!target.exists()) {
													if (fileItem.file.renameTo(target)) {
														FileManager.scanMedia(getContext());
														// Rereads the folder, so the file appears under its
														// new name and in its new sort position.
														refresh();
													} else {
														mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_failed));
													}
												} else {
													mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_exists));
												}
											}
										}
									});
								}
							});
							listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
								public void run() {
									mDialog.hideCustom();
									// Removes the file and rereads the folder; this action asks
									// for no confirmation.
									Storage.removeFiles(gal);
									refresh();
									FileManager.scanMedia(getContext());
								}
							});
							listLayout.addLine(R.string.info, new Runnable() {
								public void run() {
									mDialog.hideCustom();
									FileManager.showInfo(mDialog, fileItem.file);
								}
							});
							mDialog.showCustom(listLayout, null, false);
						}
					});
				}
				return convertView;
			}
			@Override
			public int getCount() {
				return list == null ? 0 : list.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position, not the FileItem, because getView binds rows from list
				// directly.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		
		mListView = new ListView(mDialog.context);
		mListView.setAdapter(mAdapter);
		
		addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
	}
	
	/**
	 * Lists the user's gallery root. If listFiles returns null because the folder is missing or
	 * unreadable, the list is treated as empty. Only names ending in .gam or .gal, ignoring case,
	 * are kept, and the result is sorted with FileView's comparator in mode 0.
	 */
	private void readList() {
		File f = null;
		String root = Storage.getGalRoot(mDialog.upLayout.user.id);
		f = new File(Uri.parse(root).getPath());
		File[] childs = f.listFiles();
		list.clear();
		if (childs == null) childs = new File[0];
		for(int i = 0 ; i < childs.length;i++) {
			File child = childs[i];
			String name = child.getName();
			if (name != null && (name.toLowerCase().trim().endsWith(".gam") || name.toLowerCase().trim().endsWith(".gal"))) {
				FileView.FileItem item = new FileView.FileItem();
				item.file  = child;
				item.filename = child.getName();
				item.isParent = false;
				list.add(item);
			}
		}
    	Collections.sort(list, new FileView.CompratorForFileItem(0));
	}
	
	public void refresh() {
		readList();
		mAdapter.notifyDataSetChanged();
	}
	
	public int size() {
		return list == null ? 0 : list.size();
	}
	
}
