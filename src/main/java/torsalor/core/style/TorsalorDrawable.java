/*
 * Builds Drawables from style values and Bitmaps from local images. getDrawable picks a source by
 * the value's prefix: an app drawable resource, an HTTP download, an asset, a file, a colour or a
 * gradient. The bitmap helpers downsample while decoding, read the EXIF rotation, and make
 * rotated, mirrored or reflected copies. Most failures return the default drawable or null. An
 * http value blocks on the network while getDrawable runs.
 */
package torsalor.core.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import torsalor.core.browser.Browser;
import torsalor.core.utilities.Utilities;

public class TorsalorDrawable {

	/**
	 * Prefixes are compared against the lower-cased value, while the text after them keeps its
	 * original case.
	 */
	private static final String RESOURCE = "resource://";
	private static final String ASSET = "file:///android_asset/";

	public static Drawable getDrawable(Browser browser, String value) {
		return getDrawable(browser.getContext(), null, value, null);
	}

	public static Drawable getDrawable(Browser browser, String value, Drawable defaultDrawable) {
		return getDrawable(browser.getContext(), null, value, defaultDrawable);
	}

	public static Drawable getDrawable(Context context, BitmapFactory.Options options, String value) {
		return getDrawable(context, options, value, null);
	}

	/**
	 * A drawable from a style value: "resource://name" (a drawable of this app), an http(s) URL,
	 * "file:///android_asset/..." , a "file://" URL or path, "transparent", a colour ("#RRGGBB",
	 * "#AARRGGBB", "white") or a gradient of colours joined by "+" with an optional "/angle"
	 * (0 left to right ... 270 top to bottom, the default). defaultDrawable when it can't be made.
	 */
	public static Drawable getDrawable(Context context, BitmapFactory.Options options, String value, Drawable defaultDrawable) {
		if (value == null) return defaultDrawable;
		final String v = value.trim();
		// A blank value or "none" means no drawable.
		if (v.length() == 0 || v.equalsIgnoreCase("none")) return defaultDrawable;
		try {
			final String lower = v.toLowerCase(Locale.US);
			if (lower.startsWith(RESOURCE)) {
				// getIdentifier returns 0 for an unknown name, which gives defaultDrawable.
				final int id = context.getResources().getIdentifier(v.substring(RESOURCE.length()), "drawable", context.getPackageName());
				return id == 0 ? defaultDrawable : context.getResources().getDrawable(id);
			}
			Bitmap bitmap = null;
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				bitmap = decodeUrl(v, options);
			} else if (lower.startsWith(ASSET)) {
				final InputStream in = context.getAssets().open(Uri.parse(v).getPath().substring(ASSET.length() - "file://".length()));
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
			} else if (lower.startsWith("file://") || v.startsWith("/")) {
				bitmap = BitmapFactory.decodeFile(Utilities.toFile(v).getPath(), options);
			} else if (lower.equals("transparent")) {
				return new ColorDrawable(Color.TRANSPARENT);
			} else {
				// Any other text is read as a colour or a gradient. Bad text throws inside
				// getColorDrawable, and the catch below turns that into defaultDrawable.
				return getColorDrawable(v);
			}
			// The decoders return null for data they can't read, which also falls back to
			// defaultDrawable.
			return bitmap == null ? defaultDrawable : new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			return defaultDrawable;
		}
	}

	private static Drawable getColorDrawable(String value) {
		String colors = value;
		// The default angle of 270 maps to TOP_BOTTOM.
		int angle = 270;
		final int slash = value.indexOf('/');
		if (slash >= 0) {
			colors = value.substring(0, slash);
			// "#ff0000+#0000ff/0" splits into the colours "#ff0000+#0000ff" and angle 0, i.e. left
			// to right.
			angle = Integer.parseInt(value.substring(slash + 1).trim());
		}
		final String[] parts = colors.split("\\+");
		if (parts.length == 1) return new ColorDrawable(Color.parseColor(parts[0].trim()));
		final int[] c = new int[parts.length];
		for (int i = 0; i < parts.length; i++) c[i] = Color.parseColor(parts[i].trim());
		// Indexed by the angle in 45-degree steps, counterclockwise from left-to-right.
		final GradientDrawable.Orientation[] byAngle = {
			GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BL_TR,
			GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.BR_TL,
			GradientDrawable.Orientation.RIGHT_LEFT, GradientDrawable.Orientation.TR_BL,
			GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.TL_BR };
		// The angle is brought into 0..359 first and then rounded down to a step: -90 gives ((-90
		// % 360) + 360) % 360 = 270, index 6, TOP_BOTTOM; 100 gives index 2, BOTTOM_TOP.
		return new GradientDrawable(byAngle[(((angle % 360) + 360) % 360) / 45], c);
	}

	private static Bitmap decodeUrl(String url, BitmapFactory.Options options) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The timeouts are 15 s to connect and 30 s to read, in milliseconds.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			// Any status other than 200 gives null, which the caller turns into defaultDrawable.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			final InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Decodes a local image so its longer side is at most bounds px (bounds <= 0: full size); null on failure. */
	public static Bitmap getBoundedBitmap(String pathOrUrl, int bounds) {
		if (pathOrUrl == null) return null;
		try {
			final String path = Utilities.toFile(pathOrUrl).getPath();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into outWidth and outHeight, without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			final int longSide = Math.max(options.outWidth, options.outHeight);
			// A missing or unreadable file leaves the size unset, giving null here.
			if (longSide <= 0) return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			if (bounds > 0) {
				while (longSide / (options.inSampleSize * 2) >= bounds) options.inSampleSize *= 2;
			}
			final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null || bounds <= 0) return bitmap;
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			// The loop keeps the decoded long side at or above bounds, so the final step only
			// shrinks.
			if (Math.max(w, h) <= bounds) return bitmap;
			final float scale = (float) bounds / Math.max(w, h);
			// Math.max(1, ...) keeps a very thin image at least 1 px wide or high.
			final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
			// createScaledBitmap may return the same object; the original is recycled only when a
			// new one was made.
			if (scaled != bitmap) bitmap.recycle();
			return scaled;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Rotation in degrees (0, 90, 180, 270) recorded in a JPEG's EXIF data. */
	public static int getJpegOrientation(String pathOrUrl) {
		if (pathOrUrl == null) return 0;
		try {
			// A file without the tag reads as ORIENTATION_NORMAL. The mirrored orientations also
			// fall to the default and give 0.
			switch (new ExifInterface(Utilities.toFile(pathOrUrl).getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap createBitmapByOrientation(String pathOrUrl) {
		// bounds 0 decodes at full size.
		return createBitmapByOrientation(pathOrUrl, 0);
	}

	/** getBoundedBitmap turned upright by its EXIF orientation. */
	public static Bitmap createBitmapByOrientation(String pathOrUrl, int bounds) {
		final Bitmap bitmap = getBoundedBitmap(pathOrUrl, bounds);
		if (bitmap == null) return null;
		final int orientation = getJpegOrientation(pathOrUrl);
		if (orientation == 0) return bitmap;
		final Bitmap rotated = createRotate(bitmap, orientation);
		// If rotation fails with null, the unrotated bitmap is returned instead of nothing.
		if (rotated != null && rotated != bitmap) bitmap.recycle();
		return rotated == null ? bitmap : rotated;
	}

	/** A new bitmap of source transformed by matrix (never source itself). */
	private static Bitmap transform(Bitmap source, Matrix matrix) {
		if (source == null) return null;
		try {
			final Bitmap rtn = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// createBitmap can hand back source itself when nothing changes, so a copy is made
			// then; this lets callers recycle source and still keep the result. A null config uses
			// ARGB_8888.
			return rtn != source ? rtn : source.copy(source.getConfig() == null ? Bitmap.Config.ARGB_8888 : source.getConfig(), true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createRotate(Bitmap source, int degrees) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return transform(source, matrix);
	}

	/** Mirrors left-right (horizontal) and/or upside down (vertical). */
	public static Bitmap createReverse(Bitmap source, boolean horizontal, boolean vertical) {
		final Matrix matrix = new Matrix();
		// With both flags false the matrix is the identity, and transform returns a plain copy.
		matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
		return transform(source, matrix);
	}

	/** source with a fading mirror image below it, fraction of its height tall. */
	public static Bitmap createReflectShader(Bitmap source, float fraction) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		// The reflection height is clamped to 1..h: h 200 with fraction 0.3 gives 60; fraction 2
		// gives 200; fraction 0 gives 1.
		final int rh = Math.max(1, Math.min(h, (int) (h * fraction)));
		try {
			final Matrix flip = new Matrix();
			flip.preScale(1, -1);
			// Takes the bottom rh rows of source, flipped upside down.
			final Bitmap reflection = Bitmap.createBitmap(source, 0, h - rh, w, rh, flip, false);
			final Bitmap rtn = Bitmap.createBitmap(w, h + rh, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(rtn);
			canvas.drawBitmap(source, 0, 0, null);
			canvas.drawBitmap(reflection, 0, h, null);
			if (reflection != source) reflection.recycle();
			final Paint paint = new Paint();
			// DST_IN keeps the reflection's pixels multiplied by the gradient's alpha, from 0x70
			// (about 44%) at its top edge to 0 at its bottom.
			paint.setShader(new LinearGradient(0, h, 0, h + rh, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, h, w, h + rh, paint);
			return rtn;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
