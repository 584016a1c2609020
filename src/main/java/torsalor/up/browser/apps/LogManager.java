/*
 * Shows a dialog listing the current user's log files, one row per file labelled with a date
 * parsed from its file name. Tapping a row opens that file as a fullscreen list of entries.
 * setContent fills mLogs through readLogs and binds an adapter to it. Clearing all logs from the
 * drop-down menu and deleting one file by long press both rerun readLogs, notify the adapter and
 * scroll to the last row. LogList splits a file's text into bracketed entries, and setLogItem
 * breaks each entry into fields for display, copying its content to the clipboard on tap.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.content.Context;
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
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine2;
import torsalor.up.storage.Storage;

public class LogManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:uplog";
	
	private ArrayList<String> mLogs;
	
	private ListView listView;
	private BaseAdapter adapter;
	
	public LogManager(UpLayout context) {
		super(context, false);
		// Shows the help text when no log list has been loaded or when it holds no files.
		if ((mLogs==null)||(mLogs.size()==0)) showMessage(this.context.getString(R.string.log_help));		
	}
	
	protected UpListLayout getDropDownView() {
		final UpListLayout dropDownView = new UpListLayout(context);
		dropDownView.addLine(R.string.clear, new Runnable() {
			public void run() {
				hideCustom();
				showConfirm(context.getString(R.string.help_clear), new Runnable() {
					public void run() {
						upLayout.getBrowser().progressDialog.show(context.getString(R.string.msg_deletefile_progress));
						// Deleting files runs off the UI thread. The reread and adapter refresh
						// are posted back to the UI thread, because list views may only be changed
						// there.
						new Thread() {
							public void run() {
								Storage.removeAllLogs(upLayout.user.id);
		            			upLayout.getBrowser().progressDialog.hide();
		    					((Activity)context).runOnUiThread(new Runnable() {
		    						public void run() {
		    							readLogs();
		    							adapter.notifyDataSetChanged();
		    							// Moves to the last row, which holds the greatest file
		    							// name after sorting.
		    							listView.setSelection(mLogs.size()-1);
		    						}
		    					});
							}
		            	}.start();
					}
				});				
			}
		});
		dropDownView.addLine(R.string.help, new Runnable() {
			public void run() {		
				hideCustom();
				showMessage(context.getString(R.string.log_help));				
			}
		});
		return dropDownView;
	}

	protected void setTitle(TextView title) {
		title.setText(R.string.log);
	}

	protected void setContent(LinearLayout content) {
		
		mLogs = new ArrayList<String>();
		readLogs();
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);		
		adapter = new BaseAdapter() {		
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					// A new row starts with a no-op action. The real click and long-press actions
					// are set on every bind, so a reused view never keeps another row's file.
					convertView = new UpLineLayout(context, null, "", R.drawable.next, new Runnable() {
						public void run() {
						}
					});
				}
				// Each closure below captures this row's file URI as it was at bind time.
				final String item = mLogs.get(position);
				((UpLineLayout)convertView).setValue(getDate(item));
				((UpLineLayout)convertView).setRunnable(new Runnable() {
					public void run() {
						openLog(item);
					}
				});
				((UpLineLayout)convertView).setLongPress(new UpDialog.OnMotionEvent() {
					public void run(MotionEvent event) {
						final UpListLayout listLayout = new UpListLayout(context);
						listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
							public void run() {
								hideCustom();
								// This deletion runs on the UI thread, unlike clearing all logs
								// from the menu.
								Storage.removeFiles(item);
								readLogs();
								adapter.notifyDataSetChanged();
								listView.setSelection(mLogs.size()-1);
							}
						});
						showCustom(listLayout, null, false);
					}
				});
				return convertView;
			}
			public int getCount() {return mLogs.size();}
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
		};
		listView.setAdapter(adapter);
		content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView.setSelection(mLogs.size()-1);
	}
	
	/**
	 * Takes the file name after the last slash and cuts it at its first dot. A name shaped
	 * yyyyMMdd.ext becomes "yyyy-M-d", with a leading zero removed from the month and the day. A
	 * name with fewer than six characters before the dot makes substring throw.
	 */
	private String getDate(String log) {
		String rtn = log.substring(log.lastIndexOf("/")+1);
		rtn = rtn.substring(0, rtn.indexOf("."));
		String year = rtn.substring(0, 4);
		String month = rtn.substring(4, 6);
		if (month.startsWith("0")) {month = month.substring(1);}
		String date = rtn.substring(6);
		if (date.startsWith("0")) {date = date.substring(1);}
		return context.getString(R.string.date) + ": " + year + "-" + month + "-" + date;
	}
	
	private void openLog(String logFile) {
		final LogList log = new LogList(context, logFile);
		final ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new BaseAdapter() {		
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					convertView = new UpThreeLine2(context);
				}
				setLogItem((UpThreeLine2)convertView, log.get(position));
				return convertView;
			}
			public int getCount() {return log.size();}
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
		});
		showFullscreen(listView);
	}
	
	// An entry reads "[date] [category] [level]content"; malformed entries are skipped.
	private void setLogItem(UpThreeLine2 line, String log) {
		try {
			// The +2 steps below skip a "][" pair, so fields must be adjacent. For example,
			// "[d][Error][W]msg" gives date "d", category "Error", level "W" and content "msg".
			String date = log.substring(1);
			date = date.substring(0, date.indexOf("]"));
			String rtn = log.substring(log.indexOf("]")+2);
			final String category = rtn.substring(0, rtn.indexOf("]"));
			rtn = rtn.substring(rtn.indexOf("]")+2);
			final String level = rtn.substring(0, rtn.indexOf("]"));
			rtn = rtn.substring(rtn.indexOf("]")+1);
			final String content = rtn;
			String bgColor = "#0098C4";
			// "Exception" entries are shown in red, "Error" entries in orange, and every other
			// category in blue.
			if (category.equalsIgnoreCase("Exception")) bgColor = "#F82525";
			else if (category.equalsIgnoreCase("Error")) bgColor = "#FF8040";
			line.set(category, Color.parseColor(bgColor), date, content, level);
			line.setRunnable(new Runnable() {
				public void run() {
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(content);
					upLayout.getBrowser().application.toast(context.getResources().getString(R.string.msg_copied)+"<"+content+">");
				}
			});
		} catch (Exception e) {}
	}
	
	private void readLogs() {
		mLogs.clear();
		// If the directory is missing, mLogs stays empty.
		File logDir = new File(Uri.parse(Storage.getLogDir(upLayout.user.id)).getPath());
		if (logDir.exists()&&logDir.isDirectory()) {
			String[] list = logDir.list();
			for (int i=0; i<list.length; i++) {
				mLogs.add("file://"+logDir.getAbsolutePath()+"/"+list[i]);
			}
			// File names that start with yyyyMMdd digits sort oldest first under this collator.
			Collections.sort(mLogs, Collator.getInstance(Locale.CHINA));
		}
	}
	
	public static class LogList {
		private final ArrayList<String> logList = new ArrayList<String>();
		public LogList(Context context, String logFile) {
			byte[] bytes = Utilities.getContent(logFile);
			if (bytes==null) return;
			String log = new String(bytes).replace("\r", "");
			// Splits only where a new line starts with "[", so an entry whose content spans
			// several lines stays whole.
			String[] logs = log.split("\n\\[");
			for(int i=0; i<logs.length; i++) {
				if (logs[i]==null) continue;
				if (logs[i].trim().equals("")) continue;
				String thisLog = logs[i];
				// split drops the "[" from every piece except the first, so it is added back here.
				if (!thisLog.startsWith("[")) thisLog = "["+thisLog;
				// Only "[date][category][level]content" entries are listed; setLogItem can't show others.
				if (thisLog.matches("(?s)\\[[^\\]]*\\]\\[[^\\]]*\\]\\[[^\\]]*\\].*")) logList.add(thisLog);
			}
		}
		public String get(int position) {
			return logList.get(position);
		}
		public int size() {return logList.size();}
	}

}
