/*
 * Shows a fixed four-row menu offering the sources a shortcut can be built from: a function, a
 * history entry, an app, or an installed native app. Picking a row closes this menu and opens the
 * matching picker. When the user selects something there, its title, icon and URL are wrapped in a
 * ShortcutItem and handed to the callback supplied at construction.
 */
package torsalor.up.browser.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionUnit;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.standard.UpSelector;
import torsalor.up.standard.UpSelectorItem;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserHistory;

public class ShortcutAdd extends UpSelector {
	
	public static final String SHORTCUT = "torsalor:upaddshortcut";
	
	/**
	 * Receives every finished ShortcutItem. It may be null, and then each picker still opens but
	 * its selection is dropped.
	 */
	private final ShortcutManager.OnShortcutItemReady mOnItemReady;	
	public ShortcutAdd(UpLayout upLayout, ShortcutManager.OnShortcutItemReady onItemReady) {
		super(upLayout, false, true, false);		
		mOnItemReady = onItemReady;
	}
	
	/**
	 * The rows are hard-wired by position: 0 function, 1 history, 2 app, 3 native app. Any other
	 * position returns null, but getCount reports 4, so the list never asks for one.
	 */
	protected BaseAdapter getAdapter(boolean singleChoice) {
		return new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				final Resources r = context.getResources();
				final Bitmap icon;
				final String title;
				if (position == 0) {
					icon = BitmapFactory.decodeResource(r, R.drawable.settingsmanager);
					title = r.getString(R.string.favorite_from_function);
				} else if (position == 1) {
					icon = BitmapFactory.decodeResource(r, R.drawable.historymanager);
					title = r.getString(R.string.favorite_from_history);
				} else if (position == 2) {
					icon = BitmapFactory.decodeResource(r, R.drawable.apps);
					title = r.getString(R.string.favorite_from_myapp);
				} else if (position == 3) {
					icon = BitmapFactory.decodeResource(r, R.drawable.android);
					title = r.getString(R.string.favorite_from_mynative);
				} else return null;
				// A recycled row view is reused and only refilled with the new icon and title, so
				// icons are decoded on every getView call.
				if (convertView == null) convertView = new UpSelectorItem(context, false);
				((UpSelectorItem)convertView).set(icon, title, null, false);
				return convertView;
			}
			public int getCount() {return 4;}
			// Both the item and its id are just the row position; the click listener below
			// branches on that same number.
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
		};
	}
	
	protected AdapterView.OnItemClickListener getItemClickListener(boolean singleChoice) {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The menu is dismissed before the chosen picker is created, so the picker is not
				// opened over this menu.
				dismiss();
				if (position == 0) {
					new FunctionSelector(upLayout, new FunctionSelector.OnItemsSelected() {
						public void run(ArrayList<ActionUnit> selectedItems) {
							// Only the first entry of the selection is used, even if the picker
							// returned more.
							ActionUnit item = selectedItems.get(0);
							if (mOnItemReady != null) mOnItemReady.run(new ShortcutItem(item.title, item.pic, item.url));
						}
					}, true);
				} else if (position == 1) {
					new HistorySelector(upLayout, new HistorySelector.OnItemsSelected() {
						public void run(ArrayList<BrowserHistory> selectedItems) {
							BrowserHistory item = selectedItems.get(0);
							if (mOnItemReady != null) mOnItemReady.run(new ShortcutItem(item.title, "resource://favicon", item.url));
						}
					}, true);
				} else if (position == 2) {
					new AppSelector(upLayout, new AppSelector.OnItemsSelected() {
						public void run(ArrayList<App> selectedItems) {
							App item = selectedItems.get(0);
							if (mOnItemReady != null) mOnItemReady.run(new ShortcutItem(item.name, item.icon, item.url));
						}
					}, true);
				} else if (position == 3) {
					new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected() {
						public void run(ArrayList<ApplicationInfo> selectedItems) {
							ApplicationInfo item = selectedItems.get(0);
							final PackageManager pm = context.getPackageManager();
							final String appName = item.loadLabel(pm).toString();
							// The native app's URL is App.NATIVE_SCHEME followed by the package
							// name. The same string is passed as both icon and URL, and the label
							// comes from the PackageManager.
							final String appUrl = App.NATIVE_SCHEME + item.packageName;
							if (mOnItemReady != null) mOnItemReady.run(new ShortcutItem(appName, appUrl, appUrl));
						}
					}, true);
				}
			}
		};
	}
	
}
