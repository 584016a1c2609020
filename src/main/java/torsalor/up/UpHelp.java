/*
 * Shows a full-screen, title-less help picture as a dialog that closes on a mostly horizontal
 * fling or on Back. When opened as a welcome screen, closing it starts a background thread that
 * stores a welcome message from a system sender, registers that sender as a friend through a web
 * request, and either shows a notification or logs the error and removes the message; it then
 * continues app start-up with UpStart using the URL and startup config kept in the fields. The
 * plain constructor opens it with no welcome and no start-up step.
 */
package torsalor.up;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.up.sns.ShareReceiver;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class UpHelp extends Dialog {

	/**
	 * Start URL and config, held only so the welcome dismissal can pass them to UpStart.
	 */
	private final String mUrl;
	private final UpStartupConfig mStartupCfg;

	public UpHelp(UpLayout upLayout) {
		this(upLayout, false, null, null);
	}

	public UpHelp(final UpLayout upLayout, final boolean welcome, String startUrl, final UpStartupConfig startupCfg) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		mUrl = startUrl;
		mStartupCfg = startupCfg;
		final Context context = upLayout.getContext();

		final Activity activity = (Activity) context;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundResource(R.drawable.help_pic);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Clickable makes the view itself take the down event, which keeps later touch events
		// coming, because onDown below returns false.
		mLinearLayout.setClickable(true);

		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A horizontal swipe closes the help screen
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					dismiss();
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Vibrator vibrater = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrater.vibrate(50);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
		mLinearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		final Window window = this.getWindow();
		// The no-title feature must be requested before setContentView, otherwise the window
		// feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		// Back cancels the dialog, but a touch outside does not.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(mLinearLayout);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (welcome) {
					final Thread th = new Thread() {
						@Override
						public void run() {
							String message = "Hi, " + upLayout.user.name + ",<br><br>";
							message += context.getString(R.string.system_welcome);
							final ShareContent content = new ShareContent(upLayout.user, message, null);
							content.fromId = "100";
							content.fromName = context.getString(R.string.system_admin);
							content.fromDate = System.currentTimeMillis();
							content.toId = upLayout.user.id;
							content.toName = upLayout.user.name;
							content.toDate = content.fromDate;
							content.status = ShareContent.STATUS_SUCCEED;
							// update() runs before the request URL is built, and that URL reads
							// content._id and the receive time.
							content.update();
							String url = "http://api.example/user/friendAdd.php?friendname=" + Uri.encode(content.fromName) + "&lastShare=" + content._id + "&lastShareDate="
									+ content.toDate + "&groupname=contact&" + upLayout.user.getUrlGetArgu();
							final Friend friend = new Friend(upLayout.user);
							final String rtn = friend.mapping(url);
							// Only an empty response counts as success; anything else, including
							// null, is logged and the stored message is removed.
							if ((rtn != null) && (rtn.equals(""))) {
								ShareReceiver.showNotification(content);
							} else {
								Storage.log("UpHelp.autoAddFriend", 0, "Error: " + rtn, upLayout.user.id);
								content.remove();
							}
						}
					};
					th.start();
					// Start-up continues at once on the calling thread, without waiting for the
					// friend request.
					new UpStart(upLayout, mUrl, mStartupCfg, null);
				}
			}
		});
		this.show();
		// The window is made full screen and centered after show(), so these attributes are
		// applied to the displayed window.
		final android.view.WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);

	}

}
