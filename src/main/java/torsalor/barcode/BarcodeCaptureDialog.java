/*
 * Shows a full-screen camera preview and scans it for barcodes until one is found. When the
 * surface exists, surfaceCreated opens the back camera (or the last camera if there is no back
 * one), turns the preview to match the display and asks for one preview frame. Each frame is
 * decoded with zxing on its own thread, and the outcome is posted back through mHandler. That post
 * either asks for the next single frame or dismisses the dialog and reports the result. mCamera is
 * the shared state: null means closed, and every callback checks it before using the camera.
 */
package torsalor.barcode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import torsalor.core.browser.Browser;

/**
 * Full-screen camera preview that decodes frames with zxing until a barcode is found, then closes
 * and hands the result to OnScanSuccessed.
 */
public class BarcodeCaptureDialog extends Dialog implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static interface OnScanSuccessed {
		/**
		 * bitmap is a grey thumbnail of the decoded frame; type and content come from zxing's result parser.
		 */
		public void run(Context context, Bitmap bitmap, String format, String text, String type, String metaData, String content);
	}

	private final Browser mBrowser;
	private final OnScanSuccessed mOnScanSuccessed;
	/**
	 * Used by every decode thread; because frames are requested one at a time, only one decode
	 * runs at once.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	/**
	 * Bound to the looper of the thread that builds the dialog; decode results come back to that
	 * thread through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Null while closed; onPreviewFrame and the posted result both stop when they see null.
	 */
	private Camera mCamera = null;
	/**
	 * Clockwise preview rotation in degrees, always 0, 90, 180 or 270; decode turns frames only
	 * for 90 and 270.
	 */
	private int mRotation = 0;

	/**
	 * The three flags choose the barcode families to look for: 1D product/industrial codes, QR codes,
	 * Data Matrix codes.
	 */
	public BarcodeCaptureDialog(Browser browser, OnScanSuccessed onScanSuccessed, boolean decode1D, boolean decodeQR, boolean decodeDataMatrix) {
		super(browser.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mBrowser = browser;
		mOnScanSuccessed = onScanSuccessed;
		final EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if (decode1D) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODABAR,
					BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
		}
		if (decodeQR) formats.add(BarcodeFormat.QR_CODE);
		if (decodeDataMatrix) formats.add(BarcodeFormat.DATA_MATRIX);
		final EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// With no family chosen, the hint is left out, so the reader tries every format it
		// supports.
		if (!formats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		// Makes zxing spend more time on each frame in exchange for finding harder codes.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader.setHints(hints);
		final SurfaceView surface = new SurfaceView(getContext());
		surface.getHolder().addCallback(this);
		setContentView(surface);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				closeCamera();
			}
		});
	}

	/**
	 * Only shows the dialog; the camera opens later, when surfaceCreated runs.
	 */
	public void startDialog() {
		show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			final int count = Camera.getNumberOfCameras();
			// Thrown so the catch below shows the message and closes the dialog.
			if (count == 0) throw new IOException("No camera.");
			final Camera.CameraInfo info = new Camera.CameraInfo();
			int id = count - 1;
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					id = i;
					break;
				}
			}
			Camera.getCameraInfo(id, info);
			mCamera = Camera.open(id);
			// Example: a sensor mounted at 90 on a portrait display (0) gives 90; the same phone
			// turned to landscape (90) gives 0. Adding 360 keeps the result non-negative before
			// the modulo.
			mRotation = (info.orientation - getDisplayDegrees() + 360) % 360;
			mCamera.setDisplayOrientation(mRotation);
			final Camera.Parameters parameters = mCamera.getParameters();
			final List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// A one-shot callback delivers a single frame; decode asks for the next one, so frames
			// never pile up while one is being decoded.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			mBrowser.application.toast(e.getLocalizedMessage());
			dismiss();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	private int getDisplayDegrees() {
		switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// A null mCamera means the dialog closed between the request and this frame.
		if (data == null || mCamera == null) return;
		// The size is read here, before the worker starts, so the worker never touches the Camera,
		// which may be released while it runs.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			@Override
			public void run() {
				decode(data, size.width, size.height);
			}
		}.start();
	}

	private void decode(byte[] data, int width, int height) {
		// a barcode upright on a portrait screen lies sideways in the sensor's frame: turn it back
		if (mRotation == 90 || mRotation == 270) {
			final byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Copies only the first width*height bytes, the luminance plane. Pixel (x, y)
					// goes to row x, column height-1-y. Example: width 4, height 2, pixel (0, 0)
					// lands at index 1, the end of the first new row of width 2.
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = rotated;
			final int t = width;
			width = height;
			height = t;
		}
		// The whole frame is the crop area, with no mirroring.
		final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// nothing found in this frame
		} finally {
			// Clears the state decodeWithState kept, so the next frame starts fresh whether or not
			// this one decoded.
			mReader.reset();
		}
		final Result found = result;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog closed while this frame was being decoded, so nothing is re-armed or
				// reported.
				if (mCamera == null) return;
				if (found == null) {
					mCamera.setOneShotPreviewCallback(BarcodeCaptureDialog.this);
				} else {
					// The camera is released by the dismiss listener set in the constructor.
					dismiss();
					succeed(found, source);
				}
			}
		});
	}

	private void succeed(Result result, PlanarYUVLuminanceSource source) {
		// A smaller grey ARGB rendering of the decoded frame, with thumbnail width and height read
		// from the source.
		final int[] pixels = source.renderThumbnail();
		final int width = source.getThumbnailWidth();
		final Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		final ParsedResult parsed = ResultParser.parseResult(result);
		// what a person can read of the metadata; the byte segments are the text's own bytes
		final StringBuilder metaData = new StringBuilder();
		if (result.getResultMetadata() != null) {
			for (Map.Entry<ResultMetadataType, Object> e : result.getResultMetadata().entrySet()) {
				if (e.getKey() == ResultMetadataType.BYTE_SEGMENTS) continue;
				// Builds "KEY=value" pairs joined by ", ", for example "ORIENTATION=0,
				// ERROR_CORRECTION_LEVEL=M". The string is empty when there is no metadata.
				metaData.append(metaData.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		// The listener is optional; without it the scan ends silently.
		if (mOnScanSuccessed != null) {
			mOnScanSuccessed.run(getContext(), bitmap, result.getBarcodeFormat().toString(), result.getText(), parsed.getType().toString(),
					metaData.toString(), parsed.getDisplayResult());
		}
	}

	private void closeCamera() {
		// Makes a second call do nothing; dismissal and surface destruction can both reach here.
		if (mCamera == null) return;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
