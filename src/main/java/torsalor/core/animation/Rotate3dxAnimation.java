/*
 * Tilts a view about the horizontal axis with a graphics Camera while moving it along Z.
 * initialize resolves the pivot and creates the Camera, which applyTransformation then uses on
 * every frame, so initialize must run first.
 */
package torsalor.core.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D rotation around the X axis; the view is pushed back by depthZ at the start
 * (or at the end when reverse is true) and the pivot is given like RotateAnimation's.
 */
public class Rotate3dxAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mDepthZ;
	private final boolean mReverse;
	private final int mPivotXType;
	private final float mPivotXValue;
	private final int mPivotYType;
	private final float mPivotYValue;

	private float mPivotX;
	private float mPivotY;
	private Camera mCamera;

	public Rotate3dxAnimation(float fromDegrees, float toDegrees, float depthZ, boolean reverse,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mDepthZ = depthZ;
		mReverse = reverse;
		mPivotXType = pivotXType;
		mPivotXValue = pivotXValue;
		mPivotYType = pivotYType;
		mPivotYValue = pivotYValue;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
		mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in time: from 0 to 90 degrees, interpolatedTime 0.5 gives 45.
		final float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		// With reverse, depth grows from 0 to depthZ; without it, depth shrinks from depthZ to 0.
		// Example: depthZ 300 at half time gives 150 either way.
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		mCamera.rotateX(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving the pivot to the origin before the turn and back after it makes the view rotate
		// about the pivot, not its top-left corner.
		matrix.preTranslate(-mPivotX, -mPivotY);
		matrix.postTranslate(mPivotX, mPivotY);
	}
}
