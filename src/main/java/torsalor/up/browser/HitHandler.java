/*
 * Turns a hit test on the browser page into an action menu shown through the layout's actionCover.
 * setHitResult records the hit type and the touch point in the shared actionUnit and x/y fields.
 * Image hits and plain page hits show the cover at once. Link hits ask the WebView for the focused
 * node's href and finish in handleMessage, which reads the title and url from the reply.
 * getActionMenu picks the menu class by the current page's address scheme, and errors at every
 * step are logged through Storage.log rather than thrown.
 */
package torsalor.up.browser;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView.HitTestResult;

import java.io.File;

import torsalor.core.browser.clazz.HistoryItem;
import torsalor.core.transportation.PageSaver;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionUnit;
import torsalor.up.browser.action.ActionMenu;
import torsalor.up.browser.action.ActionMenuFtp;
import torsalor.up.browser.action.ActionMenuHome;
import torsalor.up.browser.action.ActionMenuHttp;
import torsalor.up.browser.action.ActionMenuSmb;
import torsalor.up.storage.Storage;

@SuppressLint("HandlerLeak")
public class HitHandler extends Handler {
	
	private final BrowserLayer layer;
	/**
	 * Reused for every hit and handed to the menu; each branch resets its fields so values from an
	 * earlier hit do not carry over.
	 */
	public ActionUnit actionUnit;
	public HitHandler(BrowserLayer browserLayer) {
		layer = browserLayer;
		actionUnit = new ActionUnit();
		actionUnit.type = HitTestResult.UNKNOWN_TYPE;
	}
	
