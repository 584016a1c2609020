package torsalor.up.apps.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.style.TorsalorDrawable;
import torsalor.dialog.ImageMultiTouchListener;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.browser.BrowserActions;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.widget.ImageButton;

public class ImageLayout extends FrameLayout {
	
	/**
	 * Comma-separated list given to the file selector and save dialog to limit choices, and
	 * appended to the invalid-extension error message.
	 */
	public static final String EXTENSIONS = "jpg,jpeg,png,gif";
	public static final int ITEM_SIZE = 124;
	/**
	 * Holds only the current ImageView; each accepted load empties it and adds a new one.
	 */
	private final FrameLayout mTouchView;
	private final Context mContext;
	private final UpLayout mUpLayout;
	private final GestureDetector mGestureDetector;
	private ImageView mView = null;
	private Bitmap mBitmap = null;
	private String url = null;
	/**
	 * Side of a square pixel budget: images with more than mBounds*mBounds pixels are decoded
	 * smaller, and zero or negative disables scaling.
	 */
	private final int mBounds;
	
	public ImageLayout(UpLayout upLayout, int bounds) {
		super(upLayout.getContext());
		mBounds = bounds;
		mUpLayout = upLayout;
		mContext = upLayout.getContext();
		mGestureDetector = new GestureDetector(new ImageGestureListener());
		// Intercepting returns whatever the gesture detector reports, so touches still reach the
		// image's multi-touch listener unless the detector claims them, while the detector still
		// sees every event for long-press detection.
		mTouchView = new FrameLayout(mContext) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};
		addView(mTouchView);
		setBackgroundColor(0xff000000);
		// Buttons.
		LinearLayout cover = new LinearLayout(mContext);
		// Fully transparent so the image stays visible behind the button row.
		cover.setBackgroundColor(0x00000000);
		cover.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity pins the button row to the lower edge of the full-size overlay.
		cover.setGravity(Gravity.BOTTOM);
		
		LinearLayout buttons = new LinearLayout(mContext);
		buttons.setBackgroundColor(0x00000000);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		final int padding = (int) UpActivity.scale(10);
		
		ImageButton info = new ImageButton(mContext, R.drawable.info, new Runnable() {
			public void run() {
				GalleryViewer.showImageInfo(mContext, url);
			}
		});
		info.setPadding(padding, padding, padding, padding);
		
