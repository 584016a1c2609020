/*
 * Shows a full-screen panel with four shortcut tiles, one for each fling direction, and lets the
 * user fill a tile by picking a browser function, a history entry, an installed web app or a
 * native app. Tapping a tile calls set, which runs addShortcut to show the source menu. The chosen
 * source produces a ShortcutItem; setShortcut draws it on the tile, stores it in the layout's
 * shared Shortcuts object and saves it under the tile's key. The static show overloads either open
 * this panel or, for a key whose shortcut already has a URL, load that URL straight away.
 */
package torsalor.up.browser.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.natives.widget.AbsoluteLayout;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.apps.AppMenuItem;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.standard.UpCommandDialog;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserHistory;

public class ShortcutManager extends Dialog {
	public static final String SHORTCUT = "torsalor:upshortcutsetup";
	public static final String SHORTCUT_ADD = "torsalor:upaddshortcut";
	
	public static void show(UpLayout layout) {
		new ShortcutManager(layout, null);
	}
	
	/**
	 * A null item or a blank URL means the slot is unset, so the editor opens instead. Otherwise
	 * the stored URL is loaded in the browser with no dialog.
	 */
	public static void show(UpLayout layout, String key) {
		final ShortcutItem item = layout.shortcuts.getItem(key);
		if ((item == null) || item.url.trim().equals("")) {
			new ShortcutManager(layout, key);
		} else layout.getBrowser().function.load(item.url);
	}
	
	/**
	 * Callback that receives a ShortcutItem once the user has picked a source. addShortcut uses it
	 * to pass the result back to set.
	 */
	public abstract static class OnShortcutItemReady {
		public abstract void run(ShortcutItem item);
	}
	
	private final UpLayout mLayout;
	private final Context mContext;
	private final ActionItem frt;
	private final ActionItem frb;
	private final ActionItem flt;
	private final ActionItem flb;
	
	/**
	 * Tile positions inside the 320 by 480 background, in the same order as frt, frb, flt and flb.
	 * Indices 0 and 1 share the right column at x 215, and indices 2 and 3 share the left column
	 * at x 45. The rows are at y 120 and y 280, and all values are scaled.
	 */
	private static final Point[] POSITIONS = {
		new Point((int)UpActivity.scale(215), (int)UpActivity.scale(120)), 
		new Point((int)UpActivity.scale(215), (int)UpActivity.scale(280)),
		new Point((int)UpActivity.scale(45), (int)UpActivity.scale(120)),
		new Point((int)UpActivity.scale(45), (int)UpActivity.scale(280))
	};
	
	public ShortcutManager(UpLayout layout, final String key) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		mLayout = layout;
		mContext = layout.getContext();
		final LinearLayout container = new LinearLayout(mContext);
		container.setBackgroundColor(Color.BLACK);
		container.setGravity(Gravity.CENTER);
		
		final AbsoluteLayout abs = new AbsoluteLayout(mContext);
		abs.setBackgroundColor(Color.TRANSPARENT);
		abs.setBackgroundResource(R.drawable.shortcut_bg);
		container.addView(abs, new LinearLayout.LayoutParams((int)UpActivity.scale(320), (int)UpActivity.scale(480)));
		
		final Shortcuts shortcuts = layout.shortcuts;
		// Placeholder icon for any slot whose stored shortcut is null, so an empty slot still
		// shows a tile that can be tapped.
		final Drawable nullDrawable = AppMenuItem.getNullDrawable(mContext);
		
		// Each tile is 60 by 60 scaled units. Left tiles span 45 to 105 and right tiles span 215
		// to 275, so the tiles do not overlap.
		final int size = (int)UpActivity.scale(60);
		
