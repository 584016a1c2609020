/*
 * Dialog that collects a pattern from PasswordView and, on OK, sends it to the account server from
 * a worker thread. The latest pattern is kept in mPassword. OK checks it, shows progress and makes
 * the request. On success the User is updated and saved before the dialog closes on the UI thread;
 * any other reply is shown as a message.
 */
package torsalor.up.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.UpUrl;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.storage.Storage;
import torsalor.up.widget.PasswordView;

/**
 * Draws a new pattern on the password pad and sends it to the account server. On "_OK_" the new
 * password is stored locally and passed to onChanged.
 */
public class ChangePasswordDialog extends UpDialog {
	
	/**
	 * Last pattern drawn; null until the first input.
	 */
	private String mPassword = null;
	
	public ChangePasswordDialog(final UpLayout upLayout, final PasswordView.OnInput onChanged) {
		super(upLayout, false);
		frame.title.setText(R.string.changepassword);
		final TextView help = new TextView(context);
		help.setText(R.string.changepassword_help);
		help.setTextColor(Color.WHITE);
		help.setPadding(30, 10, 30, 10);
		frame.header.addView(help);
		
		// The stored background is a URI. When its path names an existing file, that file is
		// decoded; otherwise the bundled sample is used.
		final String bgPath = Storage.getPasswordBackground(context);
		final File bgFile = new File(Uri.parse(bgPath).getPath());
		final Bitmap bg = bgFile.isFile() ? BitmapFactory.decodeFile(bgFile.getPath()) : BitmapFactory.decodeResource(context.getResources(), R.drawable.password_sample);
		final PasswordView passwordView = new PasswordView(context, bg, BitmapFactory.decodeResource(context.getResources(), R.drawable.password_cover), null, new PasswordView.OnInput() {
			@Override
			public void run(String passcode) {
				mPassword = passcode;
			}
		}, null);
		frame.content.setGravity(Gravity.CENTER);
		frame.content.addView(passwordView);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Releases the pad when the dialog closes.
				passwordView.destroy();
			}
		});
		
		final User user = upLayout.user;
		final UpButtonBar buttons = new UpButtonBar(context);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.addFixButton(android.R.string.ok, new Runnable() {
			@Override
			public void run() {
				// Read once, so the check and the request use the same value even if a new pattern
				// is drawn meanwhile.
				final String password = mPassword;
				// Refuses with a message if nothing has been drawn yet or the pattern has fewer
				// than 4 characters.
				if (password == null || password.length() < 4) {
					showMessage(context.getString(R.string.user_password_toosimple));
					return;
				}
				showProgress(TorsalorLanguage.PROGRESS_ONGOING);
				new Thread() {
					@Override
					public void run() {
						// Blocking request on this worker thread, built from the user's URL
						// arguments plus the new password. Its log lines go to Storage under the
						// user's id.
						final String rtn = Utilities.getContent(context, UpUrl.USER_PASSWORD + "?" + user.getUrlGetArgu() + "&newpassword=" + password, new LogListeners.LogListener() {
							@Override
							public void run(Context context, Browser browser, int type, String message) {
								Storage.log("ChangePasswordDialog", type, message, user.id);
							}
						}, "UTF-8");
						hideProgress();
						if (UpUrl.RESULT_OK.equals(rtn)) {
							// The User is changed and saved on the worker thread; only the
							// dismissal and the callback move to the UI thread.
							user.password = password;
							user.save();
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismiss();
									if (onChanged != null) onChanged.run(password);
								}
							});
						} else {
							// A null reply gives the weak-network message; any other reply text is
							// shown as it is.
							showMessage(rtn == null ? TorsalorLanguage.MESSAGE_WEAK_NETWORK : rtn);
						}
					}
				}.start();
			}
		});
		frame.buttons.addView(buttons);
	}
	
}
