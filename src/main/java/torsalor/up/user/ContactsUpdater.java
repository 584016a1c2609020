/*
 * Builds a dialog with a phone-number field and two actions: one checks the typed number and sends
 * it, the other reads the phone's contacts and uploads them as text. Both actions go through send,
 * which shows progress, fetches the URL on a new thread and runs the given callback only when the
 * reply equals UpUrl.RESULT_OK; any other reply becomes a message. The callbacks therefore run on
 * that worker thread. The stored number, the score and the save change only after the server has
 * accepted the number.
 */
package torsalor.up.user;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.UpUrl;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;
import torsalor.up.widget.Contacts;

/**
 * Sends the user's mobile number, and the phone's contacts, to the account server so friends can
 * be found by number. Both calls expect "_OK_".
 */
public class ContactsUpdater extends UpDialog {
	
	public ContactsUpdater(final UpLayout upLayout) {
		super(upLayout, true);
		final User user = upLayout.user;
		frame.title.setText(R.string.phonenumber);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView tip = new TextView(context);
		tip.setText(R.string.help_phonenumber_tip);
		layout.addView(tip);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setBackgroundResource(R.drawable.input_bg);
		// A null stored number shows as an empty field.
		input.setText(user.profile.phone_number == null ? "" : user.profile.phone_number);
		layout.addView(input);
		final UpListLayout list = new UpListLayout(context);
		list.addLine(R.string.help_updatephonenumber, new Runnable() {
			@Override
			public void run() {
				final Contacts.Mobile mobile = new Contacts.Mobile(input.getText().toString());
				// A number that fails the Mobile check stops here, so nothing is sent.
				if (!mobile.isLawful()) {
					showMessage(context.getString(R.string.phonenumber_illegal));
					return;
				}
				send(user, UpUrl.USER_UPDATEPHONENUMBER + "?" + user.getUrlGetArgu() + "&phone_number=" + mobile.getMobile(), new Runnable() {
					@Override
					public void run() {
						// Worked out before the next line overwrites the number. A null or blank
						// old number grants the bonus, while replacing an existing number grants
						// nothing.
						final boolean first = user.profile.phone_number == null || user.profile.phone_number.trim().equals("");
						user.profile.phone_number = mobile.getMobile();
						if (first) user.profile.score += Bonus.SCORE_PHONENUMBER;
						user.save();
						// In the bonus text each letter n is replaced by the score value.
						showMessage(first ? context.getString(R.string.bonues_score).replace("n", String.valueOf(Bonus.SCORE_PHONENUMBER)) : context.getString(R.string.help_verifyphonenumber));
					}
				});
			}
		});
		list.addLine(R.string.help_uploadcontacts, new Runnable() {
			@Override
			public void run() {
				final Contacts contacts = new Contacts(context, null);
				contacts.read();
				// Contacts become one string, each written as name::phonenumber and joined by CRLF
				// with none after the last. Two contacts give "A::1\r\nB::2", and no contacts send
				// an empty string.
				String lines = "";
				for (Contacts.Contact contact : contacts.list) {
					if (lines.length() > 0) lines += "\r\n";
					lines += contact.name + "::" + contact.phonenumber;
				}
				// The text is passed through Escape.escape twice before it goes into the query.
				send(user, UpUrl.USER_UPLOADCONTACTS + "?" + user.getUrlGetArgu() + "&contacts=" + Escape.escape(Escape.escape(lines)), new Runnable() {
					@Override
					public void run() {
						showMessage(context.getString(R.string.msg_upload_finished));
					}
				});
			}
		});
		frame.content.addView(new UpBlank(context, 30));
		frame.content.addView(new UpBox(context, layout));
		frame.content.addView(new UpBlank(context, 15));
		frame.content.addView(new UpBox(context, list));
	}
	
	private void send(final User user, final String url, final Runnable onOk) {
		showProgress(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				final String rtn = Utilities.getContent(context, url, new LogListeners.LogListener() {
					@Override
					public void run(Context context, Browser browser, int type, String message) {
						Storage.log("ContactsUpdater", type, message, user.id);
					}
				}, "UTF-8");
				// Progress is hidden before either outcome is shown.
				hideProgress();
				if (UpUrl.RESULT_OK.equals(rtn)) {
					onOk.run();
				} else {
					// A null reply is shown as a weak network; any other text is shown after the
					// failure message.
					showMessage(rtn == null ? TorsalorLanguage.MESSAGE_WEAK_NETWORK : context.getString(R.string.help_phonenumber_failed) + " " + rtn);
				}
			}
		}.start();
	}
	
}
