package torsalor.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import torsalor.up.UpActivity;

/**
 * Target of notification taps: opens the intent's data (a URL or a local file path) in the browser.
 */
public class _Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(uri.getPath()));
		}
		final Intent i = new Intent(Intent.ACTION_VIEW, uri, context, UpActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
