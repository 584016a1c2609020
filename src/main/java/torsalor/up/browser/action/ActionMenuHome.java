/*
 * Builds the action bar for the home page's link tiles. For a link or image link it offers share,
 * read later (for http and https only) and open in a new layer. It also offers delete from
 * favourites, unless the URL ends with "#nodelete". Any other hit type clears the bar and adds
 * nothing, and showMore is empty.
 */
package torsalor.up.browser.action;

import android.webkit.WebView.HitTestResult;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.service.LaterService;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.BrowserFavorite;

public class ActionMenuHome extends ActionMenu {

	public ActionMenuHome(BrowserLayer layer) {
		super(layer);
	}

	@Override
	public void set(final ActionLayout frame, final ActionUnit unit) {
		// A null unit or null URL returns before removeActions, so the previous actions stay
		// visible.
		if (unit == null) return;
		if (unit.url == null) return;
		frame.removeActions();
		switch (unit.type) {
		case HitTestResult.SRC_ANCHOR_TYPE:
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			frame.addAction(new ActionItem(context, R.drawable.share, TorsalorLanguage.ACTION_SHARE, new ActionRunnable() {
				@Override
				public void run(ActionUnit unit) {
					ShareList.share(upLayout, unit.url, unit.title, null);
				}
			}));
			// Read later is shown only for http(s) links. When tapped, the runnable checks the
			// trimmed URL again and shows a toast if the check fails.
			if (unit.url.toLowerCase().startsWith("http://") || unit.url.toLowerCase().startsWith("https://")) {
				frame.addAction(new ActionItem(context, R.drawable.readlater, R.string.readlater, new ActionRunnable() {
					@Override
					public void run(ActionUnit unit) {
						if (unit == null) return;
						if (unit.url == null) return;
						final String check = unit.url.toLowerCase().trim();
						if (check.startsWith("http://") || check.startsWith("https://")) {
							LaterService.saveLater(context, unit.title, unit.url);
						} else {
							toast("Illegal url.");
						}
					}
				}));
			}
			frame.addAction(new ActionItem(context, R.drawable.newwindow, TorsalorLanguage.ACTION_NEWWINDOW, new ActionRunnable() {
				@Override
				public void run(ActionUnit unit) {
					if (unit == null) return;
					if (unit.url == null) return;
					final String check = unit.url.toLowerCase().trim();
					if (check.equals("") || check.equalsIgnoreCase("http://") || check.equalsIgnoreCase("https://")) {
						toast("Illegal url.");
						return;
					}
					mLayer.getUpLayout().addLayer().browser.function.load(unit.url);
				}
			}));
			// A link whose URL ends with "#nodelete" gets no delete action.
			if (!unit.url.endsWith("#nodelete")) {
				frame.addAction(new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
					@Override
					public void run(ActionUnit unit) {
						final String url = unit.url;
						// A BrowserFavorite for the current user, with only its url set, is
						// removed. The page then reloads so the tiles reflect the removal.
						final BrowserFavorite favorite = new BrowserFavorite(mLayer.getUpLayout().user);
						favorite.url = url;
						favorite.remove();
						mLayer.browser.function.reload();
					}
				}));
			}
			break;
		}
	}

	@Override
	protected void showMore(ActionUnit unit) {
		
	}
}
