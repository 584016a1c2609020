package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import torsalor.core.notification.TorsalorNotification;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class SequentialLaterService extends Service {
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		SequentialLaterService getService() {
			return SequentialLaterService.this;
		}
	}
	
	public static final String EXTRA_SEQUENTIALSAVELATER_URLS = "squentialSaveLaterUrls";
	public static final String EXTRA_SEQUENTIALSAVELATER_TITLES = "squentialSaveLaterTitles";
	public static final String EXTRA_SEQUENTIALSAVELATER_NOTIFY = "squentialSaveLaterNotify";
	
	/**
	 * FIFO queue. Index 0 is the page being saved, and it is removed only when its save callback
	 * runs.
	 */
	private final ArrayList<PagePair> mList = new ArrayList<PagePair>();
	private PageSaver mPageSaver = null;
	
	private boolean mNotify;
	private Thread mThread = null;
	/**
	 * Index of the current page in this run. It is reset to -1 when a thread starts and raised
	 * once per page, so after n pages it is n-1.
	 */
	private int downloading = -1;
	
	private PageSaver.PageSaveInterface mPageSaverInterface;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand (final Intent _intent, int flags, final int startId) {
		if (_intent==null || _intent.getAction()==null) {
			return START_NOT_STICKY;
		} else {
			final String action = _intent.getAction();
			if (action.equalsIgnoreCase(UpIntent.SAVELATER_SEQUENTIAL(this))) {
				// Each request overwrites mNotify, so the newest request's flag applies to the
				// whole running batch.
				mNotify = _intent.getBooleanExtra(EXTRA_SEQUENTIALSAVELATER_NOTIFY, true);
				final String[] urls = _intent.getStringArrayExtra(EXTRA_SEQUENTIALSAVELATER_URLS);
				final String[] titles = _intent.getStringArrayExtra(EXTRA_SEQUENTIALSAVELATER_TITLES);
				if (urls==null || urls.length==0) return START_NOT_STICKY;
				
				synchronized (mList) {
				for (int i=0; i<urls.length; i++) {
					if (urls[i]!=null && urls[i].startsWith("http://")) {
						final PagePair item = new PagePair();
						item.url = urls[i];
						item.title = (titles==null || i>=titles.length || titles[i]==null) ? "" : titles[i];
						mList.add(item);
					}
				}
				// Checked under the mList lock so it cannot race with runNext clearing mThread.
				if (mThread==null) {
					downloading = -1;
					mThread = new Thread() {
						public void run() {
							// The final stopSelf uses this start id. stopSelf(int) does nothing if
							// a later start id has been delivered since.
							runNext(startId);
						}
					};
					mThread.start();
				}
				}
				return START_STICKY;
			} else {
				return START_NOT_STICKY;
			}
		}
	}
	
	// Saves the queued pages one after another, then shows a summary notification
	private void runNext(final int startId) {
		final boolean empty;
		synchronized (mList) {
			empty = mList.size()==0;
			if (empty) {
				mPageSaver = null;
				mThread = null;
			}
		}
		if (empty) {
			if (mNotify) {
				String msg = getString(R.string.msg_total_files);
				// Each "n" in the string is replaced by downloading+1, the number of pages handled
				// in this run.
				msg = msg.replace("n", String.valueOf(downloading + 1));
				final String t = getString(R.string.msg_download_succeed);
				TorsalorNotification.show(SequentialLaterService.this, 0, R.drawable.godown, t, t, msg, "torsalor:readlatermanager", true);
			}
			stopSelf(startId);
		} else {
			// The interface and saver are built once per run and reused for every page until the
			// queue empties.
			if (mPageSaver==null) {
				final User user = new User(this);
				mPageSaverInterface = new PageSaver.PageSaveInterface() {
					public String getNonHtmlPath(String url) {
						return Storage.getLaterNonHtml(url, user.id);
					}
					public String getHtmlPath(String url) {
						return Storage.getLaterHtml(url, user.id);
					}
					public String getFilesDir(String url) {
						return Storage.getLaterFilesDir(url, user.id);
					}
					public String getConfigPath(String url) {
						return Storage.getLaterConfig(url, user.id);
					}
					public void remove(String url) {
						Storage.removeLater(Utilities.md5(url, true), user.id);
					}
					public void log(String url, String func, String msg) {
						Storage.log(url, 1, func + ":" + msg, user.id);
					}
				};
				mPageSaver = new PageSaver(this, mPageSaverInterface);
			}
			downloading++;
			final int total;
			final PagePair item;
			synchronized (mList) {
				// total counts pages already started plus those still queued, head included. For
				// example, downloading=2 with 3 left gives the header [3/5].
				total = downloading + mList.size();
				item = mList.get(0);
			}
			if (mNotify) {
				String title = item.title;
	    	    if (title == null || title.trim().equals("")) {
	    	    	title = PageSaver.getCleanedUrl(item.url);
	    	    	title = title.substring(title.lastIndexOf("/") + 1);
	    	    }
	    	    title = title.replace("\n", "").replace(" ", "");
	    	    final String head = "[" + String.valueOf(downloading + 1) + "/" + total + "]";
				TorsalorNotification.show(SequentialLaterService.this, 0, R.drawable.godown,
						head + title, getString(R.string.download_ongoing), head + title, "torsalor:readlatermanager", true);
			}
			// The raw title, possibly empty, goes to the saver. The cleaned title is used only for
			// the notification.
			mPageSaver.start(item.title, item.url, new Runnable() {
    			public void run() {
    				synchronized (mList) {
    					// The size check guards the removal. The next call to runNext then picks
    					// up the new head or finishes.
    					if (mList.size()>0) mList.remove(0);
    				}
    				runNext(startId);
    			}
			}, false);
		}
	}
	
	/**
	 * Plain holder for one queued URL and its title.
	 */
	public static class PagePair {
		String url = null;
		String title = null;
	}
	
	public static void saveLater(final Context context, final String[] titles, final String[] urls, final boolean notify) {
		// A null array sends nothing and shows no toast.
		if (urls==null) return;
		
		String msg = context.getString(R.string.msg_later_batch_started);
		// Each "n" in the message becomes urls.length.
		msg = msg.replace("n", String.valueOf(urls.length));
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		
		final Intent intent = new Intent();
		intent.setAction(UpIntent.SAVELATER_SEQUENTIAL(context));
		intent.putExtra(EXTRA_SEQUENTIALSAVELATER_NOTIFY, notify);
		intent.putExtra(EXTRA_SEQUENTIALSAVELATER_TITLES, titles);
		intent.putExtra(EXTRA_SEQUENTIALSAVELATER_URLS, urls);
		context.sendBroadcast(intent);
	}
}
