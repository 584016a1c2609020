/*
 * Fills an action overlay with the share, add-to-favourites, desktop-shortcut and delete commands
 * for an app item. Each command reads its target from unit.obj as an AppMenuItem and shows a toast
 * instead when that is null.
 */
package torsalor.up.apps;

import android.graphics.drawable.BitmapDrawable;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.browser.action.ActionMenu;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.Storage;

public class AppAction extends ActionMenu {

	public AppAction(BrowserLayer layer) {
		super(layer);
	}
	
	public void set(ActionLayout frame, ActionUnit unit) {
		// Clears the overlay first so actions from a previous menu don't remain; each command
		// receives its unit later, when ActionLayout.run calls it.
		frame.removeActions();
		frame.addAction(new ActionItem(context, R.drawable.share, TorsalorLanguage.ACTION_SHARE, new ActionRunnable() {
			public void run(ActionUnit unit) {
				AppMenuItem appItem = (AppMenuItem) unit.obj;
				if (appItem == null) { toast("App not found."); return; }
				ShareList.share(upLayout, appItem.app.url, appItem.app.name, null);
			}
		})); 
		
		frame.addAction(new ActionItem(context, R.drawable.star, R.string.sendtohomepage, new ActionRunnable() {
			public void run(ActionUnit unit) {
				AppMenuItem appItem = (AppMenuItem) unit.obj;
				if (appItem == null) { toast("App not found."); return; }
				BrowserFavorite.addAppToFavorite(mLayer.getUpLayout(), appItem.app);
				// The favourites refresh follows the add so the change is reflected.
				mLayer.getUpLayout().refreshAllFavorite();
			}
		})); 
		
		frame.addAction(new ActionItem(context, R.drawable.desktop, R.string.sentodesktop, new ActionRunnable() {
			public void run(ActionUnit unit) {
				AppMenuItem appItem = (AppMenuItem) unit.obj;
				if (appItem == null) { toast("App not found."); return; }
				// The icon is cast to BitmapDrawable so its Bitmap can be handed to the shortcut
				// call.
				BitmapDrawable icon = (BitmapDrawable) AppMenuItem.getIcon(context, appItem.app.icon);
				Storage.sendShortcutToDesktop(context, appItem.app.name, icon.getBitmap(), appItem.app.url);
			}
		}));
		
		frame.addAction(new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			public void run(final ActionUnit unit) {
				final AppMenuItem appItem = (AppMenuItem) unit.obj;
				if (appItem == null) { toast("App not found."); return; }
				// The index is looked up before the animation and removal so the reloaded menu can
				// reopen at the same position.
				final int index = mLayer.getUpLayout().menu.getIndexByFrame(appItem.app.frame);
				// The item animates to an empty drawable; removal, reload and reopening are passed
				// as the callback to animate.
				appItem.animate(AppMenuItem.getNullDrawable(context), null, new Runnable() {
					public void run() {
						appItem.app.remove();
						mLayer.getUpLayout().menu.load();
						mLayer.getUpLayout().menu.showMenu(index);
					}
				});
			}
		}));
		
	}

	/**
	 * Empty, so this menu offers nothing through showMore.
	 */
	protected void showMore(ActionUnit unit) {}
}
