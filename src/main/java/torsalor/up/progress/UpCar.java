/*
 * Shows the user's car as an animated sprite in a CartoonView. refresh picks the car file from the
 * user's storage root, preferring .imz, then .gif, then a plain image, and turns its frames into
 * BitmapPair objects that each carry a mirrored copy; a load failure falls back to the bundled
 * attention drawable and shows a toast. refresh also computes a fixed target rectangle placed
 * CAR_LEFT from the left and CAR_BOTTOM_MARGIN above the container's bottom. getUnits returns one
 * unit per call: it steps through the frames while the container plays and shows the static frame
 * otherwise, with mReverse choosing the mirrored copy. Static helpers locate, install and remove
 * the car files.
 */
package torsalor.up.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import torsalor.cartoon.CartoonView;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.gif.GifDecoder;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.Storage;

public class UpCar implements CartoonView.CartoonInterface {
	
	public static final int MODE_PNG = 0;
	public static final int MODE_GIF = 1;
	public static final int MODE_ZIP = 2;
	
	public final int CAR_LEFT = (int)UpActivity.scale(100);
	private final int CAR_BOTTOM_MARGIN = (int)UpActivity.scale(6);
	
	/**
	 * The frame shown while paused; for PNG, GIF and default cars it is the same object as an
	 * element of bitmaps.
	 */
	private BitmapPair staticBitmap = null;
	private final ArrayList<BitmapPair> bitmaps = new ArrayList<BitmapPair>();
	
	/**
	 * Starts at -1 so that the first playing call shows frame 0.
	 */
	private int currentFrame = -1;
	private boolean mReverse = false;
	/**
	 * Computed in refresh from the container height at that moment; it is not recomputed when the
	 * container resizes.
	 */
	private Rect mRect = new Rect(0, 0, 0, 0);
	
	private final Context mContext;
	private final UpLayout mLayout;
	private final CartoonView mContainer;
	
	public UpCar(final UpLayout layout, final CartoonView container) {
		mLayout = layout;
		mContainer = container;
		mContext = mLayout.getContext();
		refresh();
	}
	
	public void setReverse(final boolean reverse) {
		mReverse = reverse;
	}
	
	public boolean isReverse() {
		return mReverse;
	}
	
	public void stop() {
		// The next playing call increments this, so the animation resumes at frame 1.
		currentFrame = 0;
	}
	
	/**
	 * Appends instead of replacing, relying on refresh having cleared the list first.
	 */
	public void setDefault() {
		staticBitmap = new BitmapPair(getDefaultBitmap(mContext));
		bitmaps.add(staticBitmap);
	}
	
