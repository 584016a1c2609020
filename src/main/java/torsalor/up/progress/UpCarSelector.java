/*
 * Lets the user pick a car image from a server catalogue and install it as the current car. start
 * fetches a name=url list on a worker thread, turns it into CarItems sorted by name, then opens
 * the selector on the UI thread. The constructor shows a full-screen three-column grid and calls
 * download, which caches each preview in turn. After each preview it refreshes the adapter, so
 * each tile swaps from the loading drawable to its image. Tapping a tile downloads that car's
 * derived file to a format-specific save path. On success it removes the other formats and asks
 * the layout to redraw its car.
 */
package torsalor.up.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.PageSaver;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.Storage;

public class UpCarSelector extends Dialog {
	
	private final UpLayout mUpLayout;
	private final Context mContext;
	private final GridView grid;
	private final ArrayList<CarItem> mCars;
	private final BaseAdapter adapter;
	
	/**
	 * One catalogue entry. small is url with everything after its last dot replaced, chosen by a
	 * case-insensitive folder check: ".../imz/red.png" gives ".../imz/red.imz", ".../gif/red.png"
	 * gives ".../gif/red.gif", and ".../cars/red.png" gives ".../cars/red_small.png". A url with
	 * no dot makes substring throw.
	 */
	static class CarItem {
		public final String name;
		public final String url;
		public final String small;
		/**
		 * Stays null until the download thread stores the local cached location; the grid views
		 * read it on the UI thread to choose between the loading drawable and the image.
		 */
		public String cache = null;
		
		public CarItem(String mName, String mUrl) {
			name = mName;
			url = mUrl;
			if (url.toLowerCase().contains("/imz/")) {
				small = url.substring(0, url.lastIndexOf(".")) + ".imz"; 
			} else if (url.toLowerCase().contains("/gif/")) {
				small = url.substring(0, url.lastIndexOf(".")) + ".gif"; 
			} else {
				small = url.substring(0, url.lastIndexOf(".")) + "_small.png";
			}
		}
	}
	
