/*
 * Dialog listing the user's read-later pages. Each page comes from a ".cfg" file in the user's
 * later directory and shows its title, URL, date and a coloured download status. readLaters
 * rebuilds mLaters from disk, sorted by descending date string, and the adapter draws from
 * mLaters. Every change calls readLaters and then notifyDataSetChanged: the periodic refresh,
 * deleting one item and clearing all. While the dialog is open, a handler repeats that refresh
 * every 5 seconds; dismissing it resets isOpen and removes the pending callback. Tapping a
 * finished item opens it in a new layer, passing a runnable that creates a new LaterManager.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.service.LaterService;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine;
import torsalor.up.storage.Storage;

public class LaterManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:readlatermanager";
	/**
	 * True from construction until the dialog is dismissed.
	 */
	public static boolean isOpen = false;
	
	/**
	 * Refresh period in milliseconds.
	 */
	private final int mInterval = 5000;
	private final Handler mHandler = new Handler();
	
	public LaterManager(UpLayout upLayout) {
		super(upLayout, false);
		
		isOpen = true;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isOpen = false;
				mHandler.removeCallbacks(mRunnable);
			}
		});
		
		// Each run reschedules itself until the dialog is dismissed.
		mHandler.postDelayed(mRunnable, mInterval);
		
		// With no items, the help text is shown in place of the list.
		if ((mLaters == null)||(mLaters.size() == 0)) {
			showMessage(context.getString(R.string.readlater_help));
		}
		
	}
	
	/**
	 * Periodic refresh. Errors are only printed, and the finally block reposts the task, so one
	 * failure does not stop the cycle.
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				readLaters();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mHandler.postDelayed(mRunnable, mInterval);
			}
		}
	};
	
	@Override
	protected UpListLayout getDropDownView() {
		UpListLayout menu = new UpListLayout(context);
		menu.addLine(R.string.clear, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showConfirm(context.getString(R.string.help_clear),new Runnable() {
					@Override
					public void run() {
						upLayout.getBrowser().progressDialog.show(context.getString(R.string.msg_deletefile_progress));
						// Deleting happens off the UI thread. Re-reading and the adapter
						// refresh are posted back to the UI thread.
						new Thread() { public void run() {
							Storage.removeAllLaters(upLayout.user.id);
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									readLaters();
									upLayout.getBrowser().progressDialog.hide();
									adapter.notifyDataSetChanged();
								}
							});
						}}.start();
					}
				});
			}
		});
		menu.addLine(R.string.help, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showMessage(context.getString(R.string.readlater_help));
			}
		});
		return menu;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.readlater);
	}
	
	private BaseAdapter adapter;
	private ListView listView;
	private ArrayList<LaterItem> mLaters;
	
	@Override
	protected void setContent(LinearLayout contentLayout) {
		mLaters = new ArrayList<LaterItem>();
		readLaters();
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mLaters.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new UpThreeLine(context, new String[]{""});
				final LaterItem item = mLaters.get(position);
				((UpThreeLine)convertView).set(item.title, item.url, item.date, new Runnable() {
					@Override
					public void run() {
						item.load();
					}
				}, new OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						final UpListLayout menu = new UpListLayout(context);
						menu.addLine(R.string.refresh, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								// Passes the title and URL back to LaterService.saveLater, but
								// only when both were parsed from the file.
								if ((item.title != null)&&(item.url != null)) LaterService.saveLater(context, item.title, item.url);
								else showMessage("Format error!");
							}});
						menu.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								// Removes the item by its file name, which has no extension, then
								// reloads the list from disk.
								Storage.removeLater(item.filename, upLayout.user.id);
								readLaters();
								adapter.notifyDataSetChanged();
							}});
						showCustom(menu, null, false);
					}});
				((UpThreeLine)convertView).setCommand(0, item.getStatus(), item.getStatusColor(), null);
				return convertView;
			}			
		};
		listView.setAdapter(adapter);
		contentLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Rebuilds mLaters from disk. It clears the list first, so a missing directory leaves the list
	 * empty. File names are visited in reverse listing order and only ".cfg" files are read. The
	 * sort is stable, so items with equal dates keep that reversed order.
	 */
	public void readLaters() {
		mLaters.clear();
		File dir = new File(Uri.parse(Storage.getLaterDir(upLayout.user.id)).getPath());
		if (!dir.exists() || !dir.isDirectory()) return;
		String[] filenames = dir.list();
		for (int i = filenames.length - 1; i >= 0; i--) {
			if (filenames[i].endsWith(".cfg")) {
				byte[]content = Utilities.getContent("file://" + dir.getAbsolutePath() + "/" + filenames[i]);
								
				// The key is the name up to its last dot, so "abc.cfg" becomes "abc". The bytes
				// are decoded with the platform's default charset.
				LaterItem item = new LaterItem(filenames[i].substring(0, filenames[i].lastIndexOf(".")), new String(content));
				mLaters.add(item);
			}
		}
		Collections.sort(mLaters, new CompratorForLaterItem());
	}

	/**
	 * Compares dates as strings with a collator and inverts the result, so the larger date string
	 * sorts first. A missing date counts as the empty string and so sorts last.
	 */
	private static class CompratorForLaterItem implements Comparator<LaterItem> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(LaterItem f1, LaterItem f2) {
			long diff = mCollator.compare(f1.date == null ? "" : f1.date, f2.date == null ? "" : f2.date);
			if (diff > 0) return -1;
			else if (diff == 0) return 0;
			else return 1;
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}

	private class LaterItem {
		public final String filename;
		public final String title;
		public final String url;
		public final String status;
		public final String date;
		/**
		 * The text is parsed as ";"-separated key=value pairs, such as
		 * "title=a;url=b;status=succeed". Title and URL are unescaped; status and date are kept as
		 * they are.
		 */
		public LaterItem(final String filename, final String json) {
			this.filename = filename;
			HashMap<String, String> map = Utilities.string2map(json, ";", "=", true);
			this.title = Escape.unescape(map.get("title"));
			this.url = Escape.unescape(map.get("url"));
			this.status = map.get("status");
			this.date = map.get("date");
		}
		public String getStatus() {
			// Maps the three known statuses to localized text; any other value shows "Unknown".
			return ("succeed".equals(this.status)) ? context.getResources().getString(R.string.download_succeed) :
				("failed".equals(this.status)) ? context.getResources().getString(R.string.download_failed) :
					("ongoing".equals(this.status)) ? context.getResources().getString(R.string.download_ongoing) : "Unknown";
		}
		public int getStatusColor() {
			// Blue for succeeded, red for failed, orange for ongoing, grey otherwise.
			return ("succeed".equals(this.status)) ? Color.parseColor("#0098C4") :
				("failed".equals(this.status)) ? Color.parseColor("#F82525") :
					("ongoing".equals(this.status)) ? Color.parseColor("#FF8040") : Color.GRAY; 
		}
		/**
		 * Only a succeeded item opens. It prefers the saved HTML file and falls back to the
		 * non-HTML copy when the HTML file does not exist. Any other status shows the same
		 * cannot-open message.
		 */
		public void load() {
			if ("succeed".equals(this.status)) {
				dismiss();
				String filename = Storage.getLaterHtml(this.url, upLayout.user.id);
				final File file = new File(Uri.parse(filename).getPath());
				if (!file.exists()) filename = Storage.getLaterNonHtml(this.url, upLayout.user.id);
				upLayout.addLayer(new Runnable() {
					@Override
					public void run() {
						new LaterManager(upLayout);
					}
				}).browser.function.load(filename);
			} else if ("failed".equals(this.status)) {
				showMessage(context.getString(R.string.msg_later_cant));
			} else if ("ongoing".equals(this.status)) {
				showMessage(context.getString(R.string.msg_later_cant));
			} else {
				showMessage(context.getString(R.string.msg_later_cant));
			}
		}
	}
	
}
