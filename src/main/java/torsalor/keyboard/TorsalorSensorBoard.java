/*
 * Turns accelerometer readings into held direction keys. start records the angle and the four key
 * codes, then registers for game-rate readings. Each reading is rotated into screen axes, turned
 * into pitch and roll, and compared with the pose of the first reading after start. press sends a
 * key event only when a direction changes state. stop unregisters, releases every held key and
 * forgets the neutral pose.
 */
package torsalor.keyboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import torsalor.core.browser.Browser;

/**
 * Tilting the device holds down direction keys: tilting more than the given angle away from the
 * position at start presses the key of that direction.
 */
public class TorsalorSensorBoard implements SensorEventListener {

	private final Browser mBrowser;
	private final SensorManager mSensorManager;
	private int mAngle = 45;
	private int[] mKeys = null;
	/**
	 * Which of up, down, left and right is currently held, indexed like mKeys.
	 */
	private final boolean[] mPressed = new boolean[4];
	/**
	 * Pitch and roll of the first reading after start; null until that reading arrives.
	 */
	private float[] mNeutral = null;

	public TorsalorSensorBoard(Browser browser) {
		mBrowser = browser;
		mSensorManager = (SensorManager) browser.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Keys are given as up, down, left, right.
	 */
	public void start(int angle, int keyUp, int keyDown, int keyLeft, int keyRight) {
		// Releases keys held from a previous start while mKeys still has the old codes, so each
		// key-up matches its key-down.
		stop();
		mAngle = angle;
		mKeys = new int[] { keyUp, keyDown, keyLeft, keyRight };
		final Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and no key is ever pressed.
		if (sensor != null) mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (mSensorManager != null) mSensorManager.unregisterListener(this);
		for (int i = 0; i < mPressed.length; i++) press(i, false);
		mNeutral = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mKeys == null) return;
		float x = event.values[0];
		float y = event.values[1];
		final float z = event.values[2];
		// turn the device axes into screen axes
		final int rotation = ((WindowManager) mBrowser.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// At 90 degrees the reading (x, y) = (3, 5) becomes (-5, 3); 180 negates both values, and
		// 0 keeps them as they are.
		if (rotation == Surface.ROTATION_90) {
			final float t = x;
			x = -y;
			y = t;
		} else if (rotation == Surface.ROTATION_180) {
			x = -x;
			y = -y;
		} else if (rotation == Surface.ROTATION_270) {
			final float t = x;
			x = y;
			y = -t;
		}
		// pitch > 0: top edge raised; roll > 0: right edge raised
		final float pitch = (float) Math.toDegrees(Math.atan2(y, z));
		final float roll = (float) Math.toDegrees(Math.atan2(x, z));
		// The first reading after start defines level.
		if (mNeutral == null) mNeutral = new float[] { pitch, roll };
		final float dp = pitch - mNeutral[0];
		final float dr = roll - mNeutral[1];
		// With angle 45 and neutral pitch 10, a pitch of -40 gives dp = -50, below -45, so up goes
		// down; a pitch of 50 gives 40 and presses nothing.
		press(0, dp < -mAngle);
		press(1, dp > mAngle);
		// A raised right edge presses the third key, which start takes as left.
		press(2, dr > mAngle);
		press(3, dr < -mAngle);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void press(int index, boolean down) {
		// Repeated readings in the same state send nothing, and before any start nothing is sent.
		if (mPressed[index] == down || mKeys == null) return;
		mPressed[index] = down;
		KeyboardParameters.sendKey(mBrowser, mKeys[index], down);
	}
}
