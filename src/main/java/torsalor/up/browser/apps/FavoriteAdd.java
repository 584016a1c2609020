/*
 * Offers three fixed sources for new favorites: browsing history, the app's own apps, and
 * installed Android applications. Choosing a row dismisses this selector and opens the matching
 * multi-item selector. Its callback adds every selected item through BrowserFavorite and then
 * refreshes all favorite views once. History entries get a snapshot thumbnail cropped and scaled
 * to the favorite size before storing.
 */
package torsalor.up.browser.apps;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppSelector;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.standard.UpSelector;
import torsalor.up.standard.UpSelectorItem;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Storage;

public class FavoriteAdd extends UpSelector {
	
	public static String SHORTCUT = "torsalor:upaddfavoite";
	
	public FavoriteAdd(final UpLayout upLayout) {
		super(upLayout, false, true, false);
	}
    
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		return new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Resources r = context.getResources();
				Bitmap icon = null;
				String title = null;
				if (position == 0) {
					icon = BitmapFactory.decodeResource(r, R.drawable.historymanager);
					title = r.getString(R.string.favorite_from_history);
				} else if (position == 1) {
					icon = BitmapFactory.decodeResource(r, R.drawable.apps);
					title = r.getString(R.string.favorite_from_myapp);
				} else if (position == 2) {
					icon = BitmapFactory.decodeResource(r, R.drawable.android);
					title = r.getString(R.string.favorite_from_mynative);
				} else {
					// Not reached while getCount is 3; it only guards indices beyond the three
					// defined rows.
					return null;
				}
				// Reuses a recycled row when the list supplies one and resets its icon and title
				// on each call.
				if (convertView == null) {
					convertView = new UpSelectorItem(context, false);
				}
				((UpSelectorItem) convertView).set(icon, title, null, false);
				return convertView;
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This selector closes before the next one opens, so only one chooser is on screen
				// at a time.
				dismiss();
				if (position == 0) {
					new HistorySelector(upLayout, new HistorySelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<BrowserHistory> selection) {
							for (int i = 0; i < selection.size(); i ++) {
								final BrowserHistory historyItem = selection.get(i);
								// Loads the stored page snapshot for this URL and user. It is
								// drawn into a fixed-size bitmap below.
								Bitmap oIcon = Storage.getSnapshot(context, historyItem.url, user.id);
								final Bitmap icon = Bitmap.createBitmap(BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(icon);
								// The source rectangle keeps the snapshot's full width and takes
								// the top portion whose height matches the target aspect ratio.
								// For example, a 300-pixel-wide snapshot with a 150×100 target
								// gives a source height of 100*300/150 = 200. Multiplying before
								// dividing avoids integer truncation.
								canvas.drawBitmap(oIcon, 
										new Rect(0, 0, oIcon.getWidth(), BrowserFavorite.SNAPSHOT_HEIGHT * oIcon.getWidth() / BrowserFavorite.SNAPSHOT_WIDTH), 
										new Rect(0, 0, BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT),
										null);
								// Frees the source snapshot once drawn. The scaled icon is
								// recycled only after BrowserFavorite.add has been handed it.
								oIcon.recycle();
								BrowserFavorite.add(user, historyItem.title, historyItem.url, icon);
								icon.recycle();
							}						
							// Runs once after the loop rather than per item, so a multi-selection
							// triggers a single refresh.
							upLayout.refreshAllFavorite();
						}
					}, false);
				} else if (position == 1) {
					new AppSelector(upLayout, new AppSelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<App> selection) {
							for (int i = 0; i < selection.size(); i ++) {
								// App and native-app favorites are delegated whole to
								// BrowserFavorite helpers, with no snapshot handling here.
								BrowserFavorite.addAppToFavorite(upLayout, selection.get(i));
							}
							upLayout.refreshAllFavorite();
						}
					}, false);
				} else if (position == 2) {
					new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected() {
						@Override
						public void run(final ArrayList<ApplicationInfo> selection) {
							for (int i = 0; i < selection.size(); i ++) {
								BrowserFavorite.addNativeAppToFavorite(upLayout, selection.get(i));
							}
							upLayout.refreshAllFavorite();
						}
					}, false);
				}
			}
		};
	}
}
