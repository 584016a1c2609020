/*
 * Provides a dialog for configuring and starting or stopping the FTP server service.
 * JftpServerItem loads the root folder, port, username, password and read-only flag from a Common
 * record and writes them back to it. setContent builds the rows from those values, and when
 * FTPServerService.isStarted is set it locks the inputs and makes the folder and permission rows
 * inert. The single button either stops the service, or copies the row values into the item, saves
 * them and starts the service. Two seconds later it replaces the dialog with a fresh one.
 */
package torsalor.up.apps.jftp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;

import torsalor.core.browser.Browser;
import torsalor.network.TorsalorNetwork;
import torsalor.up.R;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.service.FTPServerService;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.storage.Common;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class JftpServerDialog extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:ftpserver";
	
	/**
	 * Maps its five fields onto Common slots a to e under the "JftpServer" key. The constructor
	 * queries straight away, so the field initialisers are replaced by whatever the record holds;
	 * save() writes all five slots back in one update.
	 */
	public static class JftpServerItem {
		public static final String KEY = "JftpServer";
		public String root = "";
		public String port = "2121";
		public String username = "";
		public String password = "";
		public boolean readonly = true;
		private final User mUser;
		public JftpServerItem(User mUser) {
			this.mUser = mUser;
			final Common item = new Common(mUser, KEY);
			item.query();
			root = item.a;
			port = item.b;
			username = item.c;
			password = item.d;
			// Any stored value other than "true", ignoring case, gives read-write.
			readonly = item.e.equalsIgnoreCase("true");
		}
		public void save() {
			final Common item = new Common(mUser, KEY);
			item.a = root;
			item.b = port;
			item.c = username;
			item.d = password;
			// Stored as the strings "true" or "false" so the constructor's comparison reads them
			// back unchanged.
			item.e = readonly ? "true" : "false";
			item.update();
		}
	}
	
	private UpLineLayout ipLine;
	private UpLineInput edit2;
	private UpLineInput edit3;
	private UpLineInput edit4;
	private UpLineLayout dir;
	private UpLineLayout readonly;
	private JftpServerItem item;
	private final Browser browser;
	
	public JftpServerDialog(final Browser browser) { super(browser.getContext(), false); this.browser = browser; }
	
	@Override
	protected void setTitle(TextView title) { title.setText(R.string.ftpserver); }
	
	@Override
	protected void setContent(LinearLayout content) {
    	content.setBackgroundColor(Color.WHITE);
    	content.setOrientation(LinearLayout.VERTICAL);
    	
    	item = new JftpServerItem(new User(context));
    	// Empty stored values fall back to port "2222" and the SD card root; these fallbacks are
    	// only persisted once Start saves the item.
    	if (item.port.equals("")) item.port = "2222";
    	if (item.root.equals("")) item.root = Storage.getSdCardRoot();
    	
    	// With no local address the IP row stays empty, and the button refuses both start and stop
    	// while that row is empty.
    	final InetAddress addr = TorsalorNetwork.getInetAddress();
    	ipLine = new UpLineLayout(context, context.getString(R.string.ip), (addr == null) ? "" : addr.getHostAddress());
    	
    	edit2 = new UpLineInput(context, R.string.port, "port", item.port, 2);
    	edit3 = new UpLineInput(context, R.string.username, "username", item.username, 1);
    	edit4 = new UpLineInput(context, R.string.password, "password", item.password, 1);
    	// While the service runs, the inputs are locked so the shown values stay those the running
    	// server was started with.
    	if (FTPServerService.isStarted) {
    		edit2.input.setEnabled(false);
    		edit3.input.setEnabled(false);
    		edit4.input.setEnabled(false);
    	}
    	
    	// A running service gets plain rows with no tap action; otherwise the folder and
    	// permission rows get handlers that change their shown values.
    	if (FTPServerService.isStarted) {
    		dir = new UpLineLayout(context, context.getString(R.string.folder), item.root);
    		readonly = new UpLineLayout(context, context.getString(R.string.permission), (item.readonly) ? context.getString(R.string.readonly) : context.getString(R.string.readwrite));
    	} else {
    		dir = new UpLineLayout(context, context.getString(R.string.folder), item.root, R.drawable.next, new Runnable() { public void run() {
    			// The started flag is checked again at tap time, because it can change after the
    			// rows were built.
    			if (!FTPServerService.isStarted) {
	    			final UpFolderSelector folderSelector = new UpFolderSelector(browser, null);
	    			folderSelector.start(Storage.getSdCardRoot(), "", new Runnable() { public void run() {
	    				String path = folderSelector.getSelection();
	    				// Drops one trailing slash, e.g. "/sdcard/Music/" becomes "/sdcard/Music".
	    				if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
	        			JftpServerDialog.this.dir.setValue(path);
	    			}});
	    		}
    		}});
    		readonly = new UpLineLayout(context, context.getString(R.string.permission), (item.readonly) ? context.getString(R.string.readonly) : context.getString(R.string.readwrite), R.drawable.next, new Runnable() { public void run() {
    			if (!FTPServerService.isStarted) {
	    			// The permission row's shown text is the only state: a tap flips it between
	    			// the read-only and read-write labels, and Start reads it back by comparing
	    			// against the read-only label.
	    			if (JftpServerDialog.this.readonly.valueView.getText().toString().equals(JftpServerDialog.this.context.getString(R.string.readonly))) {
	    				JftpServerDialog.this.readonly.setValue(JftpServerDialog.this.context.getString(R.string.readwrite));
	    			} else {
	    				JftpServerDialog.this.readonly.setValue(JftpServerDialog.this.context.getString(R.string.readonly));
	    			}
    			}
    		}});
    	}
    	
    	// Tapping opens the system Wi-Fi network picker through its intent action.
    	final UpLineLayout wifiHelp = new UpLineLayout(context, context.getString(R.string.ftp_server_help), null, R.drawable.next, new Runnable() { public void run() {
    		final Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
    		context.startActivity(intent);
    	}});
    	wifiHelp.titleView.setTextSize(14.0f);
    	
    	final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // When the service is running, a red italic notice goes above all the other rows.
        if (FTPServerService.isStarted) {
			final UpLineLayout hint = new UpLineLayout(context, context.getString(R.string.ftpserver_started), null);
			hint.titleView.setTextColor(Color.RED);
			hint.titleView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			content.addView(hint, params);
			content.addView(new UpLine(context));
        }
		content.addView(ipLine, params);
		content.addView(new UpLine(context));
    	content.addView(edit2, params);
    	content.addView(new UpLine(context));
    	content.addView(edit3, params);
    	content.addView(new UpLine(context));
    	content.addView(edit4, params);
    	content.addView(new UpLine(context));
    	content.addView(dir, params);
    	content.addView(new UpLine(context));
    	content.addView(readonly, params);
    	content.addView(new UpLine(context));
    	content.addView(wifiHelp, params);
	}

	@Override
	protected void setButtons(LinearLayout buttons) {
    	final UpButtonBar buttonsLayout = new UpButtonBar(context);
    	// The label is fixed when the buttons are built, but the click reads isStarted again to
    	// decide between stopping and starting.
    	buttonsLayout.addFixButton(FTPServerService.isStarted ? R.string.stop : R.string.start, new Runnable() { public void run() {
    		if (JftpServerDialog.this.ipLine.valueView.getText().toString().equals("")) {
    			showMessage("IP is not available.");
    		} else {
    	    	if (FTPServerService.isStarted) {
    	    		showProgress(context.getString(R.string.ftpserver_stoping));
    	    		FTPServerService.stop(getContext());
    			} else {
    				showProgress(context.getString(R.string.ftpserver_starting));
    				// Start takes every setting from the rows at click time and saves it before
    				// starting, so the next dialog reloads the same values.
    				item.root = JftpServerDialog.this.dir.valueView.getText().toString();
    				item.root = item.root.startsWith("file://") ? item.root : "";
    				item.port = edit2.getValue();
    				item.username = edit3.getValue();
    				item.password = edit4.getValue();
    				item.readonly = readonly.valueView.getText().toString().equals(context.getString(R.string.readonly));
    				item.save();
    				FTPServerService.start(context, item);
    			}
    	    	// After 2000 ms the dialog is dismissed and a new instance is built, so its rows
    	    	// and button label are chosen again from isStarted. This does not wait for the
    	    	// service to confirm the change.
    	    	new Handler().postDelayed(new Runnable() { public void run() {
    	    		JftpServerDialog.this.dismiss();
    	    		new JftpServerDialog(browser);
    	    	}}, 2000);
    		}
    	}});
    	
    	buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
    	buttons.addView(buttonsLayout);
	}
	
}
