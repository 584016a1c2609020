/*
 * Dialog listing the user's stored apps, built on the list-dialog base through its adapter and
 * click hooks. Clicks fill a shared selection list. Single-choice mode confirms on the first
 * click, while multi-choice toggles entries and redraws the rows. Confirming with at least one
 * entry dismisses the dialog and hands the list to the callback.
 */
package torsalor.up.apps;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpListDialog;
import torsalor.up.storage.App;
import torsalor.up.storage.Storage;

public class AppSelector extends UpListDialog {
	
	public abstract static class OnItemsSelected {
		public abstract void run(ArrayList<App> items);
	}
	
	private final ArrayList<App> selection = new ArrayList<App>();
	private final OnItemsSelected mRunnable;
	
	public AppSelector(final UpLayout upLayout, final OnItemsSelected runnable, final boolean singleChoice) {
		super(upLayout, singleChoice, false);
		mRunnable = runnable;
	}
	
	/**
	 * Loaded when the adapter is built; both the adapter and the click listener index into it by
	 * list position.
	 */
	private App[] mApp;
	
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		mApp = (new App(user)).getArray();
		return new BaseAdapter() {
			public int getCount() {return mApp == null ? 0 : mApp.length;}
			// Returns the position itself, not the App.
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
			public View getView(int position, View convertView, ViewGroup parent) {
				if (mApp == null) return null;
				try {
					App app = mApp[position];
					if (app == null) return null;
					if (convertView == null) {
						convertView = new UpSelectorItem(context, !singleChoice);
					}
					BitmapDrawable image = (BitmapDrawable)TorsalorDrawable.getDrawable(context, null, app.icon, null);
					// Apps without a loadable icon fall back to the bundled favicon bitmap.
					if (image == null) {
						((UpSelectorItem)convertView).set(
								BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon),
								app.name, app.url, selection.contains(app));
					} else {
						((UpSelectorItem)convertView).set(
								image.getBitmap(), app.name, app.url, selection.contains(app));
					}
				} catch (Exception e) {
					Storage.log("FavoriteFromHistory", 1, e.getLocalizedMessage(), user.id);
					return null;
				}
				return convertView;
			}
		};
	}
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mApp == null) return;
				App item = mApp[position];
				if (singleChoice) {
					selection.clear();
					selection.add(item);
					onConfirm();
				} else {
					// Membership relies on App equality, so a second click on the same app removes
					// it.
					if (selection.contains(item)) {
						selection.remove(item);
					} else {
						selection.add(item);
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	@Override
	protected void onConfirm() {
		// With an empty selection the dialog stays open and nothing is reported.
		if (selection.size() == 0) return;
		dismiss();
		// The callback receives this dialog's own selection list, not a copy.
		if (mRunnable != null) mRunnable.run(selection);
	}
	
}
