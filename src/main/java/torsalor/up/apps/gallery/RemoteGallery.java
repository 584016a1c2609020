/*
 * Shows a full-screen dialog with a swipeable image gallery, built from a line-based list that is
 * either fetched from a URL or given inline. The constructor forces the requested orientation and
 * stacks a CustomizedGallery under a GalleryMenuCover overlay. It then parses each line into a
 * RemoteGalleryImage, which caches its thumbnail on disk, and the adapter is refreshed when a
 * thumbnail near the selection arrives. A tap downloads the selected full image and passes its
 * local path to OnGalleryClick, and selecting an item updates the menu's info. The pics list is
 * shared by the adapter and every callback, and dismissing the dialog restores the saved
 * orientation.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

@SuppressWarnings("deprecation")
public class RemoteGallery extends Dialog {

	/**
	 * Receives the dialog and either a full image's local path or URL from a tap, or an http(s)
	 * link from the menu cover's action.
	 */
	public static abstract class OnGalleryClick {
		public abstract void run(RemoteGallery dialog, String selectedItem);
	}

	public final OnGalleryClick mOnClick;
	public final GalleryArguments mArgu;
	private final Context mContext;
	/**
	 * Saved before any orientation change so that the dismiss listener can restore it.
	 */
	private final String mOriginalScreenOrientation;
	private final TorsalorScreen mScreen;
	public final CustomizedGallery gallery;
	private final ArrayList<RemoteGalleryImage> pics;
	private final GalleryMenuCover menuCover;
	private final Bitmap defaultBitmap;

	public RemoteGallery(final Browser browser, final User user,
			final GalleryArguments argu, final int startIndex, OnGalleryClick onClick) {
		super(browser.getContext(), android.R.style.Theme_Panel);

		mContext = browser.getContext();
		mArgu = argu;
		mOnClick = onClick;
		pics = new ArrayList<RemoteGalleryImage>();
		// Placeholder for items whose thumbnail file is not on disk yet; it is recycled when the
		// back key closes the dialog.
		defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favicon);
		mScreen = (TorsalorScreen) browser.interfaceList.get(browser.application.resources.prefix + "Screen");
		mOriginalScreenOrientation = mScreen.screenOrientation;
		// Orientation 0 forces landscape and 1 forces portrait; any other value leaves it
		// unchanged, and exceptions are ignored.
		try {
			switch (argu.orientation) {
			case 0:
				mScreen.setScreenOrientation("landscape");
				break;
			case 1:
				mScreen.setScreenOrientation("portrait");
			}
		} catch (Exception e) {
		}
		
		menuCover = new GalleryMenuCover(mContext);
		// Only the initial state: long presses, taps in the bottom strip and non-back keys still
		// call show.
		if (!argu.menu) menuCover.hide();
		
		final FrameLayout frame = new FrameLayout(mContext);
		frame.setBackgroundColor(Color.parseColor("#EE000000"));
		frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		gallery = new CustomizedGallery(mContext) {			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap in the bottom 100 pixels opens the menu, e.g. with a height of 800 any y
				// above 700 does.
				if (e.getY() > this.getHeight() - 100) {
					menuCover.show();
				} else if (gallery.getSelectedItemPosition() >= 0) {
					// Any other tap fetches the selected full image; runOnUiThread posts the click
					// callback to the UI thread whatever thread the download reports on.
					pics.get(gallery.getSelectedItemPosition()).downloadImage(new OnCached() {
						@Override
						public void run(String name, final String url) {
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mOnClick != null) mOnClick.run(RemoteGallery.this, url);
								}
							});
						}
					}, new User.OnServerReturn() {
						@Override
						public void run(String rtn) {
							browser.application.error(rtn);
						}
					});
				}
				return false;
			}
			
			@Override
	        public void onLongPress(MotionEvent e) {
				((Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				menuCover.show();
	        }
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Vertical flings are left unhandled; a horizontal fling is turned into one key
				// step, so it moves by a single item.
				if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
				// A positive velocityX (finger moving right) steps to the previous item, a
				// negative one to the next.
				if (velocityX > 0) {
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
				} else {
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
	    		return true;
			}
			
		};
		final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		tag.style.parseStyle(argu.animation);
		gallery.setTag(tag);
		
		final int spacing;
		// An absolute value below 1 is a fraction of a screen edge (the longer edge in landscape,
		// else the shorter), e.g. 0.05 in 1920x1080 landscape gives 96; other values are pixels,
		// truncated.
		if (Math.abs(argu.spacing) < 1) {
			final float border = mScreen.getCurrentScreenOrientation().equals("landscape") ? Math.max(mScreen.getScreenWidth(), mScreen.getScreenHeight()) : Math.min(mScreen.getScreenWidth(), mScreen.getScreenHeight());
			spacing = (int) (border * argu.spacing);
		} else {
			spacing = (int) argu.spacing;
		}
		
		gallery.setSpacing(spacing);

		// Items are just their positions; each view is drawn from pics at that index.
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return pics.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (position > pics.size() - 1) return null;
				ImageView i;
				// Size is set only for new ImageViews, and recycled views keep their earlier
				// params. A negative value means MATCH_PARENT, 0 to 1 is a fraction of the
				// gallery's size (0.8 of 1000 gives 800), and above 1 is pixels.
				if (convertView == null) {
					i = new ImageView(mContext);
					final int width;
					if (argu.width < 0) {
						width = ViewGroup.LayoutParams.MATCH_PARENT;
					} else if (argu.width <= 1) {
						width = (int)(gallery.getWidth() * argu.width);
					} else {
						width = (int)argu.width;
					}
					final int height;
					if (argu.height < 0) {
						height = ViewGroup.LayoutParams.MATCH_PARENT;
					} else if (argu.height <= 1) {
						height = (int)(gallery.getHeight() * argu.height);
					} else {
						height = (int)argu.height;
					}
					i.setLayoutParams(new Gallery.LayoutParams(width, height));
				} else {
					i = (ImageView) convertView;
				}
				// The thumbnail is decoded on each getView call; reflect adds a reflection sized
				// by 0.25.
				Bitmap bitmap = pics.get(position).getThumbnail(defaultBitmap);
				if (argu.reflect) bitmap = TorsalorDrawable.createReflectShader(bitmap, 0.25f);
				i.setImageBitmap(bitmap);
				return i;
			}
		};
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final RemoteGalleryImage pic = pics.get(position);
				Runnable action;
				if (mOnClick != null && pic.link != null && (pic.link.toLowerCase().trim().startsWith("http://") || pic.link.toLowerCase().trim().startsWith("https://"))) {
					action = new Runnable() { @Override
					public void run() {
						if (mOnClick != null) mOnClick.run(RemoteGallery.this, pic.link);
					}};
				} else {
					action = null;
				}
				menuCover.setInfo(pic.name, pic.description, action);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	
		frame.addView(gallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		frame.addView(menuCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Android requires requestFeature before content is set, so this must precede
		// setContentView.
		final Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(frame);
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});
		// The dialog is shown first and only then stretched to full screen through its window
		// attributes.
		this.show();
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		
		// http, https and file URLs are loaded through the browser with argu.encoding; any other
		// string is itself the list data. Each line holds ';'-separated key=value pairs with the
		// keys name, description, thumbnail, url and link.
		try {
			String data;
			final String check = argu.url.toLowerCase().trim();
			if (check.startsWith("http://") || check.startsWith("https://") ||  check.startsWith("file://")) {
				data = browser.urlListeners.getContentWithEncoding(browser.urlListeners.getAbsoluteUrl(argu.url), argu.encoding);
			} else {
				data = argu.url;
			}
			
			// Removing CR lets CRLF data split cleanly on LF.
			final String[] lines = data.replace("\r", "").split("\n");
			if (lines.length > 0) {
				for (int i = 0; i < lines.length; i ++) {
					final HashMap<String, String> map = Utilities.string2map(lines[i], ";", "=", true);
					// Lines that yield no pairs are logged and skipped without adding an item, so
					// positions stay dense.
					if (map == null || map.size() == 0) {
						Storage.log(argu.url, 1, "Null map.", user.id);
						continue;
					}
					// Captured before add, so it equals this item's adapter position for the
					// callback and the index entry.
					final int index = pics.size();
					final String name = Escape.unescape(map.get("name"));
					final String description = Escape.unescape(map.get("description"));
					pics.add(new RemoteGalleryImage(browser,
													user.id,
													name,
													description, 
													Escape.unescape(map.get("thumbnail")), 
													Escape.unescape(map.get("url")), 
													Escape.unescape(map.get("link")), 
													new OnCached() {
														@Override
														public void run(String name, String url) {
															// Refreshes only if this item is within one position
															// of the selection, e.g. selection 5 refreshes for
															// items 4, 5 and 6.
															if (Math.abs(index - gallery.getSelectedItemPosition()) < 2) {
																((Activity)mContext).runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		adapter.notifyDataSetChanged();
																	}
																});
															}
														}
													}));
					// The index entry jumps the gallery to this item's position.
					menuCover.addIndexItem(new GalleryMenuCover.IndexItem(name, description, new Runnable() { @Override
					public void run() {
						gallery.setSelection(index);
					}}));
				}
			}
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			// A fetch or parse failure stops reading further lines and shows the message.
			browser.application.toast("Parse Error:" + e.getLocalizedMessage());
		}
		
		try {
			// Applied after loading so the index refers to parsed items; out-of-range errors are
			// ignored.
			gallery.setSelection(startIndex);
		} catch (Exception e) {
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	// Back first closes an open menu; a second back recycles the placeholder and dismisses,
    	// which restores the orientation. Other keys open the menu, and every key is consumed.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (menuCover.isShowing()) {
    			menuCover.hide();
    		} else {
    			defaultBitmap.recycle();
    			this.dismiss();
    		}
    	} else {
    		menuCover.show();
    	}
		return true;
	}
    
	/**
	 * Receives the item's name and the local path or URL that is now readable.
	 */
	public static abstract class OnCached {
		public abstract void run(String name, String url);
	}
	
	/**
	 * One list entry; its constructor starts caching the thumbnail.
	 */
	public static class RemoteGalleryImage {
		
		public final String name;
		public final String description;
		public final String thumbnail;
		public final String url;
		public final String link;
		private final String mUserId;
		public final Browser mBrowser;
		
		public RemoteGalleryImage(final Browser browser,
								  String userid,
								  String imageName,
								  String imageDescription,
								  String thumbUrl,
								  String imageUrl,
								  String link,
					   			  final OnCached onCached) {
			mBrowser = browser;
			name = imageName;
			description = imageDescription;
			thumbnail = thumbUrl;
			url = imageUrl;
			this.link = link;
			mUserId = userid;
			// A local thumbnail is reported ready at once, synchronously inside the constructor.
			if (thumbnail.toLowerCase().startsWith("file://")) {
				if (onCached != null) onCached.run(name, thumbnail);
			} else {
				// A remote thumbnail is downloaded to a per-user cache path only if no readable
				// file is there; an already-cached thumbnail triggers no callback.
				final String cache = Storage.getCachePath(thumbnail, userid);
				File file = new File(Uri.parse(cache).getPath());
				if (!file.exists() || !file.isFile() || !file.canRead()) {
					final DownloadFile downloadFile = new DownloadFile(thumbnail, cache);
					TorsalorDownload.download(browser, downloadFile, new TorsalorDownload.DownloadProgressListener() {
						@Override
						public void run(String turl, String path, int status, int totalSize, int downloadedSize, String message, final Runnable stopTheDownload) {
							// Only status 1 (download finished) notifies the caller
							switch (status) {
							case -1:
							case -2:
							case -3:
								break;
							case 0:
								break;
							case 1:
								if (onCached != null) onCached.run(name, thumbnail);
								break;
							}
						}});
				}
			}
		}
		
		/**
		 * Decodes the local or cached thumbnail bounded to 720, falling back to the given bitmap
		 * when the file is absent.
		 */
		public Bitmap getThumbnail(Bitmap defaultBitmap) {
			Bitmap rtn = defaultBitmap;
			if (thumbnail.toLowerCase().startsWith("file://")) {
				File file = new File(Uri.parse(thumbnail).getPath());
				if (file.exists()) {
					rtn = TorsalorDrawable.getBoundedBitmap("file://" + file.getAbsolutePath(), 720);
				}
			} else {
				final String cache = Storage.getCachePath(thumbnail, mUserId);
				File file = new File(Uri.parse(cache).getPath());
				if (file.exists()) {
					rtn = TorsalorDrawable.getBoundedBitmap("file://" + file.getAbsolutePath(), 720);
				} 
			}
			return rtn;
		}
		
		/**
		 * Same lookup as getThumbnail but decodes the full file without bounds.
		 */
		public Bitmap getBitmap(Bitmap defaultBitmap) {
			Bitmap rtn = defaultBitmap;
			if (url.toLowerCase().startsWith("file://")) {
				File file = new File(Uri.parse(url).getPath());
				if (file.exists()) {
					rtn = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			} else {
				final String cache = Storage.getCachePath(url, mUserId);
				File file = new File(Uri.parse(cache).getPath());
				if (file.exists()) {
					rtn = BitmapFactory.decodeFile(file.getAbsolutePath());
				} 
			}
			return rtn;
		}
		
		/**
		 * A local file reports its original URL and a cached remote image reports its cache path.
		 * Otherwise it downloads with the progress dialog shown; finishing and statuses -2 and -3
		 * hide it, while -1 and 0 leave it up.
		 */
		public void downloadImage(final OnCached runnable, final User.OnServerReturn onError) {
			if (url.toLowerCase().startsWith("file://")) {
				File file = new File(Uri.parse(url).getPath());
				if (file.exists() && file.isFile() && file.canRead()) {
					if (runnable != null) runnable.run(name, url);
				} else {
					if (onError != null) onError.run("Local file does not exist.");
				}
			} else {
				final String cache = Storage.getCachePath(url, mUserId);
				File file = new File(Uri.parse(cache).getPath());
				if (file.exists() && file.isFile() && file.canRead()) {
					if (runnable != null) runnable.run(name, cache);
				} else {
					final DownloadFile downloadFile = new DownloadFile(url, cache);
					mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
					TorsalorDownload.download(mBrowser, downloadFile, new TorsalorDownload.DownloadProgressListener() {
						@Override
						public void run(String turl, String path, int status, int totalSize, int downloadedSize, String message, final Runnable stopTheDownload) {
							// -2 and -3 report an error, 1 means the download finished
							switch (status) {
							case -1:
								break;
							case -2:
								mBrowser.progressDialog.hide();
								if (onError != null) onError.run(message);
								break;
							case -3:
								mBrowser.progressDialog.hide();
								if (onError != null) onError.run(message);
								break;
							case 0:
								break;
							case 1:
								mBrowser.progressDialog.hide();
								if (runnable != null) runnable.run(name, cache);
								break;
							}
						}});
				}
			}
		}
	}
	
}
