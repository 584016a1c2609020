/*
 * Base for the context menus shown over a browser layer. The constructor caches the layer's
 * layout, context, user and browser so that subclasses can build ActionItem entries without
 * looking them up again. It also builds one shared "more" item whose runnable forwards the tapped
 * unit to the subclass's showMore. Subclasses fill an ActionLayout in set and may add menuDialog
 * to reach showMore.
 */
package torsalor.up.browser.action;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.user.User;

public abstract class ActionMenu {
	
	protected final BrowserLayer mLayer;
	protected final UpLayout upLayout;
	
	protected final Context context;
	protected final User user;
	protected final Browser browser;
	
	protected final ActionItem menuDialog;
	
	public ActionMenu(BrowserLayer layer) {
		mLayer = layer;
		upLayout = mLayer.getUpLayout();
		context = layer.getContext();
		user = upLayout.user;
		browser = layer.browser;
		// menuDialog is built once per menu and reused each time set runs; tapping it calls
		// showMore with the tapped unit.
		menuDialog = new ActionItem(context, R.drawable.goright, R.string.more, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				showMore(unit);
			}
		});
	}
	
	public static boolean isFolder(String currentUrl, Context context, User user) {
		boolean isFile = false;
		if (currentUrl.toLowerCase().startsWith("file://")) {
			File file = new File(Uri.parse(currentUrl).getPath());
			if (file.isDirectory()) isFile = true;
		}
		return isFile;
	}
	
	public void toast(int resourceId) {
		browser.application.toast(resourceId);
	}
	
	public void toast(String message) {
		browser.application.toast(message);
	}
	
	public abstract void set(final ActionLayout frame, final ActionUnit unit);
	protected abstract void showMore(final ActionUnit unit);
	
}
