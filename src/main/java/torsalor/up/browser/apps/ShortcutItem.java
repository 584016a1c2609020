/*
 * Holds one shortcut as a name, an icon and a URL, and moves it to and from a per-user Common
 * record stored under a key. getItem loads the record under a key, and save writes it back under
 * the same key.
 */
package torsalor.up.browser.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.storage.Common;
import torsalor.up.user.User;

public class ShortcutItem {
	public final String name;
	public final String icon;
	public final String url;
	
	public ShortcutItem(String name, String icon, String url) {
		this.name = name;
		this.icon = icon;
		this.url = url;
	}
	
	private ShortcutItem(Context context, User user, String key) {
		final Common item = new Common(user, key);
		item.query();
		// Blank or whitespace-only values become null, so a stored "  " counts as missing.
		name = ((item.a != null) && !item.a.trim().equals("")) ? item.a : null;
		icon = ((item.b != null) && !item.b.trim().equals("")) ? item.b : null;
		url = ((item.c != null) && !item.c.trim().equals("")) ? item.c : null;
	}
	
	public static ShortcutItem getItem(Context context, User user, String key) {
		final ShortcutItem rtn = new ShortcutItem(context, user, key);
		// Returns null unless all three values are present. For example, a record with a name and
		// a URL but a blank icon is treated as no shortcut.
		return ((rtn.name == null) || (rtn.url == null) || (rtn.icon == null)) ? null : rtn;
	}
	
	public void save(Context context, User user, String key) {
		final Common item = new Common(user, key);
		item.a = name;
		item.b = icon;
		item.c = url;
		item.update();
	}
	
	public Drawable getIcon(Context context) {
		return TorsalorDrawable.getDrawable(context, null, icon);
	}
}
