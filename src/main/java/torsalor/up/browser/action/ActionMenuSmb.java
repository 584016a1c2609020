/*
 * Fills the action bar for SMB listings. New folder, download, upload and delete hand the URL of
 * the browser's current history item to Jcifs. Rename appears only for a plain-link hit and acts
 * on that link's URL. No "more" item is added, and showMore does nothing.
 */
package torsalor.up.browser.action;

import android.webkit.WebView.HitTestResult;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.apps.jcifs.Jcifs;
import torsalor.up.browser.BrowserLayer;

public class ActionMenuSmb extends ActionMenu {

	public ActionMenuSmb(BrowserLayer layer) {
		super(layer);
	}

	@Override
	public void set(final ActionLayout frame, final ActionUnit unit) {
		// A null unit returns before removeActions, leaving the earlier actions on the bar.
		if (unit == null) return;
		frame.removeActions();
		frame.addAction(new ActionItem(context, R.drawable.file_folder, TorsalorLanguage.ACTION_NEWFOLDER, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				if (unit == null) return;
				Jcifs.mkDir(browser, browser.history.getCurrentItem().getUrl());
			}
		}));
		frame.addAction(new ActionItem(context, R.drawable.download, R.string.download, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				if (unit == null) return;
				Jcifs.downloadBatch(browser, browser.history.getCurrentItem().getUrl());
			}
		}));
		frame.addAction(new ActionItem(context, R.drawable.upload, R.string.upload, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				if (unit == null) return;
				Jcifs.upload(browser, browser.history.getCurrentItem().getUrl());
			}
		}));
		
		// Only SRC_ANCHOR_TYPE hits with a URL get rename, because it needs a specific entry to
		// act on.
		if (unit.type == HitTestResult.SRC_ANCHOR_TYPE && unit.url != null) {
			frame.addAction(new ActionItem(context, R.drawable.rename, R.string.rename, new ActionRunnable() {
				@Override
				public void run(ActionUnit unit) {
					if (unit == null) return;
					// A title containing "^" shows the jcifs_parent error string instead of
					// calling Jcifs.rename.
					if (unit.title.contains("^")) {
						mLayer.browser.application.error(context.getString(R.string.jcifs_parent));
					} else {
						Jcifs.rename(browser, unit.url);
					}
				}
			}));
		}
		frame.addAction(new ActionItem(context, R.drawable.delete, TorsalorLanguage.ACTION_DELETE, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				if (unit == null) return;
				// Batch delete receives the current directory URL, not the tapped entry's URL.
				Jcifs.deleteBatch(browser, browser.history.getCurrentItem().getUrl());
			}
		}));
		
		
	}

	@Override
	protected void showMore(ActionUnit unit) {
		
	}

}
