/*
 * Builds the action bar for ordinary web pages from the long-pressed hit. Share is always added.
 * Read later is added for http(s) links, new window for http(s) or file links, and view for image
 * URLs with those schemes; the shared "more" item comes last. showMore opens an UpCommandDialog
 * whose commands act on the current page rather than on the hit. They cover share, read later,
 * favourite with a cropped snapshot, desktop shortcut, find, selection mode, source viewer and
 * resource list. Most of these commands first collapse the menu with setMenuHeight(0).
 */
package torsalor.up.browser.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.webkit.WebView.HitTestResult;

import torsalor.core.browser.clazz.HistoryItem;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.PageSaver;
import torsalor.up.R;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.apps.gallery.GifViewer;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.browser.apps.FindDialog;
import torsalor.up.browser.apps.ResourcesViewer;
import torsalor.up.service.LaterService;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpCommandDialog;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class ActionMenuHttp extends ActionMenu {

	public ActionMenuHttp(BrowserLayer layer) {
		super(layer);
	}

	@Override
	public void set(final ActionLayout frame, final ActionUnit unit) {
		if (unit == null) return;
		// When neither a link nor an image URL was hit, the method returns before removeActions,
		// so the old actions stay.
		if (unit.url == null && unit.pic == null) return;
		frame.removeActions();
		frame.addAction(new ActionItem(context, R.drawable.share, TorsalorLanguage.ACTION_SHARE, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				// The share payload depends on the hit type. A bare image passes pic as the URL,
				// title and image. An image link passes the link, its title and the image. Any
				// other hit passes only the link and its title.
				switch (unit.type) {
				case HitTestResult.IMAGE_TYPE:
					ShareList.share(upLayout, unit.pic, unit.pic, unit.pic);
					break;
				case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					ShareList.share(upLayout, unit.url, unit.title, unit.pic);
					break;
				default:
					ShareList.share(upLayout, unit.url, unit.title, null);
					break;
				}
			}
		}));
		
		final String urlCheck = unit.url == null ? null : unit.url.toLowerCase().trim();
		if (unit.url != null && !urlCheck.equals("") && !urlCheck.equals("http://") && !urlCheck.equals("https://")) {
			if (urlCheck.startsWith("http://") || urlCheck.startsWith("https://")) {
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
			if (urlCheck.startsWith("http://") || urlCheck.startsWith("https://") || urlCheck.startsWith("file://")) {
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
			}
		}
		
		final String pic = unit.pic == null ? null : unit.pic.toLowerCase().trim();
		if (pic != null && !pic.equals("") && !pic.equals("http://") && !pic.equals("https://")) {
			if (pic.startsWith("http://") || pic.startsWith("https://") || pic.startsWith("file://")) {
				frame.addAction(new ActionItem(ActionMenuHttp.this.context, R.drawable.file_image, TorsalorLanguage.ACTION_VIEW, new ActionRunnable() {
					@Override
					public void run(ActionUnit unit) {
						if (unit == null) return;
						if (unit.pic == null) return;
						final String check = unit.pic.toLowerCase().trim();
						if (!check.startsWith("http://") && !check.startsWith("https://") && !check.startsWith("file://")) {
							toast("Illegal image url.");
							return;
						}
						if (check.endsWith(".gif")) {
							GifViewer.view(upLayout, unit.pic);
						} else {
							ImageViewer.view(upLayout, unit.pic);
						}
					}
				}));
			}
		}
		
		// The more item is added last, after every hit-specific action.
		frame.addAction(menuDialog);
	}

	@Override
	protected void showMore(ActionUnit unit) {
		// Each command reads the current history item only when it runs, so it targets the page
		// shown at tap time.
		UpCommandDialog.UpCommands commands = new UpCommandDialog.UpCommands(context);
		commands.addCommand(R.string.page_sharethis, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				ShareList.share(upLayout, ShareContent.getSingleLinkShareContent(upLayout.user, browser.history.getCurrentItem().getUrl(), browser.history.getCurrentItem().getTitle(), null));
			}
		});
		commands.addCommand(R.string.page_laterthis, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				final HistoryItem historyItem = browser.history.getCurrentItem();
				LaterService.saveLater(context, historyItem.getTitle(), historyItem.getUrl());
			}
		});
		commands.addCommand(new UpCommandDialog.UpCommand(context.getString(R.string.page_favoritethis), null, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				final HistoryItem historyItem = browser.history.getCurrentItem();
				Bitmap oIcon = upLayout.getCurrentLayer().getPage();
				Bitmap icon = Bitmap.createBitmap(BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(icon);
				// The source rect keeps the full page width and takes a strip from the top with
				// the snapshot's aspect ratio. Its height is SNAPSHOT_HEIGHT * width /
				// SNAPSHOT_WIDTH: a 1080-wide page and a 200x150 snapshot would give 810 rows,
				// scaled into icon.
				canvas.drawBitmap(oIcon, new Rect(0, 0, oIcon.getWidth(), BrowserFavorite.SNAPSHOT_HEIGHT * oIcon.getWidth() / BrowserFavorite.SNAPSHOT_WIDTH), new Rect(0, 0, BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT), null);
				// The page bitmap is recycled once drawn; only the scaled icon is passed to
				// BrowserFavorite.add.
				oIcon.recycle();
				BrowserFavorite.add(upLayout.user, historyItem.getTitle(), historyItem.getUrl(), icon);
				browser.application.toast(R.string.msg_favorite_succeed);
			}
		}));
		commands.addCommand(new UpCommandDialog.UpCommand(context.getString(R.string.sentodesktop), null, new Runnable() {
			@Override
			public void run() {
				// Unlike the other commands here, this one does not reset the menu height.
				final HistoryItem item = upLayout.getBrowser().history.getCurrentItem();
				String url = item.getUrl();
				String title = item.getTitle();
				// Without a usable title, the text after the last "/" of PageSaver.getCleanedUrl's
				// result is used. For example, ".../docs/index.html" gives "index.html".
				if (title == null || title.trim().equals("")) {
					title = PageSaver.getCleanedUrl(url);
					title = title.substring(title.lastIndexOf("/") + 1);
				}
				final Bitmap bitmap = upLayout.getCurrentLayer().getSnapshot();
				Storage.sendShortcutToDesktop(context, title, bitmap, url);
			}
		}));
		commands.addCommand(new UpCommandDialog.UpCommand(context.getString(R.string.page_find), null, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				new FindDialog(upLayout);
			}
		}));
		commands.addCommand(new UpCommandDialog.UpCommand(context.getString(R.string.page_selection), null, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				upLayout.enableSelectionMode();
			}
		}));
		commands.addCommand(R.string.sourcecode, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				// Source view loads an internal torsalor: URL in the current browser.
				upLayout.getBrowser().function.load("torsalor:upsourcecodeviewer");
			}
		});
		commands.addCommand(R.string.page_resource, new Runnable() {
			@Override
			public void run() {
				upLayout.setMenuHeight(0);
				new ResourcesViewer(upLayout);
			}
		});
		// start is called only after every command has been added.
		commands.start();
	}
}
