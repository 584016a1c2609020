/*
 * Runs HTTP uploads inside a service, keeping one Uploader per upload id in mUploaders. Callers
 * use upload(), which validates the request and starts the service directly with the UPLOAD
 * action, or stopUpload and stopAllUploads, which broadcast UPLOAD_STOP for UpReceiver to forward
 * here. onStartCommand either starts a new Uploader, replacing any running under the same id, or
 * stops one or all of them and drops them from the map.
 */
package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.Uploader;

public class UploadService extends Service {
	public static final String EXTRA_UPLOAD_ID = "uploadId";
	public static final String EXTRA_UPLOAD_URL = "uploadUrl";
	public static final String EXTRA_UPLOAD_FILES = "uploadFiles";
	/**
	 * Uploads started and not yet stopped, keyed by upload id; an entry is removed whenever its
	 * Uploader is stopped.
	 */
	private final HashMap<String, Uploader> mUploaders = new HashMap<String, Uploader>();
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent also arrives when the system restarts this service after START_STICKY, so
		// that case returns without asking for another restart.
		if (intent == null || intent.getAction() == null) {
			return Service.START_NOT_STICKY;
		}
		final String action = intent.getAction();
		if (action.equalsIgnoreCase(UpIntent.UPLOAD(this))) {
			final String uploadId = intent.getStringExtra(EXTRA_UPLOAD_ID);
			final String uploadUrl = intent.getStringExtra(EXTRA_UPLOAD_URL);
			final String[] uploadFiles = intent
					.getStringArrayExtra(EXTRA_UPLOAD_FILES);
			if (uploadId == null || uploadUrl == null
					|| !uploadUrl.toLowerCase().startsWith("http://")
					|| uploadFiles == null || uploadFiles.length == 0) {
				return Service.START_NOT_STICKY;
			}
			// Restart an upload that is already running under the same id.
			if (mUploaders.containsKey(uploadId)) {
				mUploaders.get(uploadId).stop();
				mUploaders.remove(uploadId);
			}
			// The user is read once, so every log line from this upload carries the same user id.
			final User user = new User(this);
			final Uploader uploader = new Uploader(this,
					new LogListeners.LogListener() {
						@Override
						public void run(Context context, Browser browser,
								int logType, String log) {
							Storage.log("UploadService", logType, log,
									user.id);
						}
					}, Uploader.getDefaultProgressListener(""), null);
			// Upload settings are looked up by both the upload id and the user id.
			uploader.start(uploadFiles, uploadUrl,
					Storage.getUploadConfig(uploadId, user.id), true);
			mUploaders.put(uploadId, uploader);
			return Service.START_STICKY;
		}
		else if (action.equalsIgnoreCase(UpIntent.UPLOAD_STOP(this))) {
			final String uploadId = intent.getStringExtra(EXTRA_UPLOAD_ID);
			try {
				// No id stops every running upload.
				if (uploadId == null || uploadId.trim().equals("")) {
					for (String task : mUploaders.keySet()) {
						mUploaders.get(task).stop();
					}
					mUploaders.clear();
				} else {
					if (mUploaders.containsKey(uploadId)) {
						mUploaders.get(uploadId).stop();
						mUploaders.remove(uploadId);
					}
				}
			} catch (Exception e) {
				final User user = new User(this);
				Storage.log("UploadService", 1,
						getClass().getName() + ".stop: "
								+ e.getLocalizedMessage(), user.id);
			}
			return Service.START_STICKY;
		}
		else
			return Service.START_NOT_STICKY;
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets clients bound in the same process reach this service instance directly.
		 */
		UploadService getService() {
			return UploadService.this;
		}
	}

	/**
	 * Validates before sending, so an invalid request never starts the service.
	 */
	public static void upload(final Context context, String uploaderId,
			String[] uploadFiles, String uploadUrl) {
		if (uploaderId == null || uploadUrl == null
				|| !uploadUrl.toLowerCase().startsWith("http://")
				|| uploadFiles == null || uploadFiles.length == 0) {
			return;
		}
		final Intent intent = new Intent(context, UploadService.class);
		intent.setAction(UpIntent.UPLOAD(context));
		intent.putExtra(EXTRA_UPLOAD_ID, uploaderId);
		intent.putExtra(EXTRA_UPLOAD_URL, uploadUrl);
		intent.putExtra(EXTRA_UPLOAD_FILES, uploadFiles);
		context.startService(intent);
	}

	public static void stopUpload(final Context context, String uploaderId) {
		// Sent as a broadcast with no target class, so it reaches this service only through
		// UpReceiver.
		final Intent intent = new Intent();
		intent.setAction(UpIntent.UPLOAD_STOP(context));
		intent.putExtra(EXTRA_UPLOAD_ID, uploaderId);
		context.sendBroadcast(intent);
	}

	public static void stopAllUploads(final Context context) {
		// Carries no id, which onStartCommand treats as a request to stop every upload.
		final Intent intent = new Intent();
		intent.setAction(UpIntent.UPLOAD_STOP(context));
		context.sendBroadcast(intent);
	}

}
