/*
 * Shows the user's downloads as a list in a dialog, with one DownloadItem for each .cfg file in
 * the download directory. A Handler rereads that directory every five seconds until the dialog is
 * dismissed. readDownloads refills the shared mDownloads list, and each caller then notifies the
 * adapter so the ListView redraws from it. Tapping a row opens a finished download, and each row's
 * motion callback opens a menu to share, save as, reload the URL or delete; the drop-down menu
 * clears every download. Clearing and file copies run on worker threads, and after clearing the
 * list is reread on the UI thread.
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
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

/**
 * Dialog that lists downloads, one row per .cfg file in the user's download directory. Until it
 * is dismissed it rereads that directory every mInterval ms, and isOpen stays true until it is
 * dismissed.
 */
public class DownloadManager extends UpDialog {
	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout=new UpListLayout(context);
		// Clear asks for confirmation first; only after the user accepts does the removal start,
		// with a progress indicator shown while it runs.
		listLayout.addLine(R.string.clear, new Runnable(){ @Override public void run() {
			hideCustom();
			showConfirm(context.getString(R.string.help_clear),new Runnable(){@Override
			public void run() {
				showProgress(context.getString(R.string.msg_deletefile_progress));
				// Deletion runs off the UI thread. The list is reread and the adapter notified
				// back on the UI thread because list views may only be touched there.
				new Thread(){@Override
				public void run() {
					 // Removes every download for the current user id; the progress indicator is
					 // hidden before the list is refreshed.
					 Storage.removeAllDownloads(context,upLayout.user.id);
					 hideProgress();
					 ((Activity)context).runOnUiThread(new Runnable(){@Override
					 public void run(){
						readDownloads();
						adapter.notifyDataSetChanged();
					}});
				}}.start();
			}});
		}});
		return listLayout;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.download);
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		// The list must exist before readDownloads, which clears it first, and before the adapter
		// below reads its size.
		mDownloads=new ArrayList<DownloadItem>();
		readDownloads();
		listView=new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		adapter=new BaseAdapter(){
			@Override
			public int getCount() {return mDownloads.size();}
			@Override
			public Object getItem(int position) {return position;}
			@Override
			public long getItemId(int position) {return position;}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					// A new UpThreeLine is made only when the ListView has no row to recycle; the
					// set and setCommand calls below refill it for this position.
					convertView=new UpThreeLine(context,new String[]{""});
				}
				// item is final, so the tap and menu callbacks keep this position's DownloadItem
				// even after mDownloads is refilled.
				final DownloadItem item=mDownloads.get(position);
				((UpThreeLine)convertView).set(item.title, item.url, item.date,
					new Runnable(){@Override
					public void run() {
						// A tap opens the download only when its status is succeed; see load.
						item.load();
					}},
					new OnMotionEvent(){public void run(MotionEvent event){
						// The motion callback builds a fresh action menu for this row each time it
						// fires.
						final UpListLayout listLayout=new UpListLayout(context);
						listLayout.addLine(TorsalorLanguage.ACTION_SHARE,new Runnable(){@Override
						public void run() {
							hideCustom();
							// Sharing needs the name taken from the .cfg file, since the shared
							// file is looked up by that name in the user's download directory.
							if (item.filename==null) {showMessage("Format error!");}
							else {
								ShareList.share(upLayout,ShareContent.getSingleFileShareContent(upLayout.user,Storage.getDownloadDir(upLayout.user.id)+"/"+item.filename));
							}
						}});
						listLayout.addLine(R.string.saveas, new Runnable(){ @Override public void run() {
	  						hideCustom();	
	  						item.saveAs();
	  					}});
						listLayout.addLine(R.string.refresh, new Runnable(){ @Override public void run() {
							hideCustom();	
							// Refresh loads the URL recorded in the .cfg file in the browser
							// again, so a row without a url key cannot be refreshed.
							if (item.url==null) {showMessage("Format error!");}
							else {upLayout.getBrowser().function.load(item.url);}
		  				}});
						listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable(){ @Override public void run() {
							hideCustom();	
							// Unlike Clear, Delete runs on the UI thread and rereads the directory
							// right away, so the removed row disappears at once.
							Storage.removeDownload(context, item.url, item.filename, upLayout.user.id);
							readDownloads();
							adapter.notifyDataSetChanged();
		  				}});
						showCustom(listLayout,null,false);	
					}});
				((UpThreeLine)convertView).setCommand(0,item.getStatus(),item.getStatusColor(),null);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		content.addView(listView,new LinearLayout.LayoutParams(-1,-1));
	}
	
	private ArrayList<DownloadItem> mDownloads;
	private ListView listView;
	private BaseAdapter adapter;
	
	/**
	 * One parsed .cfg file: filename is the .cfg name without its last extension, and the other
	 * fields come from the file's text.
	 */
	private class DownloadItem {
		public final String filename;
		public final String title;
		public final String url;
		public final String status;
		public final String date;
		public DownloadItem(String filename,String text) {
			this.filename=filename;
			// The text is read as key=value pairs separated by semicolons, e.g.
			// title=A;url=B;status=succeed;date=C; title and url are unescaped, while status and
			// date are kept as stored.
			HashMap<String,String> map=Utilities.string2map(text,";", "=", true);
			this.title=Escape.unescape(map.get("title"));
			this.url=Escape.unescape(map.get("url"));
			this.status=map.get("status");
			this.date=map.get("date");
		}
		/**
		 * Any status other than succeed, failed or ongoing, including a missing one, shows Unknown
		 * here and gray in getStatusColor.
		 */
		public String getStatus() {
			if ("succeed".equals(status)) {return context.getResources().getString(R.string.download_succeed);}
			else if ("failed".equals(status)) {return context.getResources().getString(R.string.download_failed);}
			else if ("ongoing".equals(status)) {return context.getResources().getString(R.string.download_ongoing);}
			else {return "Unknown";}
		}
		public int getStatusColor() {
			if ("succeed".equals(status)) {return Color.parseColor("#0098C4");}
			else if ("failed".equals(status)) {return Color.parseColor("#F82525");}
			else if ("ongoing".equals(status)) {return Color.parseColor("#FF8040");}
			else {return Color.GRAY;}
		}
		public void load() {
			// Only a finished download is opened; failed, ongoing and unknown statuses all show
			// the same try-later message.
			if ("succeed".equals(status)) {
				final String path=Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
				// FileListeners.open gets two callbacks. The first closes this dialog, adds a
				// layer whose runnable builds a new DownloadManager, and loads the file path in
				// that layer's browser. The second reports that the file can't be opened.
				FileListeners.open(upLayout,path,new Runnable(){@Override
				public void run() {
					dismiss();
					upLayout.addLayer(new Runnable(){@Override
					public void run() {	new DownloadManager(upLayout);}}).browser.function.load(path);
				}},new Runnable(){@Override
				public void run() {showMessage(context.getString(R.string.msg_cant_open));}});
			}
			else if ("failed".equals(status)) {
				showMessage(context.getString(R.string.msg_later_cant));
			}
			else if ("ongoing".equals(status)) {
				showMessage(context.getString(R.string.msg_later_cant));
			} else {
				showMessage(context.getString(R.string.msg_later_cant));
			}
		}
		public void saveAs() {
			final String path=Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
			File file=new File(Uri.parse(path).getPath());
			final String currentPath=Storage.getSdCardRoot();
			final UpSaveAs saveAs=new UpSaveAs(upLayout.getBrowser(),upLayout.user);
			// The save-as picker starts at the SD card root with the download's own name filled
			// in; the runnable runs when the user confirms.
			saveAs.start(currentPath,"",file.getName(), new Runnable(){@Override
			public void run() {
				final String filename=saveAs.getFilename().trim();
				// A blank name after trimming, or a name the picker rejects, only shows a message
				// and copies nothing.
				if (filename.equals("")) {
					showMessage(context.getString(R.string.help_savefile_blank));
				}
				else if (!saveAs.isValidFile(filename)) {
					showMessage(context.getString(R.string.help_savefile_invalidext));	
				}
				else {
					final File target=new File(Uri.parse(saveAs.getSelection()+"/"+filename).getPath());
					Runnable runnable=new Runnable(){@Override
					public void run() {
						showProgress(context.getString(R.string.msg_save_ongoing));
						new Thread(){@Override
						public void run() {
							if (Storage.copyFiles(path,"file://"+target.getAbsolutePath())) {
								hideProgress();
								showMessage(context.getString(R.string.msg_save_succeed));
							} else {
								hideProgress();
								showMessage(context.getString(R.string.msg_save_failed));
							}
						}}.start();
					}};
					// An existing target is overwritten only after the user confirms; otherwise
					// the copy starts at once.
					if (target.exists()) {
						showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
					} else {runnable.run();}
				}
			}});		
		}
	}
	/**
	 * Rebuilds mDownloads from the download directory: a missing directory leaves the list empty,
	 * and only names ending in .cfg become items.
	 */
	public void readDownloads() {
		mDownloads.clear();
		File file=new File(Uri.parse(Storage.getDownloadDir(upLayout.user.id)).getPath());
		if (file.exists()&&file.isDirectory()) {
			String[] namelist=file.list();
			for (int i=namelist.length-1;i>=0;i--) {
				if (namelist[i].endsWith(".cfg")) {
					byte[] bytes=Utilities.getContent("file://"+file.getAbsolutePath()+"/"+namelist[i]);
					// lastIndexOf strips only the final extension, so a.pdf.cfg gives the filename
					// a.pdf.
					DownloadItem item=new DownloadItem(namelist[i].substring(0,namelist[i].lastIndexOf(".")),new String(bytes));
					mDownloads.add(item);
				}
			}
			// After sorting, the backwards loop order matters only among items with equal dates,
			// which Collections.sort keeps in loop order.
			Collections.sort(mDownloads,new CompratorForDownloadItem());
		}
	}
	private static class CompratorForDownloadItem implements Comparator<DownloadItem>{
	public CompratorForDownloadItem(){}
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(DownloadItem f1, DownloadItem f2) {
			// Missing dates compare as empty strings. The sign is flipped, so the order is
			// descending: dates b and a give diff > 0, which returns -1 and puts b first, and
			// empty dates end up last.
			long diff=mCollator.compare(f1.date == null ? "" : f1.date, f2.date == null ? "" : f2.date);
			return diff>0?-1:diff==0?0:1;
		}
		public boolean equals(Object obj) {return true;}
	}
	
	public DownloadManager(final UpLayout upLayout) {
		super(upLayout,false);
		DownloadManager.isOpen=true;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DownloadManager.isOpen=false;
				// Removing the pending callback stops the refresh loop; without it the runnable
				// would keep rescheduling itself after dismissal.
				mHandler.removeCallbacks(mRunnable);
			}
		});
		// Each run reschedules itself until the dialog is dismissed.
		mRunnable=new Runnable(){
			@Override
			public void run() {try {
				readDownloads();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block reschedules even when a reread throws, so one failing .cfg
				// read does not end the refresh loop.
				mHandler.postDelayed(mRunnable, mInterval);
			}}
		};
		// The first reread comes mInterval ms after construction, 5000 ms.
		mHandler.postDelayed(mRunnable, mInterval);
	}
	public final static String SHORTCUT="torsalor:downloadmanager";
	private final int mInterval=5000;
	private final Runnable mRunnable;
	/**
	 * A Handler built with no arguments uses the Looper of the thread constructing the dialog, so
	 * every reread runs on that thread.
	 */
	private final Handler mHandler=new Handler();
	public static boolean isOpen=false;
}
