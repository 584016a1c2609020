/*
 * Builds the settings dialog as a white list of four rows: an auto-unlock toggle, and entries that
 * open the profile dialog, open the shortcut manager, clear cached data, and load the upgrade
 * page. Each row other than the toggle dismisses this dialog before it acts, so the next screen or
 * the browser is not left covered by it.
 */
package torsalor.up.browser.apps;

import android.graphics.Color;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;
import torsalor.up.user.ProfileDialog;

public class SettingsManager extends UpDialog{	
	public static final String SHORTCUT = "torsalor:upsettingsmanager";
	
	public SettingsManager(UpLayout layout) {
		super(layout, true);
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(TorsalorLanguage.ACTION_SETUP);
	}
	
	/**
	 * Kept as a field so the toggle's callback can reach its own icon. The callback only runs on a
	 * tap, which comes after the constructor call below has assigned this field.
	 */
	private UpLineLayout autoLogin;
	@Override
	protected void setContent(LinearLayout content) {
		content.setBackgroundColor(Color.WHITE);
		final UpListLayout listLayout = new UpListLayout(context);
		
		autoLogin = new UpLineLayout(context, null, 96, null, null, 
				context.getString(R.string.settings_autounlock), (upLayout.user.settings.isAutoLogin ? R.drawable.check_on : R.drawable.check_off), 
				new Runnable() {
            	    @Override
                    public void run() {
            	    	// The setting is flipped, then saved, then the icon is redrawn, so the
            	    	// icon always shows the value that was just saved.
            	    	upLayout.user.settings.isAutoLogin = !upLayout.user.settings.isAutoLogin;
            	    	upLayout.user.settings.save();
            	    	autoLogin.actionIcon.setImageResource(upLayout.user.settings.isAutoLogin ? R.drawable.check_on : R.drawable.check_off);
            	    }});
		// Fixes the check icon at 48 by 48 scaled units, whatever size the drawable itself has.
		autoLogin.actionIcon.setLayoutParams(new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(48)));
		listLayout.addLine(autoLogin);
		listLayout.addLine(R.string.myprofile, new Runnable() {@Override public void run() {
			dismiss();
			new ProfileDialog(upLayout);
		}});
		listLayout.addLine(R.string.shortcutmanager, new Runnable() {@Override public void run() {
			dismiss();
			ShortcutManager.show(upLayout);
		}});
		listLayout.addLine(R.string.settings_clearcache, new Runnable(){@Override public void run() {
			dismiss();
			upLayout.getBrowser().application.toast(R.string.msg_clearcache);
			// Storage is cleared for the current user id only. The cookie removal below goes
			// through the app-wide CookieManager and is not scoped to that user.
			Storage.clearCache(upLayout.user.id);
			upLayout.getBrowser().clearCache(true);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			System.gc();
		}});
		listLayout.addLine(R.string.settings_upgrade, new Runnable(){@Override public void run() {
			dismiss();
			upLayout.getBrowser().function.load("http://up.example/version/upgrade.php");
		}});
		// -1 is MATCH_PARENT, so the list fills the content area in both directions.
		content.addView(listLayout, new LinearLayout.LayoutParams(-1, -1));
	}
}
