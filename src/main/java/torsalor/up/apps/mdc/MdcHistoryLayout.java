/*
 * Shows the .mdc and .mdm files from the user's MDC folder as a list inside an MdcMaker dialog.
 * readList() fills the shared list, and the adapter turns each entry into a FileView with a tap
 * action and a motion-event menu. Tapping a .mdm file parses it into MdcItems and hands them to
 * the dialog's loadStatus; tapping any other file loads it in the browser. The menu offers share
 * (for .mdc only), save as, rename, delete and info. Rename and delete call refresh(), which
 * rereads the folder and notifies the adapter.
 */
package torsalor.up.apps.mdc;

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

public class MdcHistoryLayout extends FrameLayout{
	
	/**
	 * Supplies the context, browser, user and message, prompt and progress dialogs for every
	 * action in this list.
	 */
	private final MdcMaker mDialog;
	
	private final ListView mListView;
	private final BaseAdapter mAdapter;
	
	/**
	 * Sorted file entries in folder order; the adapter indexes into it by position, so it must
	 * only change together with notifyDataSetChanged().
	 */
	private final ArrayList<FileView.FileItem> list = new ArrayList<FileView.FileItem>();
	
	public MdcHistoryLayout(final MdcMaker dialog){
		super(dialog.context);
		mDialog = dialog;
		// The list is read before the adapter and ListView exist, so the first layout already sees
		// the files.
		readList();
		
		mAdapter = new BaseAdapter(){
			@Override public int getCount(){
				return (list == null) ? 0 : list.size();
			}
			@Override public Object getItem(int position){
				// Returns the position, not the FileItem; callers must look up list themselves.
				return position;
			}
			@Override public long getItemId(int position){
				return position;
			}
			@Override public View getView(final int position, View convertView, ViewGroup parent){
				final View view;//must be final variable
				// Only FileViews are ever created here, which makes the cast of a recycled
				// convertView below valid.
				if (convertView == null){
					view = new FileView(mDialog.upLayout.getBrowser());
				}else{
					view = convertView;
				}
				if (list != null){
					final FileView.FileItem fileItem = list.get(position);
					final FileView itemView = (FileView) view;
					itemView.set(fileItem);
					itemView.setRunnable(new Runnable(){
						@Override public void run(){
							final String mdc = "file://" + fileItem.file.getAbsolutePath();							
							// In a .mdm file each non-blank line is one item of ";"-separated
							// key=value pairs; "name=A;url=B;type=mp3" gives an item named A with
							// url B and type mp3. Every field except type is unescaped.
							if (mdc.toLowerCase().trim().endsWith(".mdm")){//.mdm is an Mdc Maker file
								final byte[] bytes = Utilities.getContent(mdc);
								if (bytes == null || bytes.length == 0) return;
								
								// The bytes are decoded with the platform default charset.
								final String[] lines = new String(bytes).split("\n");										
								final ArrayList<MdcItem> items = new ArrayList<MdcItem>();
								for (int i = 0; i < lines.length; i++){
									if (lines[i].trim().equals("")) continue;
									final HashMap<String, String> line = Utilities.string2map(lines[i], ";", "=", false);
									final MdcItem item = new MdcItem();
									item.name = Escape.unescape(line.get("name"));
									item.description = Escape.unescape(line.get("description"));
									item.url = Escape.unescape(line.get("url"));
									item.thumbnail = Escape.unescape(line.get("thumbnail"));
									item.link = Escape.unescape(line.get("link"));
									item.length = Escape.unescape(line.get("length"));
									item.type = line.get("type");								
									items.add(item);
								}
								
								final String savePath = mdc.substring(0, mdc.lastIndexOf("/"));
								final String saveName = mdc.substring(mdc.lastIndexOf("/") + 1);
								mDialog.loadStatus(savePath, saveName, items);
								
							}else{//otherwise load it in the browser
								mDialog.upLayout.getBrowser().function.load(mdc);
							}
						}
					}, new UpDialog.OnMotionEvent(){
						@Override public void run(MotionEvent event){
							final String gal = "file://" + fileItem.file.getAbsolutePath();
							final UpListLayout listLayout = new UpListLayout(mDialog.getContext());
							// Only .mdc files get a share entry; .mdm files get the other four
							// actions only.
							if (gal.toLowerCase().trim().endsWith(".mdc")){
								listLayout.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable(){
									@Override public void run(){
										mDialog.hideCustom();
										ShareList.share(mDialog.upLayout, ShareContent.getSingleFileShareContent(mDialog.upLayout.user, gal));
									}
								});
							}
							listLayout.addLine(R.string.saveas, new Runnable(){
								@Override public void run(){
									mDialog.hideCustom();
									final UpSaveAs saveAs = new UpSaveAs(mDialog.upLayout.getBrowser(), mDialog.upLayout.user);
									// The save dialog opens at the SD card root with the current
									// filename filled in.
									saveAs.start(Storage.getSdCardRoot(), "", fileItem.filename, new Runnable(){
										@Override public void run(){
											final String newFilename = saveAs.getFilename().trim();
											// Checks run in order: blank name, then an extension
											// that saveAs rejects, then the copy.
											if (newFilename.equals("")){
												mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_blank));
											}else if (!saveAs.isValidFile(newFilename)){
												mDialog.showMessage(mDialog.context.getString(R.string.help_savefile_invalidext));
											}else{
												final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
												// The copy runs off the UI thread; it is built once
												// so the confirmed path and the direct path start
												// the same work.
												final Thread thread = new Thread(){
													@Override public void run(){
														if (Storage.copyFiles(gal, "file://" + target.getAbsolutePath())){
															mDialog.hideProgress();
															mDialog.showMessage(mDialog.context.getString(R.string.msg_save_succeed));
															FileManager.scanMedia(getContext());
														}else{
															mDialog.hideProgress();
															mDialog.showMessage(mDialog.context.getString(R.string.msg_save_failed));
														}
													}
												};
												// If the target exists, the copy waits for
												// confirmation; if the user declines, the thread is
												// never started and nothing is written.
												if (target.exists()){
													mDialog.showConfirm(mDialog.context.getString(R.string.help_copyfile_exists), new Runnable(){
														@Override public void run(){
															mDialog.showProgress(mDialog.context.getString(R.string.msg_save_ongoing));
															thread.start();
														}
													});
												}else{
													mDialog.showProgress(mDialog.context.getString(R.string.msg_save_ongoing));
													thread.start();
												}
											}
										}
									});
								}
							});
							listLayout.addLine(R.string.rename, new Runnable(){
								@Override public void run(){
									mDialog.hideCustom();
									mDialog.showPrompt(mDialog.context.getString(R.string.help_rename), fileItem.file.getName(), true, new UpDialog.OnPromptReturn(){
										@Override public void run(String input){
											// Blank input is ignored. The new name stays in the
											// same folder, and an existing file is never
											// overwritten.
											if (input == null || input.trim().equals("")) return;
											final File target = new File(fileItem.file.getParent(), input);
											if (target.exists()){
												mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_exists));
												return;
											}
											if (fileItem.file.renameTo(target)){
												FileManager.scanMedia(getContext());
												refresh();
											}else{
												mDialog.showMessage(mDialog.context.getString(R.string.msg_renamefile_failed));
											}
										}
									});
								}
							});
							listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable(){
								@Override public void run(){
									mDialog.hideCustom();
									// Deletes without confirmation, then rereads the list and
									// rescans media.
									Storage.removeFiles(gal);
									refresh();
									FileManager.scanMedia(getContext());
								}
							});
							listLayout.addLine(R.string.info, new Runnable(){
								@Override public void run(){
									mDialog.hideCustom();
									FileManager.showInfo(mDialog, fileItem.file);
								}
							});							
							mDialog.showCustom(listLayout, null, false);
						}
					});
				}
				return view;
			}
		};
		
		mListView = new ListView(mDialog.context);
		mListView.setAdapter(mAdapter);
		this.addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	private void readList(){
		final String root = Storage.getMdcRoot(mDialog.upLayout.user.id);
		final File file = new File(Uri.parse(root).getPath());
		final File[] childs = file.listFiles();
		list.clear();
		// listFiles() returns null when the folder is missing or unreadable, and then the list
		// stays empty.
		if (childs == null) return;
		for (int i = 0; i < childs.length; i++){
			final File child = childs[i];
			final String name = child.getName();
			// The extension check ignores case and surrounding spaces, so "A.MDC" is listed; other
			// files and folders are skipped.
			if (name == null || (!name.toLowerCase().trim().endsWith(".mdc") && !name.toLowerCase().trim().endsWith(".mdm"))) continue;
			final FileView.FileItem item = new FileView.FileItem();
			item.file = child;
			item.filename = child.getName();
			item.isParent = false;
			list.add(item);
		}
		Collections.sort(list, new FileView.CompratorForFileItem(0));
	}
	
	public void refresh(){
		readList();
		mAdapter.notifyDataSetChanged();
	}
	
	public int size(){
		return (list == null) ? 0 : list.size();
	}
	
}
