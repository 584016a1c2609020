/*
 * Bitmap helpers for image files given by url: choosing a compression format from the extension,
 * making grey copies, saving at a quality, reading sizes without decoding pixels, scaling, and
 * rotating or mirroring a file in place. rotate and reverse build a Matrix and hand it to
 * transform. transform decodes the file, applies the matrix, writes the result back through
 * saveBitmap and recycles both bitmaps. Save and decode failures go to the browser's exception
 * handler rather than being thrown.
 */
package torsalor.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.utilities.Utilities;

/**
 * Bitmap and image-file helpers. Urls may be plain paths or "file://" urls.
 */
public class TorsalorImage {

	private final Browser mBrowser;

	public TorsalorImage(Browser browser) {
		mBrowser = browser;
	}

	/** Compression format chosen by the file extension: PNG for .png, JPEG otherwise. */
	public static Bitmap.CompressFormat getFormat(String url) {
		// " Photo.PNG " counts as PNG after lower-casing and trimming; every other extension, or
		// none, gives JPEG.
		return url.toLowerCase().trim().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
	}

	public static Bitmap getGrayScaleBitmap(Bitmap bitmap) {
		final Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its grey value; the source bitmap is only read.
		matrix.setSaturation(0);
		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	public static void saveBitmap(Browser browser, Bitmap bitmap, int quality, String url) {
		try {
			final File file = Utilities.toFile(url);
			// Missing parent folders are created first.
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			final FileOutputStream os = new FileOutputStream(file);
			try {
				// The format comes from the url, so "a.png" is written as PNG whatever the bitmap
				// came from; PNG is lossless and ignores quality.
				bitmap.compress(getFormat(url), quality, os);
				os.flush();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			browser.exception("TorsalorImage.saveBitmap", e);
		}
	}

	/** Width and height of the image file, without decoding its pixels. */
	public Rect getRect(String url) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Utilities.toFile(url).getPath(), options);
		// Negative sizes from an unreadable file are clamped, which gives an empty 0 x 0 Rect.
		return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
	}

	/** Scales to width x height; a 0 side follows the aspect ratio. */
	public Bitmap scale(Bitmap bitmap, int width, int height) {
		final int w = bitmap.getWidth(), h = bitmap.getHeight();
		// With no target side the bitmap itself is returned, not a copy.
		if (width <= 0 && height <= 0) return bitmap;
		// A 400 x 200 bitmap with height 50 and width 0 gets width 400 * 50 / 200 = 100.
		if (width <= 0) width = Math.max(1, w * height / h);
		// With width 100 and height 0 the same bitmap gets height 200 * 100 / 400 = 50; max(1,
		// ...) keeps a very thin result at least one pixel high.
		if (height <= 0) height = Math.max(1, h * width / w);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Rotates the image file in place by degrees. */
	public void rotate(String url, int degrees, int quality) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		transform(url, matrix, quality);
	}

	/** Mirrors the image file in place: mode 1 horizontally, 0 vertically. */
	public void reverse(String url, int mode, int quality) {
		final Matrix matrix = new Matrix();
		// Any mode other than 1 mirrors vertically.
		if (mode == 1) matrix.postScale(-1, 1);
		else matrix.postScale(1, -1);
		transform(url, matrix, quality);
	}

	private void transform(String url, Matrix matrix, int quality) {
		final Bitmap source = BitmapFactory.decodeFile(Utilities.toFile(url).getPath());
		if (source == null) {
			mBrowser.exception("TorsalorImage", "Cannot decode " + url);
			return;
		}
		final Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// The file is rewritten in the format of its own extension, so a JPEG file is re-encoded
		// at quality on every call.
		saveBitmap(mBrowser, result, quality, url);
		// createBitmap can return source itself, so the result is recycled only when it is a
		// separate bitmap, and source is recycled once afterwards.
		if (result != source) result.recycle();
		source.recycle();
	}
}
