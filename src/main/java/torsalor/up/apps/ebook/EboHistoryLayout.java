package torsalor.up.apps.ebook;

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

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.apps.filemanager.FileManager;
import torsalor.up.apps.filemanager.FileView;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class EboHistoryLayout extends FrameLayout {

	/**
	 * Supplies the context, browser, user and every dialog this layout shows.
	 */
	private final EboMaker mDialog;
	
	private final BaseAdapter mAdapter;
	private final ListView mListView;
    
	public EboHistoryLayout(final EboMaker dialog) {
		super(dialog.context);
		mDialog = dialog;
		// Runs before the adapter exists. list is already set because field initialisers run
		// before the rest of the constructor body.
		readList();
		this.mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as FileViews, and new rows are created with the
				// browser.
				if (convertView == null) convertView = new FileView(mDialog.upLayout.getBrowser());
				if (list == null) return convertView;
				final FileView view = (FileView) convertView;
				final FileView.FileItem fileItem = list.get(position);
				view.set(fileItem);
				final String ebo = "file://" + fileItem.file.getAbsolutePath();
				view.setRunnable(new Runnable() {
					@Override
					public void run() {
						mDialog.upLayout.getBrowser().function.load(ebo);
					}
				}, new UpDialog.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						UpListLayout listMenu = new UpListLayout(mDialog.getContext());
						// Sharing appears only for paths ending in .ebo, a test readList already
						// applies to every listed file.
						if (ebo.toLowerCase().trim().endsWith(".ebo")) {
							listMenu.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable() {
								@Override
								public void run() {
									mDialog.hideCustom();
									ShareList.share(
											mDialog.upLayout, 
											ShareContent.getSingleFileShareContent(mDialog.upLayout.user, ebo));
								}
							});
						}
						listMenu.addLine(R.string.saveas, new Runnable() {
							@Override
							public void run() {
								mDialog.hideCustom();
								final UpSaveAs upSaveAs = new UpSaveAs(mDialog.upLayout.getBrowser(), mDialog.upLayout.user);
								// The save-as picker starts at the SD card root and is prefilled
								// with the file's current name.
								upSaveAs.start(Storage.getSdCardRoot(), "", fileItem.filename, new Runnable() {
									@Override
									public void run() {
										String filenameNew = upSaveAs.getFilename().trim();
										// A blank name, or one that UpSaveAs rejects, shows a
										// message and stops here.
										if (filenameNew.equals("")) {
											mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_blank));
										} else if (!upSaveAs.isValidFile(filenameNew)) {
											mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_invalidext));
										} else {
											// The target is the chosen directory plus the new
											// name, converted from a URI to a file path.
											final File file = new File(Uri.parse(upSaveAs.getSelection() + "/" + filenameNew).getPath());
											// Copying runs on its own thread after the progress
											// indicator is shown. When it ends, progress is hidden
											// and success or failure is reported, with a media
											// rescan only on success.
											final Thread thread = new Thread() {
												@Override
												public void run() {
													if (Storage.copyFiles(ebo, "file://" + file.getAbsolutePath())) {
														mDialog.hideProgress();
														mDialog.showMessage(mDialog.context.getString(R.string.msg_save_succeed));
														FileManager.scanMedia(getContext());
													} else {
														mDialog.hideProgress();
														mDialog.showMessage(mDialog.context.getString(R.string.msg_save_failed));
													}
												}
											};
											// An existing target asks for confirmation first, and
											// the thread is started only from that confirmation.
											if (file.exists()) {
												mDialog.showConfirm(mDialog.context.getString(R.string.help_copyfile_exists), new Runnable() {
													@Override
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
						listMenu.addLine(R.string.rename, new Runnable() {
							@Override
							public void run() {
								mDialog.hideCustom();
								mDialog.showPrompt(
										mDialog.context.getString(R.string.help_rename), 
										fileItem.file.getName(), true, 
										new UpDialog.OnPromptReturn() {
									@Override
									public void run(String input) {
										// Null or blank input does nothing.
										if (input == null || input.trim().equals("")) return;
										// The new name stays in the same directory. An existing
										// name is refused rather than overwritten, and a failed
										// renameTo shows a message instead of refreshing.
										File target = new File(
												fileItem.file.getParent(), input);
										if (target.exists()) {
											mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_exists));
										} else {
											if (fileItem.file.renameTo(target)) {
												FileManager.scanMedia(getContext());
												refresh();
											} else mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_failed));
										}
									}
								});
							}
						});
						listMenu.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
							@Override
							public void run() {
								mDialog.hideCustom();
								// Deletes by URL without confirmation, then rereads the list
								// before rescanning media.
								Storage.removeFiles(ebo);
								refresh();
								FileManager.scanMedia(getContext());
							}
						});
						listMenu.addLine(R.string.info, new Runnable() {
							@Override
							public void run() {
								mDialog.hideCustom();
								FileManager.showInfo(mDialog, fileItem.file);
							}
						});
						mDialog.showCustom(listMenu, null, false);
					}
				});
				return view;
			}
			@Override
			public int getCount() {
				return list == null ? 0 : list.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the FileItem.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		mListView = new ListView(mDialog.context);
		mListView.setAdapter(this.mAdapter);
		this.addView(mListView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	private final ArrayList<FileView.FileItem> list = new ArrayList<FileView.FileItem>();
	/**
	 * Rebuilds list from the top level of the ebo root. If listFiles returns null, as for a
	 * missing or unreadable directory, the list is left empty. Only names ending in .ebo, ignoring
	 * case and surrounding spaces, are kept.
	 */
	private void readList() {
		String rootString = Storage.getEboRoot(mDialog.upLayout.user.id);
		File root = new File(Uri.parse(rootString).getPath());
		File[] files = root.listFiles();
		list.clear();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String filename = file.getName();
			if (filename == null) continue;
			if (!filename.toLowerCase().trim().endsWith(".ebo")) continue;
			FileView.FileItem fileItem = new FileView.FileItem();
			fileItem.file = file;
			fileItem.filename = file.getName();
			fileItem.isParent = false;
			list.add(fileItem);
		}
		// Sorted with the FileView comparator built with argument 0.
		Collections.sort(list, new FileView.CompratorForFileItem(0));
	}
	
	public void refresh() {
		readList();
		// notifyDataSetChanged makes the ListView query getCount and getView again against the
		// rebuilt list.
		mAdapter.notifyDataSetChanged();
	}
	
	public int size() {
		return list == null ? 0 : list.size();
	}
}
