/*
 * Builds a dialog in which the user gathers media files into an ordered list, edits each entry's
 * text and picture, and then either saves the list as a plain .mdm text file or packs it into a
 * .mdc archive. start parses an .mdm file into MdcItem objects and opens the dialog. loadStatus
 * fills the dialog from that file. The header, content, footer and button views come from the set*
 * overrides, which assign history, items, listAdapter, filename and config; the constructor body
 * uses these, so those overrides must run first. generate checks the name and starts
 * generateThread on a worker thread. That thread writes a Base64 index, encodes the pictures and
 * media with a key derived from the index, zips everything and removes the temporary folder. The
 * item list, itemToBeOrder, coverPath, coverTime and the password row's displayed text are the
 * state shared by these steps.
 */
package torsalor.up.apps.mdc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.multimedia.TorsalorImage;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * The setup panel (config) and the history panel are kept mutually exclusive: each handler that
 * shows one of them hides the other first.
 */
public class MdcMaker extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:mdcmaker";
	/**
	 * Comma-separated list handed to the multi-file selector; each picked item's type is its file
	 * extension, so item types come from this list.
	 */
	public static final String EXTENSIONS = "mp4,mp3,ebo,gal,mdc";
	
	/**
	 * Number of leading bytes that encode shifts in cover and thumbnail images; it is also written
	 * into the index header as ensize.
	 */
	public static final int ensize = 256;
	/**
	 * Pictures with more than 512 * 512 = 262144 pixels are scaled, with the longer side passed to
	 * scale as 512; for example, 1024x768 is scaled by width and 600x900 by height.
	 */
	public static final int THUMBNAIL_SIZE = 512;
	
	/**
	 * Opens an empty maker with no list loaded.
	 */
	public static void start(UpLayout upLayout){
		start(upLayout, null);
	}
	
	/**
	 * Reads an .mdm file saved by saveStatus. Each newline-separated line becomes one MdcItem
	 * whose key=value pairs are split on ";" and "=". Every value except type is unescaped. If the
	 * content cannot be read (null), an empty maker opens instead.
	 */
	public static void start(UpLayout upLayout, String mdm){
		if (mdm == null){
			new MdcMaker(upLayout, null, null, null);
		} else {
			final byte[] data = Utilities.getContent(mdm);
			if (data != null) {
				final String[] lines = new String(data).split("\n");
				ArrayList<MdcItem> items = new ArrayList<MdcItem>();
				for (int i = 0; i < lines.length; i++) {
					HashMap<String, String> line = Utilities.string2map(lines[i], ";", "=", false);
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
				// The path is split at its last slash, so /sd/mdc/trip.mdm gives savePath /sd/mdc
				// and saveName trip.mdm; loadStatus later strips the extension to fill the name
				// field.
				final String savePath = mdm.substring(0, mdm.lastIndexOf("/"));
				final String saveName = mdm.substring(mdm.lastIndexOf("/") + 1);
				new MdcMaker(upLayout, savePath, saveName, items);
			} else {
				new MdcMaker(upLayout, null, null, null);
			}
		}
	}
	
	/**
	 * A dismiss request closes the innermost open layer first: the setup panel, then history, then
	 * reorder mode. Only when none of these is open is the dialog itself dismissed, so repeated
	 * requests step out one layer at a time.
	 */
	private MdcMaker(UpLayout upLayout, String savePath, String saveName, ArrayList<MdcItem> mdcItems) {
		super(upLayout, false);
		setDismissRunnable(new Runnable(){
			@Override public void run() {
				if (config.getVisibility() == View.VISIBLE) {
					config.setVisibility(View.GONE);
				} else if (history.getVisibility() == View.VISIBLE) {
					history.setVisibility(View.GONE);
				} else if (itemToBeOrder >= 0) {
					itemToBeOrder = -1;
					frame.buttons.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
					frame.postInvalidate();
				} else {
					dismiss();
				}
			}
		});
		if (mdcItems != null){
			loadStatus(savePath, saveName, mdcItems);
		}
		// Help is shown when the history layout reports no entries.
		if (history.size() == 0) showMessage(context.getString(R.string.mdc_help));
	}
	
	/**
	 * Drop-down menu; each action closes the drop-down before doing its work.
	 */
	@Override protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.history_save, new Runnable(){
			@Override public void run() {
				hideCustom();
				saveStatus();
			}
		});
		listLayout.addLine(R.string.media_clear, new Runnable(){
			@Override public void run() {
				hideCustom();
				// Empties only the item list; the name, cover, cover mode and password settings
				// keep their values.
				items.clear();
				listAdapter.notifyDataSetChanged();
			}
		});
		listLayout.addLine(R.string.history_clear, new Runnable(){
			@Override public void run() {
				hideCustom();
				showProgress(context.getString(R.string.msg_deletefile_progress));
				// Deleting runs on a worker thread behind a progress message. The panel changes
				// are posted back with runOnUiThread because views are changed on the UI thread.
				// saveStatus writes its .mdm files under this same root, so they are removed too.
				new Thread() { 
					@Override public void run() {
						Storage.removeFiles(Storage.getMdcRoot(upLayout.user.id)); 
						hideProgress();
						((Activity)context).runOnUiThread(new Runnable(){
							@Override public void run() {
								config.setVisibility(View.GONE);
								history.setVisibility(View.VISIBLE);
								history.refresh();
							}
						});
					}
				}.start();
			}
		});
		listLayout.addLine(R.string.help, new Runnable(){
			@Override public void run() {
				hideCustom();
				showMessage(context.getString(R.string.mdc_help));
			}
		});
		return listLayout;
	}
	@Override protected void setTitle(TextView title) {
		title.setText(R.string.mdc_maker);
	}
	
	/**
	 * Creates the history panel hidden. The header row toggles it, and opening it hides the setup
	 * panel.
	 */
	@Override protected void setHeader(final LinearLayout header) {
		history = new MdcHistoryLayout(this);
		history.setVisibility(View.GONE);
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(new UpLineLayout(context, null, context.getString(R.string.viewhistory), R.drawable.next, new Runnable() {
			@Override public void run() {
				if (history.getVisibility() == View.GONE) {
					config.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
				} else {
					history.setVisibility(View.GONE);
				}
			}
		}));
		header.addView(new UpLine(context));
		header.addView(history);
		header.addView(new UpLine(context));
	}
	
	private LinearLayout config;
	private MdcHistoryLayout history;
	private UpLineInput filename;
	/**
	 * The password row keeps the chosen mode or the static password only as its displayed value
	 * text, which generateThread reads back.
	 */
	private UpLineLayout cover, coverDisappear, password;
	
	private BaseAdapter listAdapter;
	private ArrayList<MdcItem> items;
	private ListView listView;
	/**
	 * The adapter reads the field items on each call, so when loadStatus swaps in a new list, the
	 * next notifyDataSetChanged shows it.
	 */
	@Override protected void setContent(final LinearLayout content) {
		items = new ArrayList<MdcItem>();
		listView = new ListView(context);
		listView.setBackgroundColor(ShareList.BG);
		listAdapter = new BaseAdapter() {
			@Override public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new MdcMakerItem(context);
				final MdcItem item = items.get(position);
				// Three row states. In normal mode, a row's body opens editItem and its picture
				// opens editImage. In reorder mode, the row being moved gets no actions, and the
				// row just above it is bound with the one-argument setItem. Every other row gets a
				// drop action, because dropping onto either of those two rows would leave the
				// order unchanged.
				if (itemToBeOrder < 0) {
					((MdcMakerItem)convertView).setItem(item, new Runnable() {
						@Override public void run() {
							editItem(position);
						}
					}, new Runnable() {
						@Override public void run() {
							editImage(position);
						}
					});
				} else if (itemToBeOrder == position){
					((MdcMakerItem)convertView).setItem(item, null, null);
				} else if (itemToBeOrder == position + 1){
					((MdcMakerItem)convertView).setItem(item, null);
				} else {
					((MdcMakerItem)convertView).setItem(item, new Runnable() {
						@Override public void run() {
							// This is checked again at tap time because the row was bound earlier
							// and itemToBeOrder may have changed since.
							if (itemToBeOrder != position && itemToBeOrder != position + 1) {
								final int i;
								// The moved item lands just after the tapped row. With A B C D,
								// moving B (1) and tapping D (3) gives i=3; removing B leaves A C
								// D, and inserting at 3 gives A C D B. Moving D (3) and tapping A
								// (0) gives i=1, which yields A D B C. When the item moves down,
								// its removal shifts the later rows down by one, so i=position
								// already points after the tapped row.
								if (itemToBeOrder < position) {
									i = position;
								} else {
									i = position + 1;
								}
								final MdcItem tmp = items.get(itemToBeOrder);
								items.remove(itemToBeOrder);
								items.add(i, tmp);
								itemToBeOrder = -1;
								frame.buttons.setVisibility(View.VISIBLE);
								listAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				return convertView;
			}
			@Override public int getCount() {
				return items.size();
			}
			@Override public Object getItem(int position) {
				// Returns the position itself rather than the MdcItem.
				return position;
			}
			@Override public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(listAdapter);
		listView.setDividerHeight(0);
		content.setBackgroundColor(ShareList.BG);
		content.setPadding(0, 0, 0, 0);
		content.addView(listView);
	}
	/**
	 * Builds the hidden setup panel: an archive name input (prefilled with the mdc_new text), the
	 * cover picture, the cover mode and the password mode.
	 */
	@Override protected void setFooter(final LinearLayout footer) {
		config = new LinearLayout(context);
		config.setBackgroundColor(Color.TRANSPARENT);
		config.setOrientation(LinearLayout.VERTICAL);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		filename = new UpLineInput(context, context.getString(R.string.mdc_name), "", context.getString(R.string.mdc_new), InputType.TYPE_CLASS_TEXT);
		
		// Choosing "none" sets coverPath to null, so generateThread writes no cover file. Choosing
		// a photo takes a single jpg, jpeg or png from one folder, keeps the selector's path
		// string in coverPath and shows only its file name.
		cover = new UpLineLayout(context, context.getString(R.string.coverimage), context.getString(R.string.coverimage_none), R.drawable.next, new Runnable(){
			@Override public void run() {
				UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.coverimage_none, new Runnable(){
					@Override public void run() {
						hideCustom();
						coverPath = null;
						cover.setValue(context.getString(R.string.coverimage_none));
					}
				});
				listLayout.addLine(R.string.selectphoto, new Runnable(){
					@Override public void run() {
						hideCustom();
						final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
						fileSelector.setExtensions("jpg,jpeg,png");
						fileSelector.setMulptipleSelection(false);
						fileSelector.setCrossFolderSelection(false);
						fileSelector.start(currentPath, "", new Runnable(){
							@Override public void run() {
								coverPath = fileSelector.getSelectionList().get(0);
								cover.setValue(new File(Uri.parse(coverPath).getPath()).getName());
							}
						});
					}
				});
				showCustom(listLayout, null, false);
			}
		});
		
		// coverTime -1 means no automatic cover mode. A typed value is parsed with -1 as the
		// fallback. Zero, negative or unparsable input shows the "none" label, but coverTime keeps
		// the parsed number; for example, "0" leaves coverTime at 0, which is written into the
		// index header. Blank input keeps the prompt open.
		coverDisappear = new UpLineLayout(context, context.getString(R.string.covermode), context.getString(R.string.covermode_none), R.drawable.next, new Runnable(){
			@Override public void run() {
				UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.covermode_none, new Runnable(){
					@Override public void run() {
						coverTime = -1;
						coverDisappear.setValue(context.getString(R.string.covermode_none));
						hideCustom();
					}
				});
				listLayout.addLine(R.string.covermode_auto, new Runnable(){
					@Override public void run() {
						showPrompt(context.getString(R.string.covermode_auto_time), "", true, new OnPromptReturn(){
							@Override public void run(String input) {	
								final String s = input.trim();
								if (s.length() > 0){
									coverTime = Utilities.getInt(s, -1);
									if (coverTime <= 0){
										coverDisappear.setValue(context.getString(R.string.covermode_none));
									} else {
										coverDisappear.setValue(coverTime + context.getString(R.string.covermode_auto_time_hint));
									}
									hideCustom();
								}
							}
						});
					}
				});
				showCustom(listLayout, null, false);
			}
		});
		
		// generateThread recognises the none and dynamic modes by comparing this row's displayed
		// text with those label strings, ignoring case. Any other text is taken as a static
		// password, so a typed password that matches a label is read back as that mode.
		password = new UpLineLayout(context, context.getString(R.string.mdc_password), context.getString(R.string.gal_config_password_none), R.drawable.next, new Runnable(){
			@Override public void run() {
				final UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.gal_config_password_none, new Runnable(){
					@Override public void run() {
						password.setValue(context.getString(R.string.gal_config_password_none));
						hideCustom();
					}
				});
				listLayout.addLine(R.string.gal_config_password_static, new Runnable(){
					@Override public void run() {
						showPrompt(context.getString(R.string.gal_config_password_hint), "", true, new OnPromptReturn(){
							@Override public void run(String input) {
								final String s = input.trim();
								// Blank input leaves the prompt open and the current value
								// unchanged.
								if (s.length() > 0){
									password.setValue(s);
									hideCustom();
								}
							}
						});
					}
				});
				listLayout.addLine(R.string.gal_config_password_dynamic, new Runnable(){
					@Override public void run() {
						password.setValue(context.getString(R.string.gal_config_password_dynamic));
						hideCustom();
					}
				});
				showCustom(listLayout, null, false);
			}
		});
		
		config.addView(new UpLine(context));
		config.addView(filename, params);
		config.addView(new UpLine(context));
		config.addView(cover, params);
		config.addView(new UpLine(context));
		config.addView(coverDisappear, params);
		config.addView(new UpLine(context));
		config.addView(password, params);
		config.setVisibility(View.GONE);
		
		footer.setBackgroundColor(Color.WHITE);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(config, params);
	}
	
	@Override protected void setButtons(final LinearLayout buttons) {
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		// Adds one item per selected path, picked across folders from the EXTENSIONS types. The
		// default name is the file name without its last extension, so song.final.mp3 gives
		// song.final. Audio items take the title tag as the name when it is non-empty, and artist
		// and album joined by <br> as the description. Video items take the resolution as the
		// description.
		buttonsLayout.addButton(R.string.selectfile, new Runnable(){
			@Override public void run() {
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				fileSelector.setMulptipleSelection(true);
				fileSelector.setCrossFolderSelection(true);
				fileSelector.start(currentPath, "", new Runnable(){
					@Override public void run() {
						final ArrayList<String> list = fileSelector.getSelectionList();
						// With nothing selected, the list and the panels are left as they were.
						if (list.size() == 0) return;
						for (int i = 0; i < list.size(); i++) {
							final MdcItem item = new MdcItem();
							item.url = list.get(i);
							item.type = Utilities.getExtension(item.url);
							String defaultName = item.url.substring(item.url.lastIndexOf("/") + 1);
							if (defaultName.contains(".")) defaultName = defaultName.substring(0, defaultName.lastIndexOf("."));
							item.name = defaultName;
							Bitmap thumbnailBitmap = null;
							if (item.isAudio()) {
								final FileListeners.AudioInfo info = new FileListeners.AudioInfo(context, item.url);
								thumbnailBitmap = info.getThumbnail();
								item.length = Storage.millis2string(context, info.duration);
								if ((info.title != null) && (!info.title.equals(""))) item.name = info.title;
								item.description = context.getString(R.string.media_artist) + ": " + info.artist;
								item.description += "<br>";
								item.description += context.getString(R.string.media_album) + ": " + info.album;
							} else if (item.isVideo()) {
								final FileListeners.VideoInfo info = new FileListeners.VideoInfo(context, item.url);
								thumbnailBitmap = info.getThumbnail();
								item.length = Storage.millis2string(context, info.duration);
								if ((info.resolution != null) && (!info.resolution.equals(""))) item.description = context.getString(R.string.resolution) + ": " + info.resolution;
							} else if (item.isEbo()) {
							} else if (item.isGal()) {
							} else if (item.isMdc()) {
							}
							if (thumbnailBitmap == null) {
								item.thumbnail = null;
							} else {
								// The cached thumbnail is named by the md5 of the source path, so
								// picking the same file again reuses the same cache file. A failed
								// save leaves the item without a thumbnail.
								String tPath = Storage.getCacheDir(upLayout.user.id) + "/" + Utilities.md5(item.url, true) +  "thumbnail.png";
								final boolean b = ImageViewer.saveBitmap(thumbnailBitmap, tPath);
								if (b) {
									item.thumbnail = tPath;
								} else {
									item.thumbnail = null;
								}
							}
							items.add(item);
						}
						config.setVisibility(View.GONE);
						history.setVisibility(View.GONE);
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Toggles the setup panel; opening it hides history first.
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SETUP, new Runnable() {
			@Override
			public void run() {
				if (config.getVisibility() == View.VISIBLE){
					config.setVisibility(View.GONE);
				} else {
					history.setVisibility(View.GONE);
					config.setVisibility(View.VISIBLE);
				}
			}
		});
		buttonsLayout.addButton(R.string.generate, new Runnable(){
			@Override public void run() {
				generate();
			}
		});
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	/**
	 * Index of the item being moved, or -1 when not reordering. The reorder action sets it and
	 * hides the bottom buttons. A drop or a dismiss clears it and shows the buttons again.
	 */
	private int itemToBeOrder = -1;
	/**
	 * The position comes from when the row was bound; the item is fetched now, so each menu action
	 * works on that same object.
	 */
	private void editImage(final int position) {
		config.setVisibility(View.GONE);
		final MdcItem item = items.get(position);
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.selectphoto, new Runnable(){
			@Override public void run() {
				hideCustom();
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions("jpg,jpeg,png");
				fileSelector.setMulptipleSelection(false);
				fileSelector.setCrossFolderSelection(false);
				fileSelector.start(currentPath, "", new Runnable(){
					@Override public void run() {
						// The picked photo path becomes the thumbnail directly. Because it lies
						// outside the cache folder, rotatePic copies it into the cache before any
						// transform.
						item.thumbnail = fileSelector.getSelectionList().get(0);
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		listLayout.addLine(R.string.rotate90, new Runnable(){
			@Override public void run() {
				rotatePic(item, 0);
				listAdapter.notifyDataSetChanged();
				hideCustom();
			}
		});
		listLayout.addLine(R.string.rotate270, new Runnable(){
			@Override public void run() {
				rotatePic(item, 1);
				listAdapter.notifyDataSetChanged();
				hideCustom();
			}
		});
		listLayout.addLine(R.string.fliph, new Runnable(){
			@Override public void run() {
				rotatePic(item, 2);
				listAdapter.notifyDataSetChanged();
				hideCustom();
			}
		});
		listLayout.addLine(R.string.flipv, new Runnable(){
			@Override public void run() {
				rotatePic(item, 3);
				listAdapter.notifyDataSetChanged();
				hideCustom();
			}
		});
		listLayout.addLine(R.string.reorder, new Runnable(){
			@Override public void run() {
				hideCustom();
				// A reorder needs at least one drop target. With two items, only item 0 can move,
				// because for item 1 the sole other row sits just above it and offers no drop.
				// With one item there is nothing to reorder.
				if ((items.size() > 2) || ((items.size() == 2) && (position == 0))){
					frame.buttons.setVisibility(View.GONE);
					itemToBeOrder = position;
					listAdapter.notifyDataSetChanged();
				}
			}
		});
		// Removes by the bound position; the refresh rebinds every row, so later rows get their
		// new positions.
		listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable(){
			@Override public void run() {
				items.remove(position);
				listAdapter.notifyDataSetChanged();
				hideCustom();
			}
		});
		showCustom(listLayout, null, false);
	}
	/**
	 * Opens a form for name, length, description and link; each title column is fixed at 90 pixels
	 * wide. Descriptions are stored with <br> and edited with newlines.
	 */
	private void editItem(final int position) {
		config.setVisibility(View.GONE);
		final MdcItem item = items.get(position);
		final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(90, LinearLayout.LayoutParams.WRAP_CONTENT);
		final UpLineInput name = new UpLineInput(context, context.getString(R.string.title), "", item.name, InputType.TYPE_CLASS_TEXT);
		name.titleView.setLayoutParams(titleParams);
		final String descStr = item.description.replace("<br>", "\n");
		final UpLineInput desc = new UpLineInput(context, context.getString(R.string.description), "", descStr, InputType.TYPE_CLASS_TEXT);
		desc.titleView.setLayoutParams(titleParams);
		desc.input.setSingleLine(false);
		desc.input.setMaxLines(8);
		final UpLineInput link = new UpLineInput(context, context.getString(R.string.link), "", item.link, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		link.titleView.setLayoutParams(titleParams);
		final UpLineInput length = new UpLineInput(context, context.getString(R.string.length), "", item.length, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		length.titleView.setLayoutParams(titleParams);
		
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final LinearLayout list = new LinearLayout(context);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setOrientation(LinearLayout.VERTICAL);
		list.addView(name, params);
		list.addView(new UpLine(context));
		list.addView(length, params);
		list.addView(new UpLine(context));
		list.addView(desc, params);
		list.addView(new UpLine(context));
		list.addView(link, params);
		list.addView(new UpLine(context));
		
		showCustom(list, new Runnable() {
			@Override public void run() {
				item.name = name.getValue().trim();
				// Carriage returns are dropped and newlines become <br>, so "a\r\nb" is stored as
				// "a<br>b".
				final String descStr = desc.getValue().trim().replace("\r", "").replace("\n", "<br>");
				item.description = descStr;
				item.length = length.getValue().trim();
				item.link = link.getValue().trim();
				if ((item.link.length() > 0) && (!item.link.contains(":"))) item.link = "http://" + item.link;
				listAdapter.notifyDataSetChanged();
				// Hides the soft keyboard, which the form's inputs may have opened, before the
				// form closes.
				final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
				hideCustom();
			}
		}, true);
	}
	
	/**
	 * Mode 0 rotates by 90, mode 1 by 270, and modes 2 and 3 call reverse with 1 and 0 for the two
	 * flips. Nothing happens without a thumbnail. A picture outside the user's cache folder, or
	 * one larger than 512 * 512 pixels, is first copied into the cache, scaled down if needed.
	 * Transforms therefore write only cache files, and later turns of the same item reuse the
	 * cached copy in place.
	 */
	private void rotatePic(MdcItem item, int mode) {
		if ((item.thumbnail != null) && (!item.thumbnail.trim().equals(""))) {
			final TorsalorImage r = new TorsalorImage(upLayout.getBrowser());
			Rect rect = r.getRect(item.thumbnail);
			if (rect.width() * rect.height() > THUMBNAIL_SIZE * THUMBNAIL_SIZE || !item.thumbnail.startsWith(Storage.getCacheDir(upLayout.user.id) + "/")) {
			Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.thumbnail, THUMBNAIL_SIZE);
			if (bitmap.getWidth() * bitmap.getHeight() > THUMBNAIL_SIZE * THUMBNAIL_SIZE) {
				if (bitmap.getWidth() > bitmap.getHeight()) {
					bitmap = r.scale(bitmap, THUMBNAIL_SIZE, 0);
				} else {
					bitmap = r.scale(bitmap, 0, THUMBNAIL_SIZE);
				}
			}
			// The copy keeps the text after the path's last dot, so /sd/pic.jpg becomes
			// <cacheDir>/<md5 of /sd/pic.jpg>.jpg.
			final String s = item.thumbnail.contains(".") ? item.thumbnail.substring(item.thumbnail.lastIndexOf(".")) : "";
			item.thumbnail = Storage.getCacheDir(upLayout.user.id) + "/" + Utilities.md5(item.thumbnail, true) + s;
			TorsalorImage.saveBitmap(upLayout.getBrowser(), bitmap, 90, item.thumbnail);
			bitmap.recycle();
			}
			if (mode == 0) {
				r.rotate(item.thumbnail, 90, 90);
			} else if (mode == 1) {
				r.rotate(item.thumbnail, 270, 90);
			} else if (mode == 2) {
				r.reverse(item.thumbnail, 1, 90);
			} else if (mode == 3) {
				r.reverse(item.thumbnail, 0, 90);
			}
		}
	}
	
	/**
	 * Starting folder for all three file selectors, taken once when the dialog is built.
	 */
	private final String currentPath = Storage.getSdCardRoot();
	
	/**
	 * An invalid name shows an error and opens the setup panel so it can be corrected. If the
	 * target .mdc already exists, the user must confirm; the old file is then deleted before
	 * building, and a failed delete stops with a message. The build itself runs on a new thread
	 * behind a progress message.
	 */
	private void generate() {
		final String mdcname = filename.getValue().trim();
		if (Storage.isValidFileName(mdcname) == false) {
			showMessage(context.getString(R.string.error_filename));
			history.setVisibility(View.GONE);
			config.setVisibility(View.VISIBLE);
			return;
		}
		final Runnable runnable = new Runnable() {
			@Override public void run() {
				config.setVisibility(View.GONE);
				history.setVisibility(View.GONE);
				showProgress(TorsalorLanguage.PROGRESS_ONGOING);
				new Thread() {
					@Override public void run() {
						generateThread(mdcname);
					}
				}.start();
			}
		};
		final String filepath = Storage.getMdcRoot(upLayout.user.id) + "/" + mdcname + ".mdc";
		final File file = new File(Uri.parse(filepath).getPath());
		if (file.exists()) {
			showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable() {
				@Override public void run() {
					if (!file.delete()) {
						showMessage(context.getString(R.string.msg_deletefile_failed) + mdcname);
					} else {
						runnable.run();
					}
				}
			});
		} else {
			runnable.run();
		}
	}
	/**
	 * Runs on a worker thread. The password modes are coded as 0 for none, 2 for dynamic and 1 for
	 * static; only the static mode carries a password text.
	 */
	private void generateThread(final String mdcname){
		final String dir = Storage.getNewMdcDir(upLayout.user.id);
		String passwordType = "", passwordText = null;
		final String pt = password.valueView.getText().toString();
		if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_none))) {
			passwordType = "0";
			passwordText = null;
		} else if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_dynamic))){
			passwordType = "2";
			passwordText = null;
		} else {
			passwordType = "1";
			passwordText = pt;
		}
		
		// The header is a query string. mdcid joins the user id and the last segment of the
		// temporary folder, so user 42 with folder .../abc gives 42.abc. Only the md5 of a static
		// password is written, never the password itself.
		String argu = "?mdcid=" + upLayout.user.id + "." + dir.substring(dir.lastIndexOf("/") + 1);
		argu += "&mdctitle=" + Escape.escape(mdcname);
		argu += "&userid=" + upLayout.user.id;
		argu += "&username=" + upLayout.user.name;
		argu += "&ensize=" + ensize;
		argu += "&coverTime=" + coverTime;
		argu += "&passwordType=" + passwordType;
		if (passwordText != null) {
			argu += "&password=" + Utilities.md5(passwordText, true);
		}
		
		// Item lines use the same fields as an .mdm file, but the thumbnail and url are replaced
		// by the md5 of their paths. Those hashes are also the file names inside the archive, and
		// the loop below relies on encodedThumbnail and encodedUrl being set here first.
		String config = "";
		for (int i = 0; i < items.size(); i++) {
			if (!config.equals("")) config += "\n";
			final MdcItem item = items.get(i);
			item.encodedThumbnail = (item.thumbnail == null || item.thumbnail.trim().equals("")) ? "" : Utilities.md5(item.thumbnail, true);
			item.encodedUrl = Utilities.md5(item.url, true);
			config += "type=" + item.type + ";name=" + Escape.escape(item.name) + ";description=" + Escape.escape(item.description) + ";thumbnail=" + item.encodedThumbnail + ";url=" + item.encodedUrl + ";link=" + Escape.escape(item.link) + ";length=" + Escape.escape(item.length);
		}
		String fileContent = argu + "\n" + config;
		
		// The key is the md5 of the plain index text, with the static password appended when there
		// is one. Changing any field therefore changes the key and every encoded byte. The
		// password must be supplied again to rebuild the key, since the index stores only its
		// hash.
		String key = Utilities.md5(fileContent, true);
		if (passwordText != null) key += passwordText;
		
		// The index is stored Base64-encoded and is the first file added to the archive.
		fileContent = Base64.encodeString(fileContent);
		
		final String indexFile = dir + "/index.mdc";
		boolean rtn = Utilities.putContent(indexFile, fileContent.getBytes());
		if (!rtn) {
			Storage.log("MdcMaker.generate", 1, "Writing index file error.", upLayout.user.id);
			hideProgress();
			showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing index file error.");
			return;
		}
		
		final ArrayList<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(new File(Uri.parse(indexFile).getPath()));
		final TorsalorImage r = new TorsalorImage(upLayout.getBrowser());
		
		// The cover is scaled by the same pixel rule, compressed in its source format, has its
		// first ensize bytes encoded with the key, and is saved as "cover" without an extension.
		// Any failure logs, hides the progress message, reports the error and stops the build.
		if (coverPath != null){
			try {
				final String c = dir + "/" + "cover";
				Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(coverPath, THUMBNAIL_SIZE);
				final Bitmap.CompressFormat format = TorsalorImage.getFormat(coverPath);
				if (bitmap.getWidth() * bitmap.getHeight() > THUMBNAIL_SIZE * THUMBNAIL_SIZE) {
					if (bitmap.getWidth() > bitmap.getHeight()) {
						bitmap = r.scale(bitmap, THUMBNAIL_SIZE, 0);
					} else {
						bitmap = r.scale(bitmap, 0, THUMBNAIL_SIZE);
					}
				}
				byte[] imageBytes = getBitmapBytes(bitmap, format, upLayout.user);
				imageBytes = encode(imageBytes, key, ensize, upLayout.user);
				rtn = Utilities.putContent(c, imageBytes);
				if (!rtn) {
					Storage.log("MdcMaker.generate", 1, "Writing cover file error:" + coverPath, upLayout.user.id);
					hideProgress();
					showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing cover file error: " + coverPath);
					return;
				} else {
					sourceFiles.add(new File(Uri.parse(c).getPath()));
					bitmap.recycle();
				}
			} catch (Exception e) {
				Storage.log("MdcMaker.generate", 1, "Writing cover file error:" + e.getLocalizedMessage() + "/" + coverPath, upLayout.user.id);
				hideProgress();
				showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing cover file error: " + e.getLocalizedMessage() + "/" + coverPath);
				return;
			}
		}
		
		for (int i = 0; i < items.size(); i++) {
			final MdcItem item = items.get(i);
			final File file = new File(Uri.parse(item.url).getPath());
			// A media file that is missing, is not a regular file or cannot be read stops the
			// build, and the message names its path.
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				hideProgress();
				showMessage(context.getString(R.string.mdc_help_fail) + "<br>" + context.getString(R.string.file_not_exists) + "<br>" + item.url);
				return;
			}
			if ((item.thumbnail != null) && (!item.thumbnail.trim().equals(""))) {
				final String thumbnail = dir + "/" + item.encodedThumbnail;
				final File thumbnailFile = new File(Uri.parse(thumbnail).getPath());
				// Items that share a thumbnail path hash to the same archive name. File equality
				// compares paths, so such a thumbnail is encoded and zipped once.
				if (!sourceFiles.contains(thumbnailFile)){
				try {
					Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.thumbnail, THUMBNAIL_SIZE);
					final Bitmap.CompressFormat format = TorsalorImage.getFormat(item.thumbnail);
					if (bitmap.getWidth() * bitmap.getHeight() > THUMBNAIL_SIZE * THUMBNAIL_SIZE) {
						if (bitmap.getWidth() > bitmap.getHeight()) {
							bitmap = r.scale(bitmap, THUMBNAIL_SIZE, 0);
						} else {
							bitmap = r.scale(bitmap, 0, THUMBNAIL_SIZE);
						}
					}
					byte[] imageBytes = getBitmapBytes(bitmap, format, upLayout.user);
					imageBytes = encode(imageBytes, key, ensize, upLayout.user);
					rtn = Utilities.putContent(thumbnail, imageBytes);
					if (!rtn) {
						Storage.log("MdcMaker.generate", 1, "Writing thumbnail file error:" + item.thumbnail, upLayout.user.id);
						hideProgress();
						showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing thumbnail file error: " + item.thumbnail);
						return;
					} else {
						sourceFiles.add(thumbnailFile);
						bitmap.recycle();
					}
				} catch (Exception e) {
					Storage.log("MdcMaker.generate", 1, "Writing thumbnail file error:" + e.getLocalizedMessage() + "/" + item.thumbnail, upLayout.user.id);
					hideProgress();
					showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing thumbnail file error: " + e.getLocalizedMessage() + "/" + item.thumbnail);
					return;
				}
				}
			}
			final String url = dir + "/" + item.encodedUrl;
			final File urlFile = new File(Uri.parse(url).getPath());
			// The same check for media: a file picked twice is encoded once and zipped once.
			final boolean contains = sourceFiles.contains(urlFile);
			try {
				if (!contains) {
					// Unlike the pictures, every byte of the media file is shifted, by the single
					// value key2plus(key).
					rtn = encodeVideo(item.url, url, key, ensize, upLayout.user);
					if (rtn == false) {
						Storage.log("MdcMaker.generate", 1, "Encrype video error:" + item.url, upLayout.user.id);
						hideProgress();
						showMessage(context.getString(R.string.mdc_help_fail) + "<br>Encrype video error:" + item.url);
						return;
					} else {
						sourceFiles.add(urlFile);
					}
				}
			} catch (Exception e) {
				Storage.log("MdcMaker.generate", 1, "Writing Writing video file error: " + e.getLocalizedMessage() + "/" + item.url, upLayout.user.id);
				hideProgress();
				showMessage(context.getString(R.string.mdc_help_fail) + "<br>Writing video file error: " + e.getLocalizedMessage() + "/" + item.url);
				return;
			}
		}
		// The archive goes next to the temporary folder as <name>.mdc. Files are zipped in this
		// order: index, cover, then each item's thumbnail and media. The temporary folder is
		// removed whether or not the zip succeeds.
		final String target = dir.substring(0, dir.lastIndexOf("/")) + "/" + mdcname + ".mdc";
		final File[] s = new File[sourceFiles.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = sourceFiles.get(i);
		rtn = GalMaker.zip(s, target, upLayout.user);
		Storage.removeFiles(dir);
		hideProgress();
		if (!rtn) {
			showMessage(context.getString(R.string.mdc_help_fail));
		} else {
			showMessage(context.getString(R.string.mdc_help_finish));
			((Activity)context).runOnUiThread(new Runnable(){
				@Override public void run() {
					// MdcMaker.this is needed because the local String named config shadows the
					// panel field.
					MdcMaker.this.config.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
					history.refresh();
				}
			});
		}
	}
	
	/**
	 * -1 means no automatic cover mode; the value is written into the index header either way.
	 */
	private int coverTime = -1;
	/**
	 * Null means no cover picture, and generateThread then skips the cover file.
	 */
	private String coverPath = null;
	
	/**
	 * The name field gets saveName without its last extension, so trip.mdm gives trip and trip
	 * stays trip. The list is replaced and the setup panel is opened. .mdm lines carry only item
	 * fields, so cover, cover mode and password keep their current values.
	 */
	public void loadStatus(String savePath, String saveName, ArrayList<MdcItem> mdcItems) {
		final String s = saveName.contains(".") ? saveName.substring(0, saveName.lastIndexOf(".")) : saveName;
		filename.setValue(s);
		if (mdcItems != null) {
			items = mdcItems;
			listAdapter.notifyDataSetChanged();
		}
		history.setVisibility(View.GONE);
		config.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Writes the list as plain escaped lines with full paths, with no header and no Base64, so
	 * start can parse it back line by line. An existing file of the same name needs confirmation
	 * first, and an invalid name opens the setup panel with an error.
	 */
	private void saveStatus() {
		final String mdmname = filename.getValue().trim();
		if (Storage.isValidFileName(mdmname)) {
			String config = "";
			for (int i = 0; i < items.size(); i++) {
				if (!config.equals("")) config += "\n";
				final MdcItem item = items.get(i);
				// A null thumbnail is written as an empty value; rotatePic and generateThread
				// treat an empty thumbnail the same as null.
				config += "type=" + item.type + ";name=" + Escape.escape(item.name) + ";description=" + Escape.escape(item.description) + ";url=" + Escape.escape(item.url) + ";thumbnail=" + Escape.escape(item.thumbnail == null ? "" : item.thumbnail) + ";link=" + Escape.escape(item.link) + ";length=" + Escape.escape(item.length);
			}
			final String fileContent = config;
			final String target = Storage.getMdcRoot(upLayout.user.id) + "/" + mdmname + ".mdm";
			final Runnable runnable = new Runnable() {
				@Override public void run() {
					boolean rtn = Utilities.putContent(target, fileContent.getBytes());
					if (!rtn) {
						showMessage(context.getString(R.string.msg_save_failed));
					} else {
						showMessage(context.getString(R.string.msg_save_succeed));
						history.refresh();
						MdcMaker.this.config.setVisibility(View.GONE);
						history.setVisibility(View.VISIBLE);
					}
				}
			};
			
			final File file = new File(Uri.parse(target).getPath());
			if (file.exists()) {
				showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
			} else {
				runnable.run();
			}
		} else {
			showMessage(context.getString(R.string.error_filename));
			history.setVisibility(View.GONE);
			config.setVisibility(View.VISIBLE);
		}
	}
	
	// Sum of the key's characters, reduced to a single byte shift.
	public static int key2plus(String key) {
		int plus = 0;
		for (int i = 0; i < key.length(); i++) {
			plus += key.charAt(i);
		}
		// For example, "abc" sums to 97+98+99 = 294, giving a shift of 38; the result always lies
		// in 0..255.
		return plus % 256;
	}
	
	// Shifts every byte in the range by plus.
	public static byte[] encodeVideo(byte[] source, int offset, int length, int plus) {
		for (int i = offset; i < offset + length; i++) {
			try {
				// source[i] is signed, so na starts in -128..127. The (byte) cast keeps only the
				// low 8 bits, so the result is (unsigned value + plus) mod 256; for example, 0xF0
				// (-16) plus 38 gives 22, which matches (240+38) mod 256.
				int na = source[i];
				na = na + plus;
				if (na > 255) na -= 256;
				source[i] = (byte) na;
			} catch (Exception e) {}
		}
		return source;
	}
	
	// Reverses encodeVideo by shifting every byte in the range back by plus.
	public static byte[] decodeVideo(byte[] source, long initOffset, int offset, int length, int plus) {
		for (int i = offset; i < offset + length; i++) {
			try {
				// For example, 22 minus 38 gives -16, whose low byte is 0xF0, the value the shift
				// by 38 started from.
				int na = source[i];
				na = na - plus;
				if (na < 0) na += 256;
				source[i] = (byte) na;
			} catch (Exception e) {}
		}
		return source;
	}
	
	/**
	 * Copies the file in 8 KB chunks, shifting each chunk by one key2plus value. Only realLength
	 * bytes are written, so a short last chunk is not padded. It returns false when either file
	 * cannot be prepared or any exception occurs; the finally block closes streams that an
	 * exception left open.
	 */
	public boolean encodeVideo(String path, String newPath, String key, int ensize, User user) {
		boolean rtn = false;
		final File file = Utilities.prepareReadFile(path);
		final File newFile = Utilities.prepareWriteFile(newPath);
		if ((file == null) || (newFile == null)) {
			return rtn;
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(newFile);
			byte[] buffer = new byte[8192];// 8KB
			int realLength = 0;
			final int plus = key2plus(key);
			while ((realLength = in.read(buffer)) > 0) {
				encodeVideo(buffer, 0, realLength, plus);
				out.write(buffer, 0, realLength);
			}
			rtn = true;
			in.close();
			out.close();
		} catch (Exception e) {
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
		return rtn;
	}
	
	// Shifts the first ensize bytes by the key's characters, cycling through the key.
	public static byte[] encode(byte[] source, String key, int ensize, User user) {
		try {
			// A source shorter than ensize is returned unchanged, so a 200-byte picture is stored
			// plain when ensize is 256.
			if (ensize > source.length) return source;
			final int len = key.length();
			for (int i = 0; i < ensize; i++) {
				// The shift for byte i is the first byte of the key character at i mod key length;
				// for the key "abc", bytes 0, 1, 2 and 3 get +97, +98, +99 and +97.
				final int plus = (int) (key.substring(i % len).getBytes())[0];
				int na = source[i];
				na = na + plus;
				if (na > 255) na -= 256;
				source[i] = (byte) na;
			}
		} catch (Exception e) {
			// On any exception the failure is logged under the user's id and null is returned
			// instead of the bytes.
			Storage.log("encode", 1, e.getLocalizedMessage(), user.id);
			source = null;
		}
		return source;
	}
	
	/**
	 * Compresses the bitmap into memory at quality 90. It returns null when compress reports
	 * failure, the output is empty, or an exception occurs, and each case is logged under the
	 * user's id.
	 */
	public static byte[] getBitmapBytes(Bitmap bitmap, Bitmap.CompressFormat format, User user) {
		byte[] bitmapBytes = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean rtn = bitmap.compress(format, 90, out);
			if (!rtn) {
				Storage.log("getBitmapBytes", 1, "getBitmapBytes error.", user.id);
			} else {
				out.flush();
				bitmapBytes = out.toByteArray();
				if ((bitmapBytes == null) || (bitmapBytes.length == 0)) {
					Storage.log("getBitmapBytes", 1, "getBitmapBytes error, null bytes.", user.id);
					bitmapBytes = null;
				} else {
					out.close();
				}
			}
		} catch (Exception e) {
			Storage.log("getBitmapBytes", 1, "getBitmapBytes exception: " + e.getLocalizedMessage(), user.id);
		}
		return bitmapBytes;
	}
}
