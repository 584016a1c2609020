/*
 * Holds the six shortcut slots of one user, four for fling directions and two for menu gestures,
 * each under a fixed storage key. refresh loads every slot from storage, and getItem maps a key
 * back to that slot's in-memory value. ShortcutManager also replaces the fling fields directly
 * when the user edits a slot.
 */
package torsalor.up.browser.apps;

import android.content.Context;

import torsalor.up.user.User;

public class Shortcuts {
	public static final String KEY_FLING_RIGHT_TOP = "ShortcutFlingRightTop";
	public static final String KEY_FLING_RIGHT_BOTTOM = "ShortcutFlingRightBottom";
	public static final String KEY_FLING_LEFT_TOP = "ShortcutFlingLeftTop";
	public static final String KEY_FLING_LEFT_BOTTOM = "ShortcutFlingLeftBottom";
	public static final String KEY_MENU_CLICK = "ShortcutMenuClick";
	public static final String KEY_MENU_LONGPRESS = "ShortcutMenuLongPress";
	
	public ShortcutItem flingRightTop = null;
	public ShortcutItem flingRightBottom = null;
	public ShortcutItem flingLeftTop = null;
	public ShortcutItem flingLeftBottom = null;
	public ShortcutItem menuClick = null;
	public ShortcutItem menuLongpress = null;
	
	/**
	 * A null or unknown key returns null, the same as an empty slot, so callers cannot tell the
	 * two cases apart.
	 */
	public ShortcutItem getItem(String key) {
		ShortcutItem item = null;
		if (key != null) {
			if (key.equals(KEY_FLING_RIGHT_TOP)) {
				item = flingRightTop;
			} else if (key.equals(KEY_FLING_RIGHT_BOTTOM)) {
				item = flingRightBottom;
			} else if (key.equals(KEY_FLING_LEFT_TOP)) {
				item = flingLeftTop;
			} else if (key.equals(KEY_FLING_LEFT_BOTTOM)) {
				item = flingLeftBottom;
			} else if (key.equals(KEY_MENU_CLICK)) {
				item = menuClick;
			} else if (key.equals(KEY_MENU_LONGPRESS)) {
				item = menuLongpress;
			}
		}
		return item;
	}
	
	/**
	 * Each slot ends up null unless its stored name, icon and URL are all non-blank. Returns this
	 * so the call can be chained onto construction.
	 */
	public Shortcuts refresh(Context context, User user) {
		flingRightTop = ShortcutItem.getItem(context, user, KEY_FLING_RIGHT_TOP);
		flingRightBottom = ShortcutItem.getItem(context, user, KEY_FLING_RIGHT_BOTTOM);
		flingLeftTop = ShortcutItem.getItem(context, user, KEY_FLING_LEFT_TOP);
		flingLeftBottom = ShortcutItem.getItem(context, user, KEY_FLING_LEFT_BOTTOM);
		menuClick = ShortcutItem.getItem(context, user, KEY_MENU_CLICK);
		menuLongpress = ShortcutItem.getItem(context, user, KEY_MENU_LONGPRESS);
		return this;
	}
}