		frt = new ActionItem(mContext,
				(shortcuts.flingRightTop == null) ? nullDrawable : shortcuts.flingRightTop.getIcon(mContext), null, 
				new ActionRunnable(){@Override public void run(ActionUnit unit) {
					set(Shortcuts.KEY_FLING_RIGHT_TOP);
				}}).setDefaultTouchEvent(null);
		frt.setLayoutParams(new AbsoluteLayout.LayoutParams(size, size, POSITIONS[0].x, POSITIONS[0].y));
		abs.addView(frt);
		
		frb = new ActionItem(mContext,
				(shortcuts.flingRightBottom == null) ? nullDrawable : shortcuts.flingRightBottom.getIcon(mContext), null, 
				new ActionRunnable(){@Override public void run(ActionUnit unit) {
					set(Shortcuts.KEY_FLING_RIGHT_BOTTOM);
				}}).setDefaultTouchEvent(null);
		frb.setLayoutParams(new AbsoluteLayout.LayoutParams(size, size, POSITIONS[1].x, POSITIONS[1].y));
		abs.addView(frb);
		
		flt = new ActionItem(mContext,
				(shortcuts.flingLeftTop == null) ? nullDrawable : shortcuts.flingLeftTop.getIcon(mContext), null, 
				new ActionRunnable(){@Override public void run(ActionUnit unit) {
					set(Shortcuts.KEY_FLING_LEFT_TOP);
				}}).setDefaultTouchEvent(null);
		flt.setLayoutParams(new AbsoluteLayout.LayoutParams(size, size, POSITIONS[2].x, POSITIONS[2].y));
		abs.addView(flt);
		
		flb = new ActionItem(mContext,
				(shortcuts.flingLeftBottom == null) ? nullDrawable : shortcuts.flingLeftBottom.getIcon(mContext), null, 
				new ActionRunnable(){@Override public void run(ActionUnit unit) {
					set(Shortcuts.KEY_FLING_LEFT_BOTTOM);
				}}).setDefaultTouchEvent(null);
		
		flb.setLayoutParams(new AbsoluteLayout.LayoutParams(size, size, POSITIONS[3].x, POSITIONS[3].y));
		abs.addView(flb);
		
