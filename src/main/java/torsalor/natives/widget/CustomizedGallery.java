/*
 * Gives Gallery items a 3D look. With static transformations enabled, the gallery asks
 * getChildStaticTransformation for each child. That method reads rotation, zoom and their reverse
 * flags from the ViewTag style. It turns the child's offset from the centre into a Camera depth
 * move and rotations about the child's own middle. Without a ViewTag whose effect is
 * "ThreeDGallery", children are drawn untransformed.
 */
package torsalor.natives.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import torsalor.core.style.StyleSheet;
import torsalor.natives.ViewTag;

/**
 * A Gallery whose items are turned and moved in depth by their distance from the centre when
 * its tag is a ViewTag with the "ThreeDGallery" effect.
 */
public class CustomizedGallery extends Gallery {

	/**
	 * Shared by all children; the save and restore below return it to neutral after each child.
	 */
	private final Camera mCamera = new Camera();

	public CustomizedGallery(Context context) {
		super(context);
		// Without this the gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final Object tag = getTag();
		if (!(tag instanceof ViewTag) || !"ThreeDGallery".equals(((ViewTag) tag).effect)) return false;
		final StyleSheet style = ((ViewTag) tag).style;
		// Missing or unreadable numbers count as 0, so "30" alone rotates about x only.
		final float[] rotation = getFloats(style.get("rotation"));
		final String[] reverse = split(style.get("rotation-reverse"));
		final float zoom = style.getFloat("zoom", 0);
		// Depth follows distance unless zoom-reverse is exactly "false", so a missing key counts
		// as reversed.
		final boolean zoomReverse = !"false".equalsIgnoreCase(style.get("zoom-reverse"));

		// -1 (one item width or more to the left) .. 0 (centre) .. 1 (right)
		final int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		final float width = Math.max(child.getWidth(), 1);
		// With child width 100 and centre 240, a child whose left is 215 has its middle at 265 and
		// offset 0.25; a left of 290 gives 1, and anything farther stays at 1.
		final float offset = Math.max(-1f, Math.min(1f, (child.getLeft() + child.getWidth() / 2 - center) / width));
		final float distance = Math.abs(offset);

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		mCamera.save();
		// Not reversed: both sides mirror each other; reversed: both sides turn the same way.
		mCamera.translate(0, 0, zoom * (zoomReverse ? distance : offset));
		mCamera.rotateX(rotation[0] * (isTrue(reverse, 0) ? distance : offset));
		mCamera.rotateY(-rotation[1] * (isTrue(reverse, 1) ? distance : offset));
		mCamera.rotateZ(rotation[2] * (isTrue(reverse, 2) ? distance : offset));
		final Matrix matrix = t.getMatrix();
		mCamera.getMatrix(matrix);
		mCamera.restore();
		final float hw = child.getWidth() / 2f, hh = child.getHeight() / 2f;
		// Moves the pivot from the child's top-left corner to its middle, so the child turns and
		// zooms in place.
		matrix.preTranslate(-hw, -hh);
		matrix.postTranslate(hw, hh);
		return true;
	}

	private static String[] split(String value) {
		return value == null ? new String[0] : value.trim().split("\\s+");
	}

	private static boolean isTrue(String[] values, int index) {
		// Missing flags count as false.
		return index < values.length && values[index].equalsIgnoreCase("true");
	}

	private static float[] getFloats(String value) {
		final float[] result = new float[3];
		final String[] parts = split(value);
		for (int i = 0; i < parts.length && i < 3; i++) {
			try {
				result[i] = Float.parseFloat(parts[i]);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}
}