		ImageButton open = new ImageButton(mContext, R.drawable.open, new Runnable() {
			public void run() {
				// The parent folder of the current image becomes the selector's starting
				// directory.
				File temp = new File(Uri.parse(url).getPath());
				final String currentPath = "file://" + temp.getParent();
				final UpFileSelector fileSelector = new UpFileSelector(mUpLayout.getBrowser(), mUpLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				// Single selection means the callback's get(0) is the one chosen file.
				fileSelector.setMulptipleSelection(false);
				fileSelector.start(currentPath, "", new Runnable() {
					public void run() {
						String selectedPath = fileSelector.getSelectionList()
								.get(0);
						load(selectedPath);
					}
				});
			}
		});
		open.setPadding(padding, padding, padding, padding);
		
		ImageButton save = new ImageButton(mContext, R.drawable.saveas, new Runnable() {
			public void run() {
				final File temp = new File(Uri.parse(url).getPath());
				String filename = temp.getName();
				final String currentPath = "file://" + temp.getParent();
				// A name with no dot gets ".txt" appended, e.g. "photo" becomes "photo.txt", while
				// "a.jpg" is kept as is.
				final String defaultName = filename.contains(".") ? filename : (filename
						+ ".txt");
				final UpSaveAs saveAs = new UpSaveAs(mUpLayout.getBrowser(), mUpLayout.user);
				saveAs.setExtensions(EXTENSIONS);
				saveAs.start(currentPath, "", defaultName, new Runnable() {
					public void run() {
						final Context context = mContext;
						// Trimmed name is checked in order: blank gives one error, a name failing
						// isValidFile gives another that lists EXTENSIONS, and only then is the
						// copy prepared.
						String newFilename = saveAs.getFilename().trim();
						if (newFilename.equals(""))
							mUpLayout.getBrowser().application.error(context
									.getString(R.string.help_savefile_blank));
						else if (!saveAs.isValidFile(newFilename))
							mUpLayout.getBrowser().application.error(context
									.getString(R.string.help_savefile_invalidext)
									+ EXTENSIONS);
						else {
							final File target = new File(Uri.parse(
									saveAs.getSelection() + "/"
											+ newFilename).getPath());
							// The copy thread is built before the exists check so the
							// overwrite-confirmed branch and the direct branch start the same
							// work; each save click builds a fresh thread, so start runs once per
							// thread.
							final Thread thread = new Thread() {
								public void run() {
									String newPath = "file://"
											+ target.getAbsolutePath();
									// Saving onto the image's own path skips the copy and still
									// reports success.
									if (newPath.equals(url)) {
										BrowserActions.toast(mContext,
												R.string.msg_save_succeed);
									} else if (Storage.copyFiles(url, newPath)) {
										BrowserActions.toast(mContext,
												R.string.msg_save_succeed);
									} else {
										BrowserActions.toast(mContext,
												R.string.msg_save_failed);
									}
									// Runs after every outcome, closing the progress shown before
									// thread.start().
									BrowserActions.hideProgress(mContext);
								}
							};
							// An existing target needs confirmation: OK overwrites by starting the
							// copy, Cancel only dismisses and nothing is saved.
							if (target.exists()) {
								final AlertDialog dialog = new AlertDialog.Builder(
										context).create();
								dialog.setIcon(R.drawable.icon);
								dialog.setTitle(R.string.menu_clipboard);
								dialog.setMessage(context
										.getString(R.string.help_copyfile_exists));
								dialog.setCancelable(true);
								dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
										context.getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
												BrowserActions.showProgress(mContext,
														mContext.getString(R.string.msg_save_ongoing));
												thread.start();
											}
										}
								);
								dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
										context.getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}
								);
								dialog.show();
							} else {
								BrowserActions.showProgress(mContext,
										mContext.getString(R.string.msg_save_ongoing));
								thread.start();
							}
						}
					}
				});
			}
		});
		save.setPadding(padding, padding, padding, padding);
		
		ImageButton share = new ImageButton(mContext, R.drawable.share, new Runnable() {
			public void run() {
				ShareList.share(mUpLayout,
						ShareContent.getSingleFileShareContent(mUpLayout.user,
								url));
			}
		});
		share.setPadding(padding, padding, padding, padding);
		
		final ImageButton wallpaper = new ImageButton(mContext,
				R.drawable.wallpaper, new Runnable() {
					public void run() {
						setWallpaper(mUpLayout, url);
					}
				});
		wallpaper.setPadding(padding, padding, padding, padding);
		
		// 64x64 raw pixels, unlike the scaled padding; the addView order below sets the
		// left-to-right button order.
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				64, 64);
		buttons.addView(share, params);
		buttons.addView(wallpaper, params);
		buttons.addView(open, params);
		buttons.addView(save, params);
		buttons.addView(info, params);
		
		cover.addView(buttons, new android.widget.LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(cover);
	}
	
	public void load(final String url) {
		// A private path is rejected unless a user is signed in and the path lies in that user's
		// vault.
		if (Storage.isPrivatePath(mContext, url)
				&& (mUpLayout.user == null || !Storage.isVaultPath(mContext,
						mUpLayout.user.id, url))) {
			BrowserActions.error(mContext, "Invalid path.");
		} else {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (url == null) {
							Toast.makeText(mContext, "Null address.",
									Toast.LENGTH_LONG).show();
						} else if (!url.startsWith("file://")) {
							Toast.makeText(mContext, "Not local address.",
									Toast.LENGTH_LONG).show();
						} else {
							// The url is recorded before decoding, so buttons use it even if the
							// bitmap later fails to decode.
							ImageLayout.this.url = url;
							mTouchView.removeAllViews();
							mView = new ImageView(mContext);
							mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// The previous bitmap is recycled before the next decode so two full
							// images are not held at once.
							if (mBitmap != null){
								mBitmap.recycle();
								mBitmap = null;
							}
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(
									url.substring(7),
									options
							);
							// With mBounds 1000, a 4000x3000 image has 12,000,000 pixels, more
							// than 1,000,000, so it is scaled.
							final boolean needCompress = mBounds > 0 ? (options.outWidth*options.outHeight > mBounds*mBounds) : false;
							if (needCompress) {
								/* Width : Height = RATIO : 1
								 * Width * Height = BOUNDS * BOUNDS
								 * Width = sqrt(BOUNDS * BOUNDS / RATIO) * RATIO
								 */
								final float ratio;
								// ratio is always long side over short side, so it is at least 1
								// whatever the orientation.
								if (options.outWidth > options.outHeight) {
									ratio = (float) options.outWidth / (float) options.outHeight;
								} else {
									ratio = (float) options.outHeight / (float) options.outWidth;
								}
								// For 4000x3000 and mBounds 1000: ratio 1.333,
								// sqrt(1,000,000/1.333) = 866, times 1.333 gives 1154, the long
								// side whose rectangle at that ratio covers about 1,000,000
								// pixels.
								final int bounds = (int)(Math.sqrt((double) mBounds*mBounds/ratio) * ratio);
								mBitmap = TorsalorDrawable.createBitmapByOrientation(
										url, bounds);
							} else {
								mBitmap = TorsalorDrawable.createBitmapByOrientation(url);
							}
							// On a failed decode the toast shows and the touch container stays
							// empty.
							if (mBitmap == null) {
								Toast.makeText(mContext, "Null bitmap.",
										Toast.LENGTH_LONG).show();;
							} else {
								mView.setImageBitmap(mBitmap);
								final DisplayMetrics metrics = mContext.getResources()
										.getDisplayMetrics();
								// w is the screen's short side and h its long side whatever the
								// current orientation, handed to the multi-touch listener as
								// limits.
								final int w = Math.min(metrics.widthPixels,
										metrics.heightPixels);
								final int h = Math.max(metrics.widthPixels,
										metrics.heightPixels);
								mView.setOnTouchListener(new ImageMultiTouchListener(
										mView, w, h, 0, null));
								mTouchView.addView(mView, new FrameLayout.LayoutParams(
										LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
							}
						}
					} catch (Exception e) {
						// Any exception during the UI work is logged at level 2 and the panel
						// keeps whatever views it had by then.
						Storage.log("ImageLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
					}
				}
			});
		}
	}
	
	/**
	 * Side length in pixels of the square crop output used for the wallpaper.
	 */
	private static final int WALLPAPER_WIDTH = 720;
	
	public static void setWallpaper(final UpLayout upLayout, final String url) {
		// The crop result goes to one fixed file in the user's cache folder, replaced on each use.
		final String wallpaperPath = Storage.getCacheDir(upLayout.user.id) + "/wallpaper.png";
		// The crop intent asks for a 1:1 region scaled to WALLPAPER_WIDTH square, with return-data
		// false so the result is read back from the output file rather than the result intent.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.parse(url), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", WALLPAPER_WIDTH);
		intent.putExtra("outputY", WALLPAPER_WIDTH);
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.parse(wallpaperPath));
		upLayout.getBrowser().activityResult.start(intent,
				new ActivityResult.ActivityResultListener() {
					public void run(int resultCode, Intent resultIntent) {
						// A non-OK result, an undecodable output file and a setBitmap exception
						// all end in the same failure toast.
						if (resultCode == android.app.Activity.RESULT_OK) {
							final Bitmap b = BitmapFactory
									.decodeFile(Uri.parse(wallpaperPath)
											.getPath());
							if (b != null) {
								final WallpaperManager manager = WallpaperManager
										.getInstance(upLayout.getContext());
								try {
									manager.setBitmap(b);
									Toast
											.makeText(
													upLayout.getContext(),
													R.string.msg_wallpaper_succeed,
													Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(upLayout.getContext(),
											R.string.msg_wallpaper_failed,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(upLayout.getContext(),
										R.string.msg_wallpaper_failed,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(upLayout.getContext(),
									R.string.msg_wallpaper_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	/**
	 * Releases the bitmap kept from the last load; System.gc only requests a collection.
	 */
	public void destroy() {
		if (mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		System.gc();
	}
	
	/**
	 * Long press is the only gesture with an effect, a 50 ms vibration; every boolean callback
	 * returns false.
	 */
	private class ImageGestureListener implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent event) {
			return false;
		}
		
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			return false;
		}
		
		public void onLongPress(MotionEvent event) {
			final Vibrator vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}
		
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
				float distanceX, float distanceY) {
			return false;
		}
		
		public void onShowPress(MotionEvent event) {
		}
		
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}
}
