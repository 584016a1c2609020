/*
 * Turns touches on an ImageView into drags and pinch zooms by editing one Matrix. The constructor
 * sets MATRIX scaling and fits the drawable into the given box. onTouch() snapshots the matrix on
 * each finger down and rebuilds the current matrix from that snapshot on each move: a translation
 * for one finger, a scale about the pinch midpoint for two. It then writes the matrix back to the
 * view. A press that never moves and ends quickly runs the optional tap callback.
 */
package torsalor.dialog;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Drag with one finger and pinch-zoom with two on an ImageView, through its image matrix.
 */
public class ImageMultiTouchListener implements View.OnTouchListener {

	/**
	 * What a move event does; a lifted second finger resets to NONE, so the remaining finger
	 * doesn't drag until a new first-finger down.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	/**
	 * Bounds on the overall image scale during a pinch.
	 */
	private static final float MIN_SCALE = 0.1f, MAX_SCALE = 10f;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	private final Runnable mOnTap;
	/**
	 * Distance a finger may wander before a press counts as a drag.
	 */
	private final int mTouchSlop;
	private int mMode = NONE;
	/**
	 * Finger spacing when the pinch began; each move scales by the new spacing divided by this.
	 */
	private float mOldDistance = 1f;
	private boolean mMoved = false;

	/**
	 * Fits the image into width x height (centred), rotated by degrees; onTap runs on a tap
	 * without movement.
	 */
	public ImageMultiTouchListener(ImageView view, int width, int height, int degrees, Runnable onTap) {
		mOnTap = onTap;
		mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		view.setScaleType(ImageView.ScaleType.MATRIX);
		final Drawable drawable = view.getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			final float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
			// A non-positive box size falls back to the drawable's own size, as for a view not yet
			// laid out.
			if (width <= 0) width = (int) dw;
			if (height <= 0) height = (int) dh;
			// At 90 or 270 degrees the drawable's width and height swap. For example, a 200x100
			// image turned 90 degrees into a 400x400 box gives min(400/100, 400/200) = 2.
			final boolean turned = (degrees / 90) % 2 != 0;
			final float scale = turned ? Math.min(width / dh, height / dw) : Math.min(width / dw, height / dh);
			// Centre the image on the origin, rotate, scale, then move it to the box centre.
			mMatrix.postTranslate(-dw / 2, -dh / 2);
			mMatrix.postRotate(degrees);
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate(width / 2f, height / 2f);
		}
		view.setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDistance = distance(event);
			// Fingers 10 px apart or closer are too near for a stable ratio, so no zoom starts.
			if (mOldDistance > 10f) {
				mSavedMatrix.set(mMatrix);
				mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mMode = ZOOM;
				// A pinch rules out a tap.
				mMoved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				final float dx = event.getX() - mStart.x, dy = event.getY() - mStart.y;
				if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) mMoved = true;
				// Once the finger passes the slop the drag stays active, so the image doesn't snap
				// back when the finger returns inside the slop.
				if (mMoved) {
					// Applying the total offset to the snapshot keeps error from building up over
					// many moves.
					mMatrix.set(mSavedMatrix);
					mMatrix.postTranslate(dx, dy);
				}
			} else if (mMode == ZOOM && event.getPointerCount() > 1) {
				final float newDistance = distance(event);
				if (newDistance > 10f) {
					mMatrix.set(mSavedMatrix);
					final float[] values = new float[9];
					mSavedMatrix.getValues(values);
					// The length of the first column is the scale even when the matrix is rotated.
					final float current = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
					float factor = newDistance / mOldDistance;
					// For example, with a current scale of 0.5 a pinch factor of 0.1 would give
					// 0.05; the factor becomes 0.2, which lands on 0.1.
					if (current * factor < MIN_SCALE) factor = MIN_SCALE / current;
					if (current * factor > MAX_SCALE) factor = MAX_SCALE / current;
					mMatrix.postScale(factor, factor, mMid.x, mMid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap means no movement and release within twice the tap timeout.
			if (!mMoved && mOnTap != null && event.getEventTime() - event.getDownTime() < ViewConfiguration.getTapTimeout() * 2) {
				mOnTap.run();
			}
			mMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mMode = NONE;
			break;
		}
		view.setImageMatrix(mMatrix);
		// Consumes every event so the view keeps receiving the rest of the gesture.
		return true;
	}

	private static float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) return 0;
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