	public void refresh() {
		final String path = getCurrentPath(mContext, mLayout.user.id);
		staticBitmap = null;
		bitmaps.clear();
		if (path == null) {
			setDefault();
		} else if (path.toLowerCase().endsWith(".imz")) {
			try {
				// An .imz parser supplies a separate static frame plus a list of animation frames.
				final UpCarZipParser parser = UpCarZipParser.parse(path);
				if (parser == null) {
					setDefault();
					Toast.makeText(mContext, "UpCarZipParser is null.", Toast.LENGTH_LONG).show();
				} else {
					staticBitmap = new BitmapPair(parser.staticBitmap);
					for (int i = 0; i < parser.bitmaps.size(); i ++) {
						bitmaps.add(new BitmapPair(parser.bitmaps.get(i)));
					}
				}
			} catch (Exception e) {
				setDefault();
				Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (path.toLowerCase().endsWith(".gif")) {
			try {
				// The path goes through Uri.parse, so both plain paths and file URI strings
				// resolve to a file.
				final FileInputStream is = new FileInputStream(new File(Uri.parse(path).getPath()));
				final GifDecoder gifDecoder = new GifDecoder();
				try {
					gifDecoder.read(is);
				} finally {
					is.close();
				}
				for (int i = 0; i < gifDecoder.getFrameCount(); i ++) {
					final BitmapPair b = new BitmapPair(gifDecoder.getFrame(i));
					// The first GIF frame also serves as the paused image.
					if (staticBitmap == null) {
						staticBitmap = b;
					}
					bitmaps.add(b);
				}
			} catch (Exception e) {
				setDefault();
				Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			// Any other extension is decoded as a single still image, which is both the paused
			// frame and the only animation frame.
			staticBitmap = new BitmapPair(getCurrentBitmap(mContext, mLayout.user.id));
			bitmaps.add(staticBitmap);
		}
		
		// With no usable image, the rectangle collapses to zero size.
		if (staticBitmap == null || staticBitmap.bitmap == null) {
			mRect = new Rect(0, 0, 0, 0);
		} else {
			mRect.left = CAR_LEFT;
			// Width and height pass through UpActivity.scale, so the car is drawn scaled rather
			// than at its raw pixel size; the bottom edge sits CAR_BOTTOM_MARGIN above the
			// container's bottom.
			mRect.right = (int)(mRect.left + UpActivity.scale(staticBitmap.bitmap.getWidth()));
			mRect.bottom = mContainer.getHeight() - CAR_BOTTOM_MARGIN;
			mRect.top = (int)(mRect.bottom - UpActivity.scale(staticBitmap.bitmap.getHeight()));
		}
	}
	
	public ArrayList<CartoonView.CartoonUnit> getUnits(final CartoonView view) {
		// Returns null when nothing is loaded, for example a GIF with zero frames.
		if (staticBitmap == null && bitmaps.size() == 0) return null;
		final CartoonView.CartoonUnit unit = new CartoonView.CartoonUnit();
		if (mContainer.isPlaying()) {
			currentFrame ++;
			// Wraps to 0 after the last frame; this also covers a shorter list after a refresh.
			if (currentFrame < 0 || currentFrame >= bitmaps.size()) currentFrame = 0;
			final BitmapPair pair = bitmaps.get(currentFrame);
			if (pair == null) return null;
			unit.bitmap = mReverse ? pair.reverse : pair.bitmap;
		} else {
			currentFrame = 0;
			unit.bitmap = mReverse ? staticBitmap.reverse : staticBitmap.bitmap;
		}
		unit.paint = null;
		// No source rectangle is given, and the returned list holds exactly this one unit.
		unit.srcRect = null;
		unit.targetRect = getRect();
		final ArrayList<CartoonView.CartoonUnit> rtn = new ArrayList<CartoonView.CartoonUnit>();
		rtn.add(unit);
		return rtn;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public void destroy() {
		if (staticBitmap != null) staticBitmap.destroy();
		// staticBitmap is usually also in bitmaps, so the same pair can be destroyed twice;
		// BitmapPair.destroy checks isRecycled for that case.
		for (int i = 0; i < bitmaps.size(); i ++) bitmaps.get(i).destroy();
		bitmaps.clear();
	}
	
	// A frame together with its horizontally mirrored copy
	private static class BitmapPair {
		
		public final Bitmap bitmap;
		public final Bitmap reverse;
		
		public BitmapPair(final Bitmap bitmap) {
			this.bitmap = bitmap;
			// A null frame, such as one from a parser without a static bitmap, gives a pair with
			// both fields null.
			if (this.bitmap != null) {
				this.reverse = TorsalorDrawable.createReverse(this.bitmap, true, false);
			} else {
				this.reverse = null;
			}
		}
		
		public void destroy() {
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
			if (reverse != null && !reverse.isRecycled()) reverse.recycle();
		}
		
	}
	
	/**
	 * Maps MODE_PNG, MODE_GIF or MODE_ZIP to car.png, car.gif or car.imz under the user's storage
	 * root; any other mode, or a null root, gives null.
	 */
	public static String getSavePath(final Context context, final String userid, final int mode) {
		String rtn = null;
		final String root = Storage.getUpRootInSdCard(userid);
		if (root != null) {
			if (mode == MODE_PNG) {
				rtn = root + "/car.png";
			} else if (mode == MODE_GIF) {
				rtn =  root + "/car.gif";
			} else if (mode == MODE_ZIP) {
				rtn =  root + "/car.imz";
			}
		}
		return rtn;
	}
	
	/**
	 * Deletes car.imz if present, so getCurrentPath moves on to car.gif or car.png.
	 */
	public static void removeImz(final Context context, final String userid) {
		final String root = Storage.getUpRootInSdCard(userid);
		if (root != null) {
			final String gif = root + "/car.imz";
			final File file = new File(Uri.parse(gif).getPath());
			if (file.exists()) file.delete();
		}
	}
	
	/**
	 * Deletes car.gif if present, leaving car.imz or car.png to be found.
	 */
	public static void removeGif(final Context context, final String userid) {
		final String root = Storage.getUpRootInSdCard(userid);
		if (root != null) {
			final String gif = root + "/car.gif";
			final File file = new File(Uri.parse(gif).getPath());
			if (file.exists()) file.delete();
		}
	}
	
	// Looks for car.imz, then car.gif, then car.png
	public static String getCurrentPath(final Context context, final String userid) {
		String rtn = null;
		final String root = Storage.getUpRootInSdCard(userid);
		if (root != null) {
			String tmp = null;
			
			tmp = root + "/car.imz";
			if ((new File(Uri.parse(tmp).getPath())).exists()) {
				rtn = tmp;
			} else {
				tmp = root + "/car.gif";
				if ((new File(Uri.parse(tmp).getPath())).exists()) {
					rtn = tmp;
				} else {
					tmp = root + "/car.png";
					if ((new File(Uri.parse(tmp).getPath())).exists()) {
						rtn = tmp;
					}
				}
			}
		}
		// Null when the storage root is missing or none of the three files exists.
		return rtn;
	}
	
	/**
	 * Installs the bundled asset only when no car file exists yet, writing it to the .imz path so
	 * that getCurrentPath finds it; errors are swallowed, leaving nothing installed.
	 */
	public static void loadDefaultCar(final Context context, final String userid) {
		try {
			final String root = Storage.getUpRootInSdCard(userid);
			if (root != null) {
				final String path = getCurrentPath(context, userid);
				if (path == null) {
					String savePath = root + "/car.imz";
					Utilities.copyAssetToExternalStorage(context, "car.jpg", savePath);
				}
			}
		} catch (Exception e) {}
	}
	
	public static Drawable getCurrentDrawable(final Context context, final String userid) {
		loadDefaultCar(context, userid);
		// The attention drawable is returned if no file is found or parsing fails.
		Drawable de = context.getResources().getDrawable(R.drawable.attention);
		final String carPath = getCurrentPath(context, userid);
		if (carPath != null) {
			if (carPath.toLowerCase().endsWith(".imz")) {
				final UpCarZipParser parser = UpCarZipParser.parse(carPath);
				if (parser != null && parser.staticBitmap != null) {
					// For .imz files, only the static frame is used.
					de = new BitmapDrawable(parser.staticBitmap);
				}
			} else {
				// Other files load through TorsalorDrawable, which receives de as its last
				// argument.
				de = TorsalorDrawable.getDrawable(context, null, carPath, de);
			}
		}
		return de;
	}
	
	private static Bitmap getCurrentBitmap(final Context context, final String userid) {
		loadDefaultCar(context, userid);
		Bitmap rtn = null;
		final String carPath = UpCar.getCurrentPath(context, userid);
		if (carPath != null) {
			if (carPath.toLowerCase().endsWith(".imz")) {
				final UpCarZipParser parser = UpCarZipParser.parse(carPath);
				if (parser != null && parser.staticBitmap != null) {
					rtn = parser.staticBitmap;
				} else {
					// If the .imz cannot be parsed, the file is decoded directly as an image.
					rtn = BitmapFactory.decodeFile(Uri.parse(carPath).getPath());
				}
			} else {
				rtn = BitmapFactory.decodeFile(Uri.parse(carPath).getPath());
			}
		} else {
			// getCurrentPath can still be null after loadDefaultCar, for example when the copy
			// failed; the bundled resource is used then.
			rtn = getDefaultBitmap(context);
		}
		return rtn;
	}
	
	public static Bitmap getDefaultBitmap(final Context context) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false, the resource is decoded at its stored pixel size without density
		// scaling.
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.attention, options);
	}
	
}
