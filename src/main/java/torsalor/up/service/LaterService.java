package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import torsalor.core.notification.TorsalorNotification;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class LaterService extends Service {
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		LaterService getService() {
			return LaterService.this;
		}
	}
	
	public static final String EXTRA_SAVELATER_TITLE = "saveLaterTitle";
	public static final String EXTRA_SAVELATER_URL = "saveLaterUrl";
	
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
			if (action.equalsIgnoreCase(UpIntent.SAVELATER(this))) {
				String t = _intent.getStringExtra(EXTRA_SAVELATER_TITLE);
				// A null title becomes "", so the notification below only needs to test for blank
				// text.
				if (t==null) t = "";
				final String title = t;
				final String url = _intent.getStringExtra(EXTRA_SAVELATER_URL);
				if (url!=null && url.toLowerCase().startsWith("http://")) {
					final User user = new User(this);
					(new PageSaver(LaterService.this, new PageSaver.PageSaveInterface() {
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
					})).start(title, url, new Runnable() {
				    			public void run() {
				    				final String t = getString(R.string.msg_download_succeed);
				    				String msg = null;
				    				// The notification names the page by its title, or by its URL
				    				// when the title is blank.
				    				if (title==null || title.trim().equals("")) msg = url; else msg = title;
				    				// Uses id 0 and the readlatermanager link, the same as
				    				// SequentialLaterService.
				    				TorsalorNotification.show(LaterService.this, 0, R.drawable.godown, t, t, msg, "torsalor:readlatermanager", true);
				    			}
				    		}, true);
				}
				return START_STICKY;
			} else {
				return START_NOT_STICKY;
			}
		}
	}
	
	public static void saveLater(final Context context, final String _title, final String url) {
		if (url==null || !url.toLowerCase().startsWith("http://")) {
			Toast.makeText(context, R.string.msg_viewlatersupport, Toast.LENGTH_LONG).show();
			return;
		}
		String title = _title;
    	if (title==null || title.trim().equals("")) {
    		// With no title, the toast shows the last '/'-segment of the cleaned URL.
    		title = PageSaver.getCleanedUrl(url);
    		title = title.substring(title.lastIndexOf("/") + 1);
    	}
    	// All newlines and spaces are removed from the toast text.
    	title = title.replace("\n", "").replace(" ", "");
 		Toast.makeText(context, context.getResources().getString(R.string.msg_later_started) + title,
 				Toast.LENGTH_SHORT).show();
 		
 		final Intent intent = new Intent();
		intent.setAction(UpIntent.SAVELATER(context));
		// The caller's original title is sent, not the derived one, so the service falls back to
		// the URL on its own.
		intent.putExtra(EXTRA_SAVELATER_TITLE, _title);
		intent.putExtra(EXTRA_SAVELATER_URL, url);
		context.sendBroadcast(intent);
	}
}