	/**
	 * Touch point saved by setHitResult so that handleMessage, which runs later, can place the
	 * cover at the same spot.
	 */
	private int x = 0, y = 0;
	public void setHitResult(HitTestResult hitTestResult, int x, int y) {
		try {
			actionUnit.type = hitTestResult.getType();
			this.x = x;
			this.y = y;
			switch (actionUnit.type) {
			case HitTestResult.IMAGE_TYPE:
				actionUnit.index = -1;
				actionUnit.title = null;
				actionUnit.url = null;
				actionUnit.pic = hitTestResult.getExtra();
				if (actionUnit.pic != null) {
					final ActionMenu menu = getActionMenu();
					if (menu != null) {
						menu.set(layer.getUpLayout().actionCover, actionUnit);
						final String trimmed = actionUnit.pic.trim().toLowerCase();
						// A data: URI is cut at its first comma so only the header shows; for
						// example, "data:image/png;base64,AAAA" becomes "data:image/png;base64". A
						// data URI without a comma makes substring throw, and the catch logs it.
						final String picName = trimmed.startsWith("data:") ? actionUnit.pic.substring(0, actionUnit.pic.indexOf(",")) : actionUnit.pic;
						layer.getUpLayout().actionCover.show(this.x, this.y, UpLayout.MOVING_ICON_WIDTH, UpLayout.MOVING_ICON_HEIGHT, 
								layer.getContext().getResources().getString(R.string.image) + "<" + picName + ">");
					}
				}
				break;
			case HitTestResult.SRC_ANCHOR_TYPE:
				actionUnit.index = -1;
				actionUnit.title = null;
				actionUnit.url = null;
				actionUnit.pic = null;
				// The href arrives later as a Message to this handler; url and title stay null
				// until then.
				layer.browser.requestFocusNodeHref(this.obtainMessage());
				break;
			case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				actionUnit.index = -1;
				actionUnit.title = null;
				actionUnit.url = null;
				actionUnit.pic = hitTestResult.getExtra();
				if (actionUnit.pic != null) {
					final String trimmed = actionUnit.pic.trim().toLowerCase();
					if (trimmed.startsWith("data:")) {
						// Applies the same data: trimming as the image branch, because
						// handleMessage shows pic in the label.
						actionUnit.pic = actionUnit.pic.substring(0, actionUnit.pic.indexOf(","));
					}
				}
				layer.browser.requestFocusNodeHref(this.obtainMessage());
				break;
			default:
				// Any other hit type offers actions for the current page itself.
				final HistoryItem current = layer.browser.history.getCurrentItem();
				actionUnit.index = -1;
				actionUnit.url = current.getUrl();
				actionUnit.title = current.getTitle();
				// Falls back to a cleaned form of the URL when the title is blank or is the
				// literal text "null".
				if (actionUnit.title == null || actionUnit.title.trim().equals("") || actionUnit.title.trim().equalsIgnoreCase("null")) {
					actionUnit.title = PageSaver.getCleanedUrl(actionUnit.url);
				}
				actionUnit.pic = null;
				// No menu is shown for the user's home page or when the page has no URL.
				if (actionUnit.url == null || actionUnit.url.equals(layer.getUpLayout().user.home)) return;
				final ActionMenu menu = getActionMenu();
				if (menu != null) {
					getActionMenu().set(layer.getUpLayout().actionCover, actionUnit);
					layer.getUpLayout().actionCover.show(this.x, this.y, UpLayout.MOVING_ICON_WIDTH, UpLayout.MOVING_ICON_HEIGHT, actionUnit.title + "<" + actionUnit.url + ">");
				}
				break;
			}
		}
		catch (Exception e) {
			Storage.log("HitHandler.setHitResult", 1, e.getLocalizedMessage(), layer.getUpLayout().user.id);
		}
	}
	@Override
	public void handleMessage(Message message) {
		try {
			final Bundle bundle = message.getData();
			if (bundle != null) {  
				// WebView puts the link's title and url into this bundle in reply to
				// requestFocusNodeHref.
				actionUnit.title = bundle.getString("title");
				actionUnit.url = bundle.getString("url");
				// A url ending in "#nopopup" suppresses the menu.
				if (actionUnit.url != null && !actionUnit.url.endsWith("#nopopup")) {
					final ActionMenu menu = getActionMenu();
					if (menu != null) {
						menu.set(layer.getUpLayout().actionCover, actionUnit);
						// Relies on actionUnit.type as set by the setHitResult call that requested
						// this message.
						if (actionUnit.type == HitTestResult.SRC_ANCHOR_TYPE) {
							layer.getUpLayout().actionCover.show(
									this.x, this.y, 
									UpLayout.MOVING_ICON_WIDTH, UpLayout.MOVING_ICON_HEIGHT, 
									actionUnit.title + "<" + actionUnit.url + ">");
						}
						else if (actionUnit.type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
							// Uses the image URL label when the link has no title.
							final String title = (actionUnit.title == null || actionUnit.title.trim().equals("")) ? layer.getContext().getResources().getString(R.string.imageurl) : actionUnit.title;
							layer.getUpLayout().actionCover.show(
									this.x, this.y, 
									UpLayout.MOVING_ICON_WIDTH, UpLayout.MOVING_ICON_HEIGHT, 
									title + "<" + actionUnit.pic + ">" + "<" + actionUnit.url + ">");
						}
					}
				}
			}
		}
		catch (Exception e) {
			Storage.log("HitHandler.handleMessage", 1, e.getLocalizedMessage(), layer.getUpLayout().user.id);
		}
	}
	
	private ActionMenu getActionMenu() {
		try {
			final String url = layer.browser.history.getCurrentItem().getUrl();
			final String urlToCheck = url.toLowerCase();
			if ((url).equals(layer.getUpLayout().user.home)) {
				return new ActionMenuHome(layer);
			}
			else if (urlToCheck.startsWith("http://") || urlToCheck.startsWith("https://")) {
				return new ActionMenuHttp(layer);
			}
			else if (urlToCheck.startsWith("file://")) {
				final File file = new File(Uri.parse(layer.browser.history.getCurrentItem().getUrl()).getPath());
				if (file.exists() && file.isDirectory()) return null;
				return new ActionMenuHttp(layer);
			}
			else if (urlToCheck.startsWith("smb://")) {
				return new ActionMenuSmb(layer);
			}
			else if (urlToCheck.startsWith("ftp://")) {
				return new ActionMenuFtp(layer);
			}
			else {
				Storage.log("HitHandler.getActionMenu", 1, "No action menu for this page.", layer.getUpLayout().user.id);
				return null;
			}
		}
		catch (Exception e) {
			Storage.log("HitHandler.getActionMenu", 1, e.getLocalizedMessage(), layer.getUpLayout().user.id);
		}
		return null;
	}
}