	/**
	 * The layout's context must be an Activity, because the finished list is posted through
	 * runOnUiThread. The progress dialog is shown here and hidden on both the failure path and the
	 * success path of the worker.
	 */
	public static void start(final UpLayout layout) {
		final Context mContext = layout.getContext();
		layout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> map = Utilities.string2map(Utilities.getContent(mContext, "http://upimg.example/updownloads/car/index.php", new LogListeners.LogListener() {
					@Override
					public void run(Context mContext, Browser mBrowser, int type, String message) {
						Storage.log("http://upimg.example/updownloads/car/index.php", type, message, layout.user.id);
					}				
				}, "UTF-8"), ";", "=", true);
				// A failed or empty fetch is logged, hides the progress dialog and shows the
				// weak-network alert instead of opening an empty grid.
				if (map == null || map.size() == 0) {
					Storage.log("http://upimg.example/updownloads/car/index.php", 1, "Null car map.", layout.user.id);					
					layout.getBrowser().progressDialog.hide();
					layout.getBrowser().application.alert(TorsalorLanguage.MESSAGE_WEAK_NETWORK);
					return;
				}
				final Iterator<String> iterator = map.keySet().iterator();
				final ArrayList<CarItem> cars = new ArrayList<CarItem>();
				while (iterator.hasNext()) {
					final String name = iterator.next();
					cars.add(new CarItem(name, map.get(name)));
				}
				// Sorting happens before the list reaches the dialog, so grid positions match the
				// list indexes used by the click handler and by CarItemView.set.
				Collections.sort(cars, new CompratorForCarItem());
				layout.getBrowser().progressDialog.hide();
				((Activity)mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Construction alone is enough: the constructor calls show itself.
						new UpCarSelector(layout, cars);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Orders items by name with a Collator for Locale.CHINA.
	 */
	public static class CompratorForCarItem implements Comparator<CarItem> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(CarItem f1, CarItem f2) {
			// The collator result is widened to long, then reduced to its sign, so the comparator
			// returns only -1, 0 or 1.
			long diff = mCollator.compare(f1.name, f2.name);
			if (diff > 0) return 1;
			if (diff == 0) return 0;
			return -1;
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}
	
	/**
	 * Must run on the UI thread. It builds and shows the dialog, then starts the preview downloads
	 * for the given list, which it keeps as mCars.
	 */
	UpCarSelector(final UpLayout layout, final ArrayList<CarItem> cars) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		
		mUpLayout = layout;
		mContext = layout.getContext();
		mCars = cars;
		
		grid = new GridView(mContext);
		grid.setBackgroundColor(Color.DKGRAY);
		grid.setGravity(Gravity.CENTER);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	set(cars.get(position));
            }
        });
		
		// Three columns stretched to fill the width, with 10 scaled units of spacing in both
		// directions.
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setColumnWidth(100);
		grid.setHorizontalSpacing((int) UpActivity.scale(10.0f));
		grid.setVerticalSpacing((int) UpActivity.scale(10.0f));
		
		adapter = new BaseAdapter() {
    		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Views are recycled, and set(position) rebinds the image every time, so a reused
				// tile never keeps another car's picture.
				if (convertView == null) convertView = new CarItemView();
				((CarItemView)convertView).set(position);
				return convertView;
			}
			@Override
			public int getCount() {
				return cars.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem and getItemId both return the position; the click handler indexes cars
				// directly instead.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		
		grid.setAdapter(adapter);
		
		Window window = getWindow();
		// requestFeature has to come before setContentView, otherwise Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		setContentView(grid);
		show();
		
		// The window attributes are applied after show: a full-screen, slightly transparent panel
		// using the standard dialog animation.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.95f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		
		// Preview downloads start only once the dialog is on screen.
		download();
		
	}
	
	private class CarItemView extends LinearLayout {
		
		final ImageView image;
		
		public CarItemView() {
			super(UpCarSelector.this.mContext);
			
			setBackgroundColor(Color.BLACK);
			setGravity(Gravity.CENTER);
			
			image = new ImageView(mContext);
			
			int size = (int) UpActivity.scale(100.0f);
			image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			int padding = (int) UpActivity.scale(5);
			setPadding(padding, padding, padding, padding);
			
			this.addView(image);
		}
		
		public void set(int position) {
			// Positions past the end of the list are ignored, leaving whatever image the tile had.
			if (position > (mCars.size() - 1)) return;
			CarItem car = mCars.get(position);
			// A car with no cached preview shows the loading drawable centred; an exception while
			// decoding the cached file falls back to the same drawable.
			if (car.cache == null) {
				image.setScaleType(ScaleType.CENTER);
				image.setImageResource(R.drawable.loading);	
			} else {
				try {
					image.setScaleType(ScaleType.CENTER_INSIDE);
					// cache is parsed as a URI, and its path part is the file that gets decoded.
					image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(mCars.get(position).cache).getPath()));
				} catch (Exception e) {
					image.setScaleType(ScaleType.CENTER);
					image.setImageResource(R.drawable.loading);
				}
			}
		}
		
	}
	
	/**
	 * Downloads the previews one at a time on a single worker thread, in list order. It writes
	 * each CarItem.cache, then posts notifyDataSetChanged, so the tiles fill in progressively from
	 * the top of the grid.
	 */
	private void download() {
		new Thread(){
			@Override
			public void run() {
				String cacheDir = Storage.getCacheDir(mUpLayout.user.id);
				for (int i = 0; i<mCars.size(); i++) {
					final CarItem car = mCars.get(i);
					car.cache = PageSaver.download(mUpLayout.getBrowser(), cacheDir, true, car.url, false).trim();
					((Activity)mContext).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Installs the tapped car. The format mode comes from the suffix of small, not of url: ".imz"
	 * gives MODE_ZIP, ".gif" gives MODE_GIF, and anything else gives MODE_PNG. small is downloaded
	 * to the save path for that mode.
	 */
	private void set(CarItem car) {
		final int mode;
		if (car.small.endsWith(".imz")) {
			mode = UpCar.MODE_ZIP;
		} else if (car.small.endsWith(".gif")) {
			mode = UpCar.MODE_GIF;
		} else {
			mode = UpCar.MODE_PNG;
		}
		String target = UpCar.getSavePath(mContext, mUpLayout.user.id, mode);
		DownloadFile downloadFile = new DownloadFile(car.small, target);
		
		mUpLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		TorsalorDownload.download(mUpLayout.getBrowser(), downloadFile, new TorsalorDownload.DownloadProgressListener() {
			@Override
			public void run(String turl, String path, int status, int totalSize, int downloadedSize, String message, Runnable stopTheDownload) {
				// Statuses -2 and -3 both hide progress and report the message. Status 1 is
				// success. Any other status is ignored, so progress stays visible until one of
				// these arrives.
				switch(status) {
				case -2:
					mUpLayout.getBrowser().progressDialog.hide();
					mUpLayout.getBrowser().application.error(message);
					break;
				case -3:
					mUpLayout.getBrowser().progressDialog.hide();
					mUpLayout.getBrowser().application.error(message);
					break;
				case 1:
					// Success removes the formats other than the one just saved: PNG clears both
					// GIF and IMZ, GIF clears IMZ, and ZIP removes nothing here.
					if (mode == UpCar.MODE_PNG) {
						UpCar.removeGif(mContext, mUpLayout.user.id);
						UpCar.removeImz(mContext, mUpLayout.user.id);
					} else if (mode == UpCar.MODE_GIF) {
						UpCar.removeImz(mContext, mUpLayout.user.id);
					}
					mUpLayout.getBrowser().progressDialog.hide();
					((Activity)mContext).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dismiss();
							mUpLayout.refreshCar();
						}
					});
					break;
				}
				
			}				
		});
	}
	
}
