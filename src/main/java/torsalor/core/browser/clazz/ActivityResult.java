/*
 * Links each activity started for a result to its listener through a private request code. The
 * listener is kept in a SparseArray until run is called with that code. The Context must be an
 * Activity.
 */
package torsalor.core.browser.clazz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts activities for a result and hands the result to the listener given with start,
 * once the Activity forwards onActivityResult to run.
 */
public class ActivityResult {

	public interface ActivityResultListener {
		void run(int resultCode, Intent data);
	}

	private final Context mContext;
	private final SparseArray<ActivityResultListener> mWaiting = new SparseArray<ActivityResultListener>();
	private int mNextRequestCode = 1;

	public ActivityResult(Context context) {
		mContext = context;
	}

	public synchronized void start(Intent intent, ActivityResultListener listener) {
		final int requestCode = mNextRequestCode;
		// After 0xffff (65535) the code wraps to 1, so 0 is never used.
		mNextRequestCode = mNextRequestCode >= 0xffff ? 1 : mNextRequestCode + 1;
		mWaiting.put(requestCode, listener);
		try {
			((Activity) mContext).startActivityForResult(intent, requestCode);
		} catch (RuntimeException e) {
			// If the start throws, for example when the context is not an Activity, the listener
			// is dropped so it does not wait for a result that never comes.
			mWaiting.remove(requestCode);
			throw e;
		}
	}

	public void run(int requestCode, int resultCode, Intent data) {
		final ActivityResultListener listener;
		// Getting and removing the listener under the lock means each listener runs at most once.
		// An unknown code finds nothing, and nothing runs.
		synchronized (this) {
			listener = mWaiting.get(requestCode);
			mWaiting.remove(requestCode);
		}
		if (listener != null) listener.run(resultCode, data);
	}
}