		final Window window = getWindow();
		// Android requires window features to be requested before content is set, so this call
		// must stay above setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		// Resets the layout's menu height on every dismissal, whether it comes from the back key
		// or from a dismiss call.
		setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mLayout.setMenuHeight(0);
			}
		});
		
		setContentView(container);
		show();
		
		// These attributes are applied after show. They make the panel fill the screen at 95
		// percent opacity and use the standard dialog animation.
		final WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attributes.windowAnimations = android.R.style.Animation_Dialog;
		attributes.alpha = 0.95f;
		attributes.gravity = Gravity.CENTER;
		attributes.width = LinearLayout.LayoutParams.FILL_PARENT;
		attributes.height = LinearLayout.LayoutParams.FILL_PARENT;
		window.setAttributes(attributes);
	}
	
	/**
	 * A null key does nothing. The key is captured so that the result of the source menu, which
	 * arrives later, lands on the tile that was tapped.
	 */
	public void set(final String key) {
		if (key == null) return;
		addShortcut(mLayout, new OnShortcutItemReady() {
			@Override
			public void run(ShortcutItem item) {
				setShortcut(item.icon, item.name, item.url, key);
			}
		});
	}

	/**
	 * Only the four fling keys are handled; any other key, including the menu click and long-press
	 * keys, leaves the tiles and storage unchanged. For a matching key, the tile icon, the
	 * in-memory Shortcuts field and the stored record are updated together, so a later
	 * Shortcuts.refresh reads back the same item.
	 */
	public void setShortcut(String pic, String title, String url, String key) {
		final Drawable icon = TorsalorDrawable.getDrawable(mContext, null, pic);
		if (key != null) {
			if (key.equals(Shortcuts.KEY_FLING_RIGHT_TOP)) {
				frt.getIcon().setImageDrawable(icon);
				mLayout.shortcuts.flingRightTop = new ShortcutItem(title, pic, url);
				mLayout.shortcuts.flingRightTop.save(mContext, mLayout.user, key);
			} else if (key.equals(Shortcuts.KEY_FLING_RIGHT_BOTTOM)) {
				frb.getIcon().setImageDrawable(icon);
				mLayout.shortcuts.flingRightBottom = new ShortcutItem(title, pic, url);
				mLayout.shortcuts.flingRightBottom.save(mContext, mLayout.user, key);
			}else if (key.equals(Shortcuts.KEY_FLING_LEFT_TOP)) {
				flt.getIcon().setImageDrawable(icon);
				mLayout.shortcuts.flingLeftTop = new ShortcutItem(title, pic, url);
				mLayout.shortcuts.flingLeftTop.save(mContext, mLayout.user, key);
			}else if (key.equals(Shortcuts.KEY_FLING_LEFT_BOTTOM)) {
				flb.getIcon().setImageDrawable(icon);
				mLayout.shortcuts.flingLeftBottom = new ShortcutItem(title, pic, url);
				mLayout.shortcuts.flingLeftBottom.save(mContext, mLayout.user, key);
			}
		}
	}
	
	/**
	 * Registers four source commands and then starts the command list. Each command opens its own
	 * selector and turns the first selected entry into a ShortcutItem for onItemReady.
	 */
	private static void addShortcut(final UpLayout upLayout, final OnShortcutItemReady onItemReady) {
		final Browser browser = upLayout.getBrowser();
		final Context context = upLayout.getContext();
		final UpCommandDialog.UpCommands commands = new UpCommandDialog.UpCommands(context);
		commands.addCommand(browser.getContext().getString(R.string.favorite_from_function), new Runnable() {
			@Override public void run() {
				new FunctionSelector(upLayout, new FunctionSelector.OnItemsSelected(){
					@Override
					public void run(ArrayList<ActionUnit> selection) {
						// Only the first selected entry is used; any others are ignored.
						final ActionUnit item = selection.get(0);
						if (onItemReady != null) {
							onItemReady.run(new ShortcutItem(item.title, item.pic, item.url));
						}
					}}, true);
			}
		});
		commands.addCommand(browser.getContext().getString(R.string.favorite_from_history), new Runnable() {
			@Override public void run() {
				new HistorySelector(upLayout, new HistorySelector.OnItemsSelected(){
					@Override
					public void run(ArrayList<BrowserHistory> selection) {
						final BrowserHistory item = selection.get(0);
						if (onItemReady != null) {
							// History entries carry no icon of their own, so every one gets the
							// same fixed icon string.
							onItemReady.run(new ShortcutItem(item.title, "resource://favicon", item.url));
						}
					}}, true);
			}
		});
		commands.addCommand(browser.getContext().getString(R.string.favorite_from_myapp), new Runnable() {
			@Override public void run() {
				new AppSelector(upLayout, new AppSelector.OnItemsSelected(){
					@Override
					public void run(ArrayList<App> selection) {
						final App app = selection.get(0);
						if (onItemReady != null) {
							onItemReady.run(new ShortcutItem(app.name, app.icon, app.url));
						}
					}}, true);
			}
		});
		commands.addCommand(browser.getContext().getString(R.string.favorite_from_mynative), new Runnable() {
			@Override public void run() {
				new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected(){
					@Override
					public void run(ArrayList<ApplicationInfo> selection) {
						final ApplicationInfo appInfo = selection.get(0);
						final PackageManager pm = context.getPackageManager();
						final String appName = appInfo.loadLabel(pm).toString();
						// The URL is App.NATIVE_SCHEME followed by the package name. The same
						// string is also passed as the icon, so both the launch target and the
						// icon come from the package.
						final String appUrl = App.NATIVE_SCHEME + appInfo.packageName;
						if (onItemReady != null) {
							onItemReady.run(new ShortcutItem(appName, appUrl, appUrl));
						}
					}}, true);
			}
		});
		// Called last, so all four commands are in place before the list starts.
		commands.start();
	}
}
