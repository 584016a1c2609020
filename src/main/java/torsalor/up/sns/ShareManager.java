/*
 * A dialog listing conversations, built from the local friends database and updated as the share
 * server delivers new items. The constructor registers itself in the static dialog field and
 * starts one poll through ShareReceiver.refresh, with a progress line in the header. It also draws
 * the list at once from local data. Each share that arrives without an error posts a notification
 * and calls refresh() again. refresh() rebuilds every row on the UI thread.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineProgress;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareContent;
import torsalor.up.user.User;

/**
 * The conversations: every friend with a share, newest first, with a preview of the last one.
 * Opening it polls the share server once; a tap opens the chat, the photo the friend's profile.
 */
public class ShareManager extends UpDialog {
	
	/**
	 * The open instance, or null. Dismissal clears it only if no newer instance has replaced it.
	 */
	public static ShareManager dialog = null;
	
	private final Bitmap defaultMan;
	private final Bitmap defaultWoman;
	
	public ShareManager(final UpLayout upLayout) {
		super(upLayout, true);
		dialog = this;
		frame.title.setText(R.string.sharemanager);
		defaultMan = BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		defaultWoman = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				AppActivity.bringToFront(getContext());
				dismiss();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dialog == ShareManager.this) dialog = null;
			}
		});
		
		final UpLineProgress progress = new UpLineProgress(context);
		progress.setRunning(context.getString(R.string.help_refresh));
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final Runnable hide = new Runnable() {
			@Override
			public void run() {
				progress.hide();
			}
		};
		// Runs at once and passes itself as retry, so a retry from the failure line starts the
		// same poll with the same callbacks.
		new Runnable() {
			@Override
			public void run() {
				final Runnable retry = this;
				ShareReceiver.refresh(upLayout.user, new ShareReceiver.OnReceiveShare() {
					@Override
					public void run(ShareContent content, String error) {
						// Shares that arrive with an error are dropped without a message.
						if (error == null) {
							ShareReceiver.showNotification(content);
							refresh();
						}
					}
				}, new User.OnServerReturn() {
					@Override
					public void run(String rtn) {
						// Turns the progress line into a failure showing the server's reply, with
						// retry re-running the poll.
						progress.setFailed(rtn, retry, false);
					}
				}, hide, hide);
			}
		}.run();
		// Draws the locally stored list without waiting for the poll.
		refresh();
	}
	
	/**
	 * Reloads the list from the local database.
	 */
	public void refresh() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears everything before adding rows, so repeated calls never duplicate entries.
				final LinearLayout content = frame.content;
				content.removeAllViews();
				// A Friend used as a query, with groupname set to the empty string. getAll()
				// yields DatabaseInterface items, which are cast back to Friend.
				final Friend query = new Friend(upLayout.user);
				query.groupname = "";
				for (DatabaseInterface item : query.getAll()) {
					final Friend friend = (Friend) item;
					final ShareManagerListItem line = new ShareManagerListItem(upLayout, defaultMan, defaultWoman);
					// The first runnable opens the profile; the second opens the chat by this
					// friend's id.
					line.setFriend(friend, new Runnable() {
						@Override
						public void run() {
							new FriendProfile(upLayout, friend);
						}
					}, new Runnable() {
						@Override
						public void run() {
							ShareList.open(upLayout, friend.id);
						}
					}, null, 0);
					// A separator goes before every row but the first.
					if (content.getChildCount() > 0) content.addView(new UpLine(context));
					content.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		});
	}
	
}
