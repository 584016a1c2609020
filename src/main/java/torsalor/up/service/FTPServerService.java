package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.apps.jftp.FTPServer;
import torsalor.up.apps.jftp.JftpServerDialog;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class FTPServerService extends Service {
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		FTPServerService getService() {
			return FTPServerService.this;
		}
	}
	
	/**
	 * Non-null only after start() succeeded and before a STOP action is handled.
	 */
	private FTPServer ftpServer = null;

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
			if (action.equalsIgnoreCase(UpIntent.FTPSERVER_START(this))) {
				if (ftpServer==null) {
					final String root = _intent.getStringExtra(EXTRA_ROOT);
					// Defaults are port 2121 and read-only true. Root, username and password may
					// arrive as null.
					final int port = _intent.getIntExtra(EXTRA_PORT, 2121);
					final String username = _intent.getStringExtra(EXTRA_USERNAME);
					final String password = _intent.getStringExtra(EXTRA_PASSWORD);
					final boolean readonly = _intent.getBooleanExtra(EXTRA_READONLY, true);
					final User user = new User(this);
    		    	// The first callback shows notification FTPSERVER_NOTIFICATION_ID linking to
    		    	// FTPSERVER_STOP_URL, and the second hides that same id.
    		    	ftpServer = new FTPServer(this, port, username, password, root, readonly,
    		    			new Runnable() {
    		    				public void run() {
    		    					final String title = getString(R.string.ftpserver_started);
    		    					final String more = getString(R.string.notification_more);
    		    					TorsalorNotification.show(FTPServerService.this, FTPSERVER_NOTIFICATION_ID, R.drawable.notification_ftpserver, title, title, more, FTPSERVER_STOP_URL, false);
    		    				}
    		    			}, new Runnable() {
    		    				public void run() {
    		    					TorsalorNotification.hide(FTPServerService.this, FTPSERVER_NOTIFICATION_ID);
    		    				}
    		    			}, new LogListeners.LogListener() {
    							public void run(Context context, Browser browser, int level, String msg) {
    								Storage.log("FTPServer", level, msg, user.id);
    			    			}
    						});
					// On a failed start the partial server is stopped, all state is cleared and
					// the service stops itself. START_NOT_STICKY tells the system not to recreate
					// the service for this request.
					if (!ftpServer.start()) {
						ftpServer.stop();
						ftpServer = null;
						isStarted = false;
						FTPServerService.this.stopSelf();
						return START_NOT_STICKY;
					}
				}
				// Also reached when a server already exists, so a repeated START keeps the running
				// server and ignores the new settings.
				isStarted = true;
			} else if (action.equalsIgnoreCase(UpIntent.FTPSERVER_STOP(this))) {
				if (ftpServer!=null) {
					ftpServer.stop();
					ftpServer = null;
				}
				isStarted = false;
				// stopSelf() without an id stops the service whatever starts are pending.
				this.stopSelf();
			}
			// Actions that match neither branch also land here and return START_STICKY.
			return START_STICKY;
		}
	}
	
	public static boolean isStarted = false;
	
	public static final int FTPSERVER_NOTIFICATION_ID = 10001;
	public static final String FTPSERVER_STOP_URL = "torsalor:ftpserver_stop";
	
	public static final String EXTRA_ROOT = "ftpServerRoot";
	public static final String EXTRA_PORT = "ftpServerPort";
	public static final String EXTRA_USERNAME = "ftpServerUserName";
	public static final String EXTRA_PASSWORD = "ftpServerPassword";
	public static final String EXTRA_READONLY = "ftpServerReadonly";
	
	public static void start(final Context context, final JftpServerDialog.JftpServerItem item) {
		// Proceeds only while external storage reports "mounted".
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, "Error: SD card not found.", Toast.LENGTH_SHORT).show();
			return;
		}
		final String root;
		if (item.root==null || item.root.trim().equals("")) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			if (!item.root.toLowerCase().startsWith("file://")) {
				Toast.makeText(context, "Error: invalide root dir.", Toast.LENGTH_SHORT).show();
				return;
			}
			final String temp = item.root.substring(7);
			if (temp.startsWith("/")) root = temp; else root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		final Intent intent = new Intent();
		intent.setAction(UpIntent.FTPSERVER_START(context));
		intent.putExtra(EXTRA_ROOT, root);
		// 2121 here matches the default onStartCommand uses when the extra is missing.
		intent.putExtra(EXTRA_PORT, Utilities.getInt(item.port, 2121));
		intent.putExtra(EXTRA_USERNAME, item.username);
		intent.putExtra(EXTRA_PASSWORD, item.password);
		intent.putExtra(EXTRA_READONLY, item.readonly);
		context.sendBroadcast(intent);
	}
	
	public static void stop(final Context context) {
		final Intent intent = new Intent();
		intent.setAction(UpIntent.FTPSERVER_STOP(context));
		context.sendBroadcast(intent);
	}
}
