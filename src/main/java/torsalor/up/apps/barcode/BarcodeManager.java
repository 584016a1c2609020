/*
 * Shows a dialog listing scanned barcodes for the current user, newest first, with actions to
 * scan, clear all, share, copy and delete. The list lives in mItems and in a per-user cache file
 * that holds one escaped key=value line per item. Every change follows the same order: edit
 * mItems, call saveBack to write the file, call readItems to rebuild mItems from it, then notify
 * the adapter, so the list always mirrors the file. Tapping an item calls its load method, which
 * either downloads the link, opens it in a new browser layer or shows a cannot-open message.
 */
package torsalor.up.apps.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.barcode.BarcodeCaptureDialog;
import torsalor.core.application.TorsalorApplication;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine2;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class BarcodeManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:barcodescan";
	
	/**
	 * Colour for the "format/type" line of each row.
	 */
	private final int hintColor = Color.parseColor("#4394BC");
	
	public BarcodeManager(UpLayout layout) {
		super(layout, false);
	}
	
	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.clear, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showConfirm(context.getString(R.string.help_clear), new Runnable() {
					@Override
					public void run() {
						// readItems clears mItems before reading, so once the file is gone the
						// list comes back empty and the adapter shows no rows.
						Storage.removeFiles(getPath());
						readItems();
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		return listLayout;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.barcode);
	}
	
	/**
	 * Index 0 is the newest scan, and list positions match adapter positions.
	 */
	private ArrayList<BarcodeItem> mItems;
	private BaseAdapter adapter;
	private ListView listView;
	
	@Override
	protected void setContent(LinearLayout content) {
		// The list must exist before readItems runs, because readItems starts by clearing it.
		mItems = new ArrayList<BarcodeItem>();
		readItems();
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		
		// Rows are read straight from mItems. getItem returns only the position, so handlers
		// capture the BarcodeItem directly.
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mItems.size();
			}
			@Override
			public Object getItem(final int position) {
				return position;
			}
			@Override
			public long getItemId(final int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as UpThreeLine2, and the set call below refreshes every
				// field, so no old row data remains.
				if (convertView == null) convertView = new UpThreeLine2(context);
				final BarcodeItem item = mItems.get(position);
				String description = item.content;
				// Metadata goes under the content only when it has non-blank text, which avoids a
				// trailing empty line.
				if (!item.metaData.trim().equals("")) description += "\n" + item.metaData;
				((UpThreeLine2)convertView).set(item.format + "/" + item.type, hintColor, item.getDate(), item.text, description);
				((UpThreeLine2)convertView).setRunnable(new Runnable() {
					@Override
					public void run() {
						item.load();
					}
				});
				((UpThreeLine2)convertView).setLongPress(new OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						final UpListLayout listLayout = new UpListLayout(context);
						listLayout.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								String check = item.text.toLowerCase();
								// Text that starts with a link-like scheme, checked without regard
								// to case, is shared as a single link. Anything else is shared as
								// plain content.
								if (check.startsWith("http://") || check.startsWith("https://") || 
										check.startsWith("tel:") || check.startsWith("mailto:") || check.startsWith("smsto:") || check.startsWith("torsalor:")) {
									ShareList.share(upLayout, ShareContent.getSingleLinkShareContent(upLayout.user, item.text, item.text, null));
								} else {
									final ShareContent content = new ShareContent(upLayout.user, item.text, null);
									ShareList.share(upLayout, content);			
								}
							}
						});
						listLayout.addLine(TorsalorLanguage.ACTION_COPY, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(item.text);
								upLayout.getBrowser().application.toast(context.getString(R.string.msg_copied) + "\n<" + item.text + ">");							
							}
						});
						listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								// Removes by the position captured when the row was bound. The
								// file is then rewritten and re-read so mItems and the rows stay
								// in step.
								mItems.remove(position);
								saveBack();
								readItems();
								adapter.notifyDataSetChanged();
							}
						});
						showCustom(listLayout, null, false);
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		
		content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addFixButton(R.string.scan, new Runnable() {
			@Override
			public void run() {
				try {
					BarcodeCaptureDialog.OnScanSuccessed onScanSuccessed = new BarcodeCaptureDialog.OnScanSuccessed() {
						@Override
						public void run(Context context, Bitmap bitmap, String format, String text, String type, String metaData, String content) {
							// A scan is kept if at least one of text, type or content is non-null.
							// A scan where all three are null is dropped silently.
							if (text!=null || type!=null || content!=null) {
								BarcodeItem item = new BarcodeItem(text, format, type, metaData, content);
								// Inserting at 0 keeps the newest first. setSelection(0) scrolls
								// to it after the reload.
								mItems.add(0, item);
								saveBack();
								readItems();							
								adapter.notifyDataSetChanged();
								listView.setSelection(0);
							}
						}
					};
					
					BarcodeCaptureDialog dialog = new BarcodeCaptureDialog(upLayout.getBrowser(), onScanSuccessed, true, true, true);
					dialog.startDialog();
				} catch(Exception e) {
					// Any exception thrown while building or starting the capture dialog is shown
					// as a message instead of ending the scan flow.
					showMessage(e.getLocalizedMessage());
				}
			}
		});	
		
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	// Data
	
	private String getPath() {
		// Each user id gets its own file, so users never see each other's scans.
		return Storage.getCacheDir(upLayout.user.id) + "/barcode.log" ;
	}
	
	/**
	 * Walks mItems from the end to the start, so the file is written oldest first. For example,
	 * [C, B, A] with C newest becomes "A\nB\nC". No newline follows the last line.
	 */
	private void saveBack() {
		String save = "";
		for (int i=mItems.size()-1;i>=0;i--) {
			if (!save.equals("")) save += "\n";
			save += mItems.get(i).getSaveString();
		}			
		Utilities.putContent(getPath(), save.getBytes());
	}
	
	/**
	 * Reads the file lines in reverse, so "A\nB\nC" becomes [C, B, A], the reverse of saveBack's
	 * order. Because it clears first, calling it again never duplicates entries.
	 */
	public void readItems() {
		mItems.clear();
		final String path = getPath();
		// The existence check uses only the path part of the parsed location string.
		// Utilities.getContent receives the full string.
		final File file = new File(Uri.parse(path).getPath());
		if (file.exists()) {
			final byte[] bytes = Utilities.getContent(path);
			// If the file exists but is empty or unreadable, the list is left empty.
			if (bytes==null || bytes.length==0) return;
			final String content = new String(bytes);
			final String[] lines = content.split("\n");
			for (int i=lines.length-1;i>=0;i--) {
				BarcodeItem item = new BarcodeItem(lines[i]);
				mItems.add(item);
			}
		}
	}
	/**
	 * One scan record. The constructor with five values stamps the current time. The one-line
	 * constructor rebuilds a record written by getSaveString.
	 */
	private class BarcodeItem {
		public final String text;
		public final String format;
		public final String type;
		public final String metaData;
		public final String content;
		public final long time;
		public BarcodeItem(String text, String format, String type, String metaData, String content) {
			this.text = text;
			this.format = format;
			this.type = type;
			this.metaData = metaData;
			this.content = content;
			this.time = System.currentTimeMillis();
		}
		/**
		 * A time that is missing or not a number becomes 0.
		 */
		public BarcodeItem(String line) {
			final HashMap<String, String> map = Utilities.string2map(line, "&", "=", true);
			this.text = Escape.unescape(map.get("text"));
			this.format = Escape.unescape(map.get("format"));
			this.type = Escape.unescape(map.get("type"));
			this.metaData = Escape.unescape(map.get("metaData"));
			this.content = Escape.unescape(map.get("content"));
			this.time = Utilities.getLong(map.get("time"), 0L);
		}
		public String getDate() {
			return Storage.getStandardTime(time);
		}
		/**
		 * Produces a line such as
		 * "text=...&format=...&type=...&metaData=...&content=...&time=123". The text fields are
		 * escaped and the time is written as a plain number.
		 */
		public String getSaveString() {
			String item = "";		
			item += "text=" + Escape.escape(text);
			item += "&format=" + Escape.escape(format);
			item += "&type=" + Escape.escape(type);
			item += "&metaData=" + Escape.escape(metaData);
			item += "&content=" + Escape.escape(content);
			item += "&time=" + time;
			return item;
		}
		/**
		 * Closes this dialog and opens a new layer whose runnable builds a fresh BarcodeManager.
		 * The scanned text is loaded in that layer's browser.
		 */
		public void _load() {
			dismiss();
			upLayout.addLayer(new Runnable() {
				@Override
				public void run() {
					new BarcodeManager(upLayout);
				}
			}).browser.function.load(text);
		}
		public void load() {
			String check = text.toLowerCase();
			if (check.startsWith("http://") || check.startsWith("https://")) {
				final String userAgent = TorsalorApplication.getUserAgent(upLayout.getContext());
				if (check.endsWith(".mdc") || check.endsWith(".ebo") || check.endsWith(".gal")) {
					BrowserLayer.downloadFile(upLayout.getContext(), text, userAgent, null, null, 1024*1024L);
				} else {
					// The MIME type is worked out from the URL. If none is found, or it is not
					// image, audio, video or application, the link opens in a browser layer. Those
					// four families are downloaded instead.
					String mime = Utilities.getMime(text);
					if (mime==null) {
						_load();
					} else if (mime.startsWith("image") || mime.startsWith("audio") || mime.startsWith("video") || mime.startsWith("application")) {
						BrowserLayer.downloadFile(upLayout.getContext(), text, userAgent, null, mime, 1024*1024L);
					} else {
						_load();
					}
				}
			} else if (type.equalsIgnoreCase("product") || type.equalsIgnoreCase("text")) {
				showMessage(context.getString(R.string.msg_cant_open));
			} else {
				_load();
			}
		}
	}
}
