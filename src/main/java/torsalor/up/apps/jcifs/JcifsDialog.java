package torsalor.up.apps.jcifs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.TextView;

import jcifs.smb.SmbFile;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.network.TorsalorNetwork;
import torsalor.network.TorsalorWiFi;
import torsalor.up.R;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.storage.Common;
import torsalor.up.user.User;

public class JcifsDialog extends UpDialog {
	
	/**
	 * Supplies the dialog's context and receives the URL built when OK is pressed.
	 */
	private final Browser browser;
	public JcifsDialog(Browser browser) {
		super(browser.getContext(), false);
		this.browser = browser;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.jcifs);
	}
	
	/**
	 * Set in setContent and read only by the OK handler, so the handler depends on setContent
	 * having run first.
	 */
	private UpLineInput edit1, edit2, edit3, edit4;
	private JcifsItem item;
	@Override
	protected void setContent(final LinearLayout content) {
		content.setBackgroundColor(Color.WHITE);
		content.setOrientation(LinearLayout.VERTICAL);
		
		// Reading the stored record happens here, each time the content is built, so a reopened
		// dialog shows the last saved values.
		item = new JcifsItem(new User(context));
		edit1 = new UpLineInput(context, R.string.ip, "ip", item.ip, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		edit2 = new UpLineInput(context, R.string.username, "username", item.username, InputType.TYPE_CLASS_TEXT);
		edit3 = new UpLineInput(context, R.string.password, "password", item.password, InputType.TYPE_CLASS_TEXT);
		edit4 = new UpLineInput(context, R.string.domain, context.getString(R.string.jcifs_domain), item.domain, InputType.TYPE_CLASS_TEXT);
		
		final UpLineLayout wifiHelp = new UpLineLayout(context, context.getString(R.string.jcifs_wifi_help), null, R.drawable.next, new Runnable() {
			@Override
			public void run() {
				// Uses the platform action string to open the system Wi-Fi picker; the dialog
				// itself stays as it is.
				final Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				context.startActivity(intent);
			}
		});
		wifiHelp.titleView.setTextSize(14);
		
		final UpLineLayout userHelp = new UpLineLayout(context, context.getString(R.string.jcifs_user_help), null);
		userHelp.titleView.setTextSize(14);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(edit1, params);
		content.addView(new UpLine(context));
		content.addView(edit2, params);
		content.addView(new UpLine(context));
		content.addView(edit3, params);
		content.addView(new UpLine(context));
		content.addView(edit4, params);
		content.addView(new UpLine(context));
		content.addView(userHelp, params);
		content.addView(new UpLine(context));
		content.addView(wifiHelp, params);
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addFixButton(android.R.string.ok, new Runnable() {
			@Override
			public void run() {
				// Dismissing comes first, so a rejected address still closes the dialog, with
				// nothing saved or loaded.
				dismiss();
				final String ip = edit1.getValue();
				// An empty, blank or non-IP value returns here, leaving the stored record
				// untouched.
				if (ip == null || ip.trim().equals("") || !TorsalorWiFi.isIpAddress(ip)) return;
				
				item.ip = ip;
				item.username = edit2.getValue();
				item.password = edit3.getValue();
				item.domain = edit4.getValue();
				// Saving happens before the URL is built and loaded, so the values persist even if
				// the load fails.
				item.save();
				
				String url = "smb://";
				if (item.username != null && !item.username.trim().equals("")) {
					if (item.domain != null && !item.domain.trim().equals("")) url += Uri.encode(item.domain) + ";";
					url += Uri.encode(item.username);
					if (item.password != null && !item.password.trim().equals("")) url += ":" + Uri.encode(item.password);
					url += "@";
				}
				url += item.ip + "/";
				
				browser.function.load(url);
			}
		});	
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	public void search(final Browser browser, String username, String password) {
		final String me = TorsalorNetwork.getInetAddress().getHostAddress();
		if (me == null) {
			browser.application.error("Can't identify broadcast address.");
		} else {
			final String broadcastAdd = me.substring(0, me.lastIndexOf("."))+".255";
			// System properties are process-wide, so these values apply to every later jcifs use
			// in this process, not just this search.
			System.clearProperty("jcifs.netbios.baddr");
			System.setProperty("jcifs.netbios.baddr", broadcastAdd);
			System.clearProperty("jcifs.smb.client.username");
			System.setProperty("jcifs.smb.client.username", username);
			System.clearProperty("jcifs.smb.client.password");
			System.setProperty("jcifs.smb.client.password", password);
			System.clearProperty("jcifs.resolveOrder");
			System.setProperty("jcifs.resolveOrder","BCAST"); //BCAST == broadcast.
			
			// The progress dialog opens before the thread starts; every exit path of the thread
			// hides it again.
			browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
			
			new Thread() {
				@Override
				public void run() {
					SmbFile file;
					try {
						// Any failure here or in list() hides progress, reports the message and
						// returns before the alert.
						file = new SmbFile("smb://WORKGROUP/");
					} catch(Exception ex) {
						browser.progressDialog.hide();
						browser.application.error("Creating SmbFile: " + ex.getLocalizedMessage());
						return;
					}
					
					String rtn = "";
					try {
						String [] list = file.list();
						if (list != null && list.length > 0) {
							for(int i = 0; i < list.length; i++) {
								// Names are joined with "<br>" after each one, e.g. ["A","B"]
								// gives "A<br>B<br>"; an empty list shows an empty alert.
								rtn += list[i]+"<br>";
							}
						}
					} catch(Exception ex) {
						browser.progressDialog.hide();
						browser.application.error("List SmbFile: " + ex.getLocalizedMessage());
						return;
					}
					browser.progressDialog.hide();
					browser.application.alert(rtn);
				}
			}.start();
		}
	}
	
	/**
	 * Persists the dialog fields in one Common record under KEY: a is ip, b is domain,
	 * c is username and d is password.
	 */
	public static class JcifsItem {
		/**
		 * Kept so save() writes back under the same user the constructor read from.
		 */
		private final User mUser;
		public final static String KEY = "Jcifs";
		
		public String ip;
		public String username;
		public String password;
		public String domain;
		
		public JcifsItem(User user) {
			// Defaults apply only until the stored record is read below.
			ip = "192.168.1.100";
			username = "";
			password = "";
			domain = "";
			mUser = user;
			final Common item = new Common(user, KEY);
			// The fields end up as whatever query leaves in a..d. This slot mapping must
			// match save().
			item.query();
			// Only the address falls back to its default when the stored value is empty; the other
			// fields take the stored value even if it is empty.
			if (!item.a.equals("")) ip = item.a;
			domain = item.b;
			username = item.c;
			password = item.d;
		}
		
		/**
		 * Writes under the same KEY the constructor reads, so the next JcifsItem sees these
		 * values.
		 */
		public void save() {
			final Common item = new Common(mUser, KEY);
			item.a = ip;
			item.b = domain;
			item.c = username;
			item.d = password;
			item.update();
		}
    }
}
