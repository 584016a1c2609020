/*
 * Routes broadcast actions to the app's services. Boot completion starts ShareService with a fresh
 * intent, while each other recognised action is forwarded by retargeting the received intent
 * itself, so its action and extras reach the service unchanged. Null or unrecognised actions are
 * ignored, and an exception while starting a service is logged, not thrown.
 */
package torsalor.up.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String action = intent.getAction();
			if (action != null) {

				if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					context.startService(new Intent(context,
							ShareService.class));
				} else if (action
						.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// setClass makes the received broadcast explicit for the service while keeping
					// its action and extras.
					intent.setClass(context, ShareService.class);
					context.startService(intent);
				} else if (action.equals(UpIntent.SAVELATER(context))) {
					intent.setClass(context, LaterService.class);
					context.startService(intent);
				} else if (action.equals(UpIntent
						.SAVELATER_SEQUENTIAL(context))) {
					intent.setClass(context, SequentialLaterService.class);
					context.startService(intent);
				}
				// Download & upload.
				else if (action.equals(UpIntent.DOWNLOAD(context))
						|| action.equals(UpIntent.DOWNLOAD_STOP(context))) {
					intent.setClass(context, DownloadService.class);
					context.startService(intent);
				} else if (action.equals(UpIntent.UPLOAD_STOP(context))) {
					intent.setClass(context, UploadService.class);
					context.startService(intent);
				}

				// Server.
				else if (action.equals(UpIntent.FTPSERVER_START(context))
						|| action.equals(UpIntent.FTPSERVER_STOP(context))) {
					intent.setClass(context, FTPServerService.class);
					context.startService(intent);
				}

			}
		} catch (Exception e) {
			Log.e("UpReceiver", "Could not start service for action "
					+ intent.getAction(), e);
		}
	}

}
