/*
 * Posts and removes system notifications; an instance only exposes itself to pages as prefix +
 * "Notification". show picks a silent or a sounding channel and creates it on first use on Android
 * 8 and later, while on older versions it sets the default sound instead. A tap opens the given
 * URL in UpActivity in a new task, and hide cancels by the same id.
 */
package torsalor.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;
import torsalor.up.UpActivity;

public class TorsalorNotification extends JavascriptObject {

	/**
	 * Two fixed channels, because once a channel exists its importance is kept by the system; the
	 * ringtone flag chooses between them instead of changing one.
	 */
	private static final String CHANNEL_SILENT = "torsalor_silent";
	private static final String CHANNEL_SOUND = "torsalor_sound";

	public static void show(Context context, int id, int icon, String ticker, String title, String message, String url, boolean cancelable) {
		show(context, id, icon, ticker, title, message, url, cancelable, false);
	}

	/**
	 * Shows notification id; tapping it opens url in UpActivity (no action when url is null).
	 * A notification that is not cancelable stays until hide() is called.
	 */
	public static void show(Context context, int id, int icon, String ticker, String title, String message, String url, boolean cancelable, boolean ringtone) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			final String channelId = ringtone ? CHANNEL_SOUND : CHANNEL_SILENT;
			if (manager.getNotificationChannel(channelId) == null) {
				// The channel is named after the app's label.
				final CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				final NotificationChannel channel = new NotificationChannel(channelId, name,
						ringtone ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
				manager.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
			if (ringtone) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
		}
		builder.setSmallIcon(icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(cancelable)
				.setOngoing(!cancelable);
		if (url != null) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, UpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// id is the request code, so different ids get distinct PendingIntents; Android 12 and
			// later reject PendingIntents without a mutability flag such as FLAG_IMMUTABLE.
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Posting again with an id already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	public static void hide(Context context, int id) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	public TorsalorNotification(Browser browser) {
		super(browser, "Notification");
	}
}
