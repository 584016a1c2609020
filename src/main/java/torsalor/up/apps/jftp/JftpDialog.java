/*
 * Builds a form with host, port, user and password lines prefilled from the stored Common record,
 * plus two help lines, one of which opens the system Wi-Fi picker. OK checks the host and port,
 * saves all four values back and loads an ftp url built from them in the browser. The OK action
 * relies on the item and inputs that setContent creates.
 */
package torsalor.up.apps.jftp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.up.R;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.storage.Common;
import torsalor.up.user.User;

/**
 * FTP connect form; OK loads ftp://[user[:password]@]host[:port]/. The last entries are kept in
 * Common(user, "Jftp"): a host, b port, c user name, d password.
 */
public class JftpDialog extends UpDialog {
	
	public static final String KEY = "Jftp";
	
	private final Browser browser;
	private UpLineInput host, port, username, password;
	/**
	 * Filled in setContent. The OK action writes the new values into it and calls update.
	 */
	private Common item;
	
	public JftpDialog(Browser browser) {
		super(browser.getContext(), false);
		this.browser = browser;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.ftpclient);
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		content.setBackgroundColor(Color.WHITE);
		content.setOrientation(LinearLayout.VERTICAL);
		// query loads the last saved values into a to d before the inputs read them.
		item = new Common(new User(context), KEY);
		item.query();
		host = new UpLineInput(context, R.string.doaminorip, "host", item.a, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		port = new UpLineInput(context, R.string.port, "21", item.b, InputType.TYPE_CLASS_NUMBER);
		username = new UpLineInput(context, R.string.username, "anonymous", item.c, InputType.TYPE_CLASS_TEXT);
		password = new UpLineInput(context, R.string.password, "password", item.d, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final UpLineLayout userHelp = new UpLineLayout(context, context.getString(R.string.ftp_user_hint), null);
		userHelp.titleView.setTextSize(14);
		final UpLineLayout wifiHelp = new UpLineLayout(context, context.getString(R.string.ftp_wifi_help), null, R.drawable.next, new Runnable() {
			@Override
			public void run() {
				// Starts the system Wi-Fi picker through its intent action string.
				context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
		});
		wifiHelp.titleView.setTextSize(14);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(host, params);
		content.addView(new UpLine(context));
		content.addView(port, params);
		content.addView(new UpLine(context));
		content.addView(username, params);
		content.addView(new UpLine(context));
		content.addView(password, params);
		content.addView(new UpLine(context));
		content.addView(userHelp, params);
		content.addView(new UpLine(context));
		content.addView(wifiHelp, params);
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar bar = new UpButtonBar(context);
		bar.addFixButton(android.R.string.ok, new Runnable() {
			@Override
			public void run() {
				final String h = host.getValue().trim();
				final String p = port.getValue().trim();
				// The host must be non-empty and the port 0 to 5 digits. An empty port passes and
				// leaves the port out of the url. On failure the dialog stays open with nothing
				// saved.
				if (h.equals("") || !p.matches("[0-9]{0,5}")) return;
				dismiss();
				item.a = h;
				item.b = p;
				// The user name and password are stored without trimming.
				item.c = username.getValue();
				item.d = password.getValue();
				item.update();
				String url = "ftp://";
				// Both are encoded with Uri.encode, so "a@b" becomes "a%40b". A password is added
				// only after a non-empty user name.
				if (!item.c.equals("")) url += Uri.encode(item.c) + (item.d.equals("") ? "" : ":" + Uri.encode(item.d)) + "@";
				// A host with a colon and no leading bracket is treated as IPv6 and bracketed, so
				// "fe80::1" becomes "[fe80::1]".
				url += (h.contains(":") && !h.startsWith("[")) ? "[" + h + "]" : h;
				browser.function.load(url + (p.equals("") ? "" : ":" + p) + "/");
			}
		});
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(bar);
	}
}
