/*
 * Dialog for picking one or several of the device's installed, enabled applications. The
 * constructor shows a progress dialog and scans the package manager on a background thread. It
 * then swaps the results into the list on the UI thread and refreshes the adapter. Rows load each
 * app's label and icon as they are bound. Single choice confirms on the first click, while
 * multiple choice toggles entries until confirmed.
 */
package torsalor.up.apps;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpListDialog;

public class NativeAppSelector extends UpListDialog {
	
	public abstract static class OnItemsSelected {
		public abstract void run(ArrayList<ApplicationInfo> items);
	}
	
	private final ArrayList<ApplicationInfo> selection = new ArrayList<ApplicationInfo>();
	/**
	 * Written only inside the UI-thread runnable after the scan, so adapter reads and the update
	 * run on the same thread. Until then the list is empty and shows no rows.
	 */
	private final ArrayList<ApplicationInfo> mNatives = new ArrayList<ApplicationInfo>();
	private final OnItemsSelected mRunnable;
	
	public NativeAppSelector(final UpLayout upLayout, final OnItemsSelected runnable, boolean singleChoice) {
		super(upLayout, singleChoice, false);
		mRunnable = runnable;
		upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			public void run() {
				try {
					final ArrayList<ApplicationInfo> found = new ArrayList<ApplicationInfo>();
					PackageManager pm = context.getPackageManager();
					// Flags of 0 request basic info for the installed packages; disabled ones are
					// filtered out next.
					List<ApplicationInfo> info = pm.getInstalledApplications(0);
					for (int i = 0; i < info.size(); i++) {
						ApplicationInfo app = info.get(i);
						if (app.enabled) found.add(app);
					}
					// The progress dialog is hidden from the worker thread before the results are
					// posted.
					upLayout.getBrowser().progressDialog.hide();
					((Activity)context).runOnUiThread(new Runnable() {public void run() {
						mNatives.clear();
						mNatives.addAll(found);
						adapter.notifyDataSetChanged();
					}});
				} catch (Exception e) {
					// A failed scan reports its message through the application alert and leaves
					// the list empty.
					upLayout.getBrowser().application.alert(e.getLocalizedMessage());
				}
			}
		}.start();
	}
	
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		return new BaseAdapter() {
			
			public int getCount() {return mNatives == null ? 0 : mNatives.size();}
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new UpSelectorItem(context, !singleChoice);
				}
				if (mNatives == null) return convertView;
				try {
					PackageManager pm = context.getPackageManager();
					ApplicationInfo app = mNatives.get(position);
					if (app == null) return null;
					// Icon and label are read from the package manager each time a row is bound.
					// Any failure leaves the row as it was.
					Drawable image = app.loadIcon(pm);
					if (image == null) {
						((UpSelectorItem)convertView).set(
								BitmapFactory.decodeResource(context.getResources(), R.drawable.android),
								app.loadLabel(pm).toString(), null, selection.contains(app));
					} else {
						((UpSelectorItem)convertView).set(
								toBitmap(image), app.loadLabel(pm).toString(), null, selection.contains(app));
					}
				} catch (Exception e) {
				}
				return convertView;
			}
		};
	}
	
	private static Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
		// so each side is clamped to at least 1 pixel.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// draw paints into the drawable's bounds, so they must match the new bitmap first.
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return b;
	}
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mNatives == null) return;
				ApplicationInfo item = mNatives.get(position);
				if (singleChoice) {
					selection.clear();
					selection.add(item);
					onConfirm();
				} else {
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
		// With nothing selected the dialog stays open and the callback is not called.
		if (selection.size() == 0) return;
		dismiss();
		if (mRunnable != null) mRunnable.run(selection);
	}
	
}
