/*
 * Keeps the share receiver, the LAN receiver and the LAN discovery server running while Wi-Fi is
 * connected. A start without an intent or action restarts them. A Wi-Fi STATE_CHANGE restarts them
 * when the network info reports connected and stops them otherwise. Errors are logged or
 * swallowed, and START_STICKY is always returned.
 */
package torsalor.up.service;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import torsalor.up.apps.lanshare.LanDiscovery;
import torsalor.up.apps.lanshare.LanReceiver;
import torsalor.up.sns.ShareReceiver;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class ShareService extends Service {
	
	/**
	 * Created once and kept. stopServer leaves it running, so each restart calls start() again on
	 * the same instance.
	 */
	private ShareReceiver shareReceiver = null;
	private LanReceiver lanReceiver = null;
	private LanDiscovery lanDiscoveryServer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		ShareService getService() {
			return ShareService.this;
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		try {
			if (intent==null || intent.getAction()==null) {
				restart();
			} else if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
				try {
					NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// A missing extra leaves info null, and the resulting exception is caught and
					// logged here.
					if (info.isConnected()) restart(); else stopServer();
				} catch (Exception e) {
					Storage.log("ShareService.receivedStateChange", 1, e.getLocalizedMessage(), new User(this).id);
				}
			}
		} catch (Exception e) {
			Storage.log("ShareService.onStartCommand", 1, e.getLocalizedMessage(), new User(this).id);
		}
    	return START_STICKY;
	}
	
	private void restart() {
		// Stopping first means the new LanReceiver and LanDiscovery replace the old ones instead
		// of running beside them.
		stopServer();
		startServer();
	}
	
	private void startServer() {
		// Without mounted storage nothing starts, although restart has already stopped the LAN
		// parts.
		if (!"mounted".equals(Environment.getExternalStorageState())) return;
		
		if (shareReceiver==null) shareReceiver = new ShareReceiver(this);
		shareReceiver.start();
		
		lanReceiver = new LanReceiver(this);
		lanReceiver.start();
		
		lanDiscoveryServer = new LanDiscovery(this);
		lanDiscoveryServer.start();
	}
	
	private void stopServer() {
		// Each stop sits in its own try, so a failure in one does not skip the other. A field is
		// set to null only when its stop succeeds.
		try {
			if (lanReceiver!=null) {
				lanReceiver.stop();
				lanReceiver = null;
			}
		} catch (Exception e) {}
		
		try {
			if (lanDiscoveryServer!=null) {
				lanDiscoveryServer.stop();
				lanDiscoveryServer = null;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopServer();
		// Start the service again so sharing keeps running
		try {
			startService(new Intent(ShareService.this, ShareService.class));
		} catch (Exception e) {}
	}
}
