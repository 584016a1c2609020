/*
 * Shows a full-width panel pinned to the top of the screen that records audio, takes one photo, or
 * records video into the file at the given path, depending on mode. The constructor sets the
 * screen orientation, builds the matching helper (AudioRecorder, PhotoCapture or VideoRecorder),
 * wraps it in a TitleView, and shows the dialog. The caller ends the session with finish(), which
 * passes to the active helper; success goes to onFinish and failures go to a shared onError that
 * reports the message and dismisses the dialog. The camera helpers open the camera only when their
 * surface is created, and they release it in destroy(). Zoom wraps the camera's zoom parameters,
 * and getFrontCamera opens a second camera through reflection.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.TorsalorClazz;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class MediaDialog extends Dialog {
	
	final Context context;
	final int cameraIndex;
	final int mode;
	
	public static final int MODE_AUDIO = 0;
	public static final int MODE_PHOTO = 1;
	public static final int MODE_VIDEO = 2;
	
	public static final int VIDEO_WIDTH = 320;
	public static final int VIDEO_HEIGHT = 240;
	public static final int PICTURE_WIDTH = 640;
	public static final int PICTURE_HEIGHT = 480;
	
	final AudioRecorder audioRecorder;
	final PhotoCapture photoCapture;
	final VideoRecorder videoRecorder;
	
	@SuppressWarnings("deprecation")
	public MediaDialog(final UpLayout upLayout, final int mode, final int cameraIndex, final String path, final User.OnServerReturn onFinish) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.context = upLayout.getContext();
		this.mode = mode;
		this.cameraIndex = cameraIndex;
		
		// Video is forced to landscape and every other mode to portrait. The cast requires the
		// layout's context to be an Activity.
		if (mode == MODE_VIDEO) { ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
		else { ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		
		final FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		
		// Shared by all three helpers, so any helper error reports through the browser's
		// application and closes the dialog.
		final User.OnServerReturn onError = new User.OnServerReturn() {
			@Override public void run(final String rtn) {
				upLayout.getBrowser().application.error(rtn);
				dismiss();
			}
		};
		
		final TitleView view;
		if (mode == MODE_AUDIO) {
			photoCapture = null;
			videoRecorder = null;
			final ImageView microphone = new ImageView(context);
			microphone.setImageResource(R.drawable.microphone);
			microphone.setPadding(30, 30, 30, 30);
			microphone.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
			// The audio panel shows a microphone image with a title and a running chronometer.
			view = new TitleView(R.string.sharehelp_audio, microphone, true);
			audioRecorder = new AudioRecorder(upLayout, path, onFinish, onError);
		}
		else if (mode == MODE_PHOTO) {
			audioRecorder = null;
			videoRecorder = null;
			photoCapture = new PhotoCapture(upLayout, cameraIndex, path, onFinish, onError);
			// These 160-unit scaled params only hold until the surface is created, when
			// PhotoCapture may replace them with preview-sized params.
			photoCapture.setLayoutParams(new LinearLayout.LayoutParams((int) UpActivity.scale(160f), (int) UpActivity.scale(160f)));
			view = new TitleView(R.string.sharehelp_photo, photoCapture, false);
		}
		else if (mode == MODE_VIDEO) {
			audioRecorder = null;
			photoCapture = null;
			videoRecorder = new VideoRecorder(upLayout, cameraIndex, path, onFinish, onError);
			videoRecorder.setLayoutParams(new LinearLayout.LayoutParams((int) UpActivity.scale(160f), (int) UpActivity.scale(160f)));
			// A title of -1 means no title text, because TitleView only adds a title when titleRes
			// is positive.
			view = new TitleView(-1, videoRecorder, true);
		}
		else { audioRecorder = null; photoCapture = null; videoRecorder = null; view = null; }
		
		if (view != null) { layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
		
		final Window window = getWindow();
		// requestFeature must run before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// With FLAG_NOT_TOUCH_MODAL, touches outside this panel go to the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		// The attributes below are applied after show() to the visible window: Gravity.TOP, full
		// width, and wrap-content height.
		show();
		
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.TOP;
		attr.width = ViewGroup.LayoutParams.FILL_PARENT;
		attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attr);
	}
	
	/**
	 * Dispatches to the helper that the constructor built for this mode. For an unknown mode it
	 * does nothing.
	 */
	public void finish() {
		if (mode == MODE_AUDIO) { audioRecorder.finish(); }
		else if (mode == MODE_PHOTO) { photoCapture.finish(); }
		else if (mode == MODE_VIDEO) { videoRecorder.finish(); }
	}
	
	/**
	 * Audio has no camera. The null checks cover a zoom that does not exist until the surface is
	 * created and is cleared again by destroy().
	 */
	public void zoomIn() {
		if (mode == MODE_AUDIO) { return; }
		else if (mode == MODE_PHOTO) {
			if (photoCapture != null && photoCapture.zoom != null) { photoCapture.zoom.zoomIn(); }
		}
		else if (mode == MODE_VIDEO) {
			if (videoRecorder != null && videoRecorder.zoom != null) { videoRecorder.zoom.zoomIn(); }
		}
	}
	
	public void zoomOut() {
		if (mode == MODE_AUDIO) { return; }
		else if (mode == MODE_PHOTO) {
			if (photoCapture != null && photoCapture.zoom != null) { photoCapture.zoom.zoomOut(); }
		}
		else if (mode == MODE_VIDEO) {
			if (videoRecorder != null && videoRecorder.zoom != null) { videoRecorder.zoom.zoomOut(); }
		}
	}
	
	/**
	 * After the surface is created, a helper's index is 1 if a second camera was opened and 0 if
	 * it fell back to the default camera. Before that, it still holds the requested index.
	 */
	public boolean isFront() {
		if (mode == MODE_AUDIO) { return false; }
		else if (mode == MODE_PHOTO) { return (photoCapture != null && photoCapture.mCameraIndex != 0); }
		else if (mode == MODE_VIDEO) { return (videoRecorder != null && videoRecorder.mCameraIndex != 0); }
		else { return false; }
	}
	
    // Camera.getNumberOfCameras() and Camera.open(int) are looked up by reflection so older API levels still load.
    @SuppressWarnings("deprecation")
    public static Camera getFrontCamera(final UpLayout upLayout) {
        // Returns null below API 9, with fewer than two cameras, if no one-argument open method is
        // found, or on any exception.
        if (Build.VERSION.SDK_INT < 9) { return null; }
        try {
        	final Method getNumberOfCamerasMethod = TorsalorClazz.getMethod(Camera.class, "getNumberOfCameras");
        	if (getNumberOfCamerasMethod == null) { return null; }
        	final int cameraCount = (Integer) getNumberOfCamerasMethod.invoke(null);
        	if (cameraCount < 2) { return null; }
        	Method openMethod = null;
        	// The first declared one-argument method named open is used, and it is invoked with
        	// index 1.
        	final Method[] methodAry = Camera.class.getDeclaredMethods();
			for (int i = 0; i < methodAry.length; i++) {
				final Method method = methodAry[i];
				if(method.getName().equals("open") && method.getParameterTypes().length == 1) {
					openMethod = method;
					break;
				}
			}
			if (openMethod == null) { return null; }
			else { return (Camera) openMethod.invoke(null, 1); }
        } catch (Exception e) { return null; }
    }
    
	/**
	 * Snapshots the camera's zoom support, maximum and current level at construction. After that,
	 * currentZoom only follows changes made through zoom().
	 */
	public static class Zoom {
		
		final UpLayout upLayout;
		final Camera camera;
		
		final boolean isZoomSupported;
		final boolean isSmoothZoomSupported;
		final int maxZoom;
		int currentZoom;
		public Zoom(final UpLayout upLayout, final Camera camera) {
			this.upLayout = upLayout;
			this.camera = camera;
			
			final Camera.Parameters paras = camera.getParameters();
			this.isZoomSupported = paras.isZoomSupported();
			this.isSmoothZoomSupported = paras.isSmoothZoomSupported();
			this.maxZoom = paras.getMaxZoom();
			this.currentZoom = paras.getZoom();
		}
		
		public void zoom(final int value) {
			// A value outside 0..maxZoom, or an unsupported zoom, is ignored. A failing
			// setParameters is swallowed and leaves currentZoom unchanged.
			if (camera == null || value < 0 || value > maxZoom || !isZoomSupported) { return; }
			try {
				final Camera.Parameters paras = camera.getParameters();
				paras.setZoom(value);
				camera.setParameters(paras);
				currentZoom = value;
			} catch (Exception e) { return; }
		}

		public void zoomIn() {
			// Steps by 2. For example, with maxZoom 10: current 8 becomes 10, but current 9 asks
			// for 11, which zoom() rejects, so the level stays at 9.
			if (maxZoom <= 0 || currentZoom < 0 || maxZoom <= currentZoom) { return; }
			zoom(currentZoom + 2);
		}
		
		public void zoomOut() {
			// From 1, this asks for -1, which zoom() rejects, so the level stays at 1.
			if (currentZoom <= 0) { return; }
			zoom(currentZoom - 2);
		}
	}
	
	/**
	 * Stacks the content view (or a 128-pixel placeholder image when it is null), an optional
	 * title, an optional chronometer, a spacer, and an 8-pixel line drawable at the bottom. It is
	 * an inner class so it can use the dialog's context.
	 */
	public class TitleView extends LinearLayout {
		
		private final View mView;
		private final Chronometer mMeter;
		
		public TitleView(final int titleRes, final View view, final boolean chronometer) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.parseColor("#222222"));
			setGravity(Gravity.CENTER);
			
			if (view == null) {
				mView = new View(context);
				mView.setBackgroundResource(R.drawable.man);
				addView(mView, new LinearLayout.LayoutParams(128, 128));
			}
			else { mView = view; addView(mView); }
			
			if (titleRes > 0) {
				final TextView title = new TextView(context);
				title.setBackgroundColor(0);
				title.setPadding(0, 15, 0, 0);
				title.setTextColor(Color.WHITE);
				title.setTextSize(16f);
				title.setText(titleRes);
				addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			
			if (chronometer) {
				mMeter = new Chronometer(context);
				mMeter.setBackgroundColor(0);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(18f);
				addView(mMeter, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Starts counting when the panel is built, not when recording actually begins.
				mMeter.start();
			}
			else { mMeter = null; }
			
			addView(new UpBlank(context, 15));
			
			final ImageView line = new ImageView(context);
			line.setImageDrawable(TorsalorDrawable.getDrawable(getContext(), null, "#000000+#FFFFFF/0"));
			addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 8));
		}
	}
	
	public static class AudioRecorder {
		
		private MediaRecorder mRecorder = null;
		private final String mPath;
		/**
		 * Set at construction, so the elapsed time that finish() reports is measured from
		 * construction.
		 */
		private final long startTime = System.currentTimeMillis();
		
		final User.OnServerReturn mOnError;
		private final User.OnServerReturn mOnFinish;
		
		@SuppressWarnings("deprecation")
		public AudioRecorder(final UpLayout upLayout, final String path, final User.OnServerReturn onFinish, final User.OnServerReturn onError) {
			this.mPath = path;
			this.mOnError = onError;
			this.mOnFinish = onFinish;
			
			// If the path cannot be prepared, the error is reported and no recorder is created.
			// When mOnError is null, construction continues anyway.
			if (Utilities.prepareWriteFile(mPath) == null && mOnError != null) {
				mOnError.run("Invalide path.");
				return;
			}
			
			try {
				mRecorder = new MediaRecorder();
				// After reporting, finish() also runs, so onFinish fires with the elapsed time as
				// well.
				mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override public void onError(MediaRecorder mr, int what, int extra) {
						if (mOnError != null) {
							mOnError.run("MEDIA_RECORDER_ERROR_UNKNOWN");
						}
						finish();
					}
				});
				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override public void onInfo(MediaRecorder mr, int what, int extra) {
						switch (what) {
						case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
						// Reaching a duration or file-size limit ends the recording the same way a
						// manual finish does.
						case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: finish(); break;
						}
					}
				});
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(mPath.substring("file://".length()));
				// MediaRecorder requires this order: source, output format, encoder, output file,
				// prepare, start.
				mRecorder.prepare();
				mRecorder.start();
			}
			catch (final Exception e) {
				// Releases a half-configured recorder so the microphone is freed before the error
				// is reported.
				if (mRecorder != null) { mRecorder.release(); mRecorder = null; }
				if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); }
			}
		}
		
		/**
		 * stop and release each sit in their own try, so a throwing stop still lets release run.
		 * onFinish gets the elapsed milliseconds; for example, built at 1000 and finished at 4500
		 * gives "3500". It fires even if recording never started.
		 */
		public void finish() {
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				}
				catch (final Exception e) {}
				try {
					mRecorder.release();
				}
				catch (final Exception e) {}
				mRecorder = null;
			}
			if (mOnFinish != null) { mOnFinish.run(String.valueOf(System.currentTimeMillis() - startTime)); }
		}
		
		public String getPath() {
			return mPath;
		}
		
		public void play(final Context context) {
			final Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("android.intent.action.VIEW");
			i.setDataAndType(Uri.parse(mPath), Utilities.getMime(mPath));
			context.startActivity(i);
		}
		
	}
	
	/**
	 * Previews the camera in this surface. finish() autofocuses, takes a JPEG, writes it to mPath,
	 * and then releases the camera.
	 */
	public static class PhotoCapture extends SurfaceView {
		
		Camera camera = null;
		Zoom zoom = null;
		private final UpLayout mUpLayout;
		final String mPath;
		final User.OnServerReturn mOnError;
		final User.OnServerReturn mOnFinish;
		@SuppressWarnings("deprecation")
		public PhotoCapture(final UpLayout upLayout, final int cameraIndex, final String path, final User.OnServerReturn onFinish, final User.OnServerReturn onError) {
			super(upLayout.getContext());
			mUpLayout = upLayout;
			mPath = path;
			mOnFinish = onFinish;
			mOnError = onError;
			mCameraIndex = cameraIndex;
			// Captured once at construction from the layout's height at that moment.
			final int previewHeight = upLayout.getHeight() - 300;
			
			getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
				@Override public void surfaceCreated(SurfaceHolder holder) { 
					try {
						// A nonzero index first tries the second camera. If that fails, it opens
						// the default camera and resets the index to 0, which isFront() reads.
						if (mCameraIndex != 0) { camera = getFrontCamera(upLayout); if (camera == null) { mCameraIndex = 0; camera = Camera.open(); } else { mCameraIndex = 1; } }
						else { camera = Camera.open(); }
						zoom = new Zoom(upLayout, camera);
						camera.setErrorCallback(new Camera.ErrorCallback() {
							@Override public void onError(int error, Camera camera) {
								final String e = (error == Camera.CAMERA_ERROR_SERVER_DIED) ? "CAMERA_ERROR_SERVER_DIED" : "CAMERA_ERROR_UNKNOWN";
								if (mOnError != null) { mOnError.run(e); }
								destroy();
							}
						});
						final Camera.Parameters paras = camera.getParameters();
						try {
							final Camera.Size size = paras.getPreviewSize();
							// Keeps the preview's aspect ratio at the target height. For example,
							// height 900 with a 640x480 preview gives 900 / 1.333 = 675. If the
							// camera rejects that size, the failure is swallowed and the earlier
							// params stay.
							final int w = (int) (previewHeight / ((float) size.width / size.height));
							paras.setPreviewSize(w, previewHeight);
							camera.setParameters(paras);
							setLayoutParams(new LinearLayout.LayoutParams(w, previewHeight));
						} catch (Exception e) {}
						// Rotates the preview by 90 degrees to match the portrait orientation set
						// by the dialog.
						camera.setDisplayOrientation(90);
						camera.setPreviewDisplay(getHolder());
						camera.startPreview();
					} catch (Exception e) {
						Storage.log(getClass().getName(), 1, e.getLocalizedMessage(), upLayout.user.id);
						if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); }
					}
				}
				@Override public void surfaceDestroyed(SurfaceHolder holder) { destroy(); }
			});
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			getHolder().setFixedSize(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			requestLayout();
			invalidate();
			
			// Checked after the callback is registered, so an invalid path is reported but the
			// preview can still open.
			if (Utilities.prepareWriteFile(mPath) == null && mOnError != null) {
				Storage.log(getClass().getName(), 1, "Invalide path.", upLayout.user.id);
				mOnError.run("Invalide path.");
			}
		}
		
		public void finish() {
			// The camera is null before the surface is created and after destroy().
			if (camera == null) { if (mOnError != null) { mOnError.run("Null camera."); } return; }
			try {
				final Camera.Parameters paras = camera.getParameters();
				paras.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				paras.setPictureFormat(ImageFormat.JPEG);
				paras.setJpegQuality(90);
				paras.setRotation(90);
				paras.setPictureSize(PICTURE_WIDTH, PICTURE_HEIGHT);
				camera.setParameters(paras);
			} catch (Exception e) { if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); } }
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override public void onAutoFocus(boolean success, Camera camera) {
					// The picture is taken whether or not focusing succeeded.
					camera.takePicture(null, null, new Camera.PictureCallback() { 
						@Override public void onPictureTaken(byte[] data, Camera camera) { 
							// On success, onFinish gets "0", not an elapsed time. The camera is
							// released on both outcomes.
							if (data != null) { Utilities.putContent(mPath, data); if (mOnFinish != null) { mOnFinish.run("0"); } }
							else { if (mOnError != null) { mOnError.run("Null picture data."); } }
							PhotoCapture.this.destroy();
						}
					});
				}
			});
		}
		
		/**
		 * Repeated calls do nothing once the camera is null. Clearing zoom turns the dialog's zoom
		 * calls into no-ops.
		 */
		final void destroy() {
			if (camera != null) {
				try {
					camera.stopPreview();
					camera.release();
				} catch (Exception e) {}
				camera = null;
				zoom = null;
			}
		}
		
		/**
		 * Read by MediaDialog.isFront() and rewritten in surfaceCreated.
		 */
		int mCameraIndex = 0;
		
		public String getPath() {
			return mPath;
		}
		
		/**
		 * Both arguments are ignored; the viewer opens mPath within mUpLayout.
		 */
		public void play(final Context context, final User user) {
			ImageViewer.view(mUpLayout, mPath);
		}
		
	}
	
	/**
	 * Opens the camera when the surface is created, hands it to a MediaRecorder, and starts
	 * recording right away. finish() stops everything and reports the elapsed time.
	 */
	public static class VideoRecorder extends SurfaceView {
		
		Camera camera = null;
		MediaRecorder mRecorder = null;
		int mCameraIndex = 0;
		final String mPath;
		private final long startTime = System.currentTimeMillis();
		
		Zoom zoom = null;
		
		private final User.OnServerReturn mOnFinish;
		final User.OnServerReturn mOnError;
		
		@SuppressWarnings("deprecation")
		public VideoRecorder(final UpLayout upLayout, final int cameraIndex, final String path, final User.OnServerReturn onFinish, final User.OnServerReturn onError) {
			super(upLayout.getContext());
			mPath = path;
			mOnFinish = onFinish;
			mOnError = onError;
			mCameraIndex = cameraIndex;
			
			// Uses the shorter screen side because the dialog forces landscape.
			final float previewHeight = Math.min(upLayout.getWidth(), upLayout.getHeight()) - 200;
			getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
				@Override public void surfaceCreated(SurfaceHolder holder) {
					try {
						if (mCameraIndex != 0) { camera = getFrontCamera(upLayout); if (camera == null) { mCameraIndex = 0; camera = Camera.open(); } else { mCameraIndex = 1; } }
						else { camera = Camera.open(); }
						zoom = new Zoom(upLayout, camera);
						camera.setErrorCallback(new Camera.ErrorCallback() {
							@Override public void onError(int error, Camera camera) {
								final String e = (error == Camera.CAMERA_ERROR_SERVER_DIED) ? "CAMERA_ERROR_SERVER_DIED" : "CAMERA_ERROR_UNKNOWN";
								if (mOnError != null) { mOnError.run(e); }
								destroy();
							}
						});
						try {
							final Camera.Parameters paras = camera.getParameters();
							final Camera.Size size = paras.getPreviewSize();
							// Equal to previewHeight * width / height. For example, with 520 and a
							// 640x480 preview: 520 / 0.75 = 693. A rejected size is logged and the
							// earlier params stay.
							final int w = (int) (previewHeight / ((float) size.height / size.width));
							paras.setPreviewSize(w, (int) previewHeight);
							camera.setParameters(paras);
							setLayoutParams(new LinearLayout.LayoutParams(w, (int) previewHeight));
						} catch (Exception e) { Storage.log(getClass().getName(), 1, e.getLocalizedMessage(), upLayout.user.id); }
						mRecorder = new MediaRecorder();
						try {
							mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
								@Override public void onError(MediaRecorder mr, int what, int extra) {
									if (mOnError != null) { mOnError.run("MEDIA_RECORDER_ERROR_UNKNOWN"); }
									destroy();
								}
							});
							mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
								@Override public void onInfo(MediaRecorder mr, int what, int extra) {
									switch (what) {
									case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
									case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: finish(); break;
								 	}
								}
							});
							// The camera must be unlocked before setCamera so that MediaRecorder
							// can take it over.
							camera.unlock();
							mRecorder.setCamera(camera);
							mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
							mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
							mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
							// Output is fixed at VIDEO_WIDTH x VIDEO_HEIGHT, whatever the preview
							// size is.
							mRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
							mRecorder.setPreviewDisplay(getHolder().getSurface());
						} catch (Exception e) {
							Storage.log(getClass().getName(), 1, e.getLocalizedMessage(), upLayout.user.id);
							if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); }
							VideoRecorder.this.destroy();
							return;
						}
						mRecorder.setOutputFile(mPath.substring("file://".length()));
						mRecorder.prepare();
						mRecorder.start();
					} catch (Exception e) {
						Storage.log(getClass().getName(), 1, e.getLocalizedMessage(), upLayout.user.id);
						if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); }
						VideoRecorder.this.destroy();
					}
				}
				@Override public void surfaceDestroyed(SurfaceHolder holder) { destroy(); }
			});
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			getHolder().setFixedSize(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			requestLayout();
			invalidate();
			
			if (Utilities.prepareWriteFile(mPath) == null && mOnError != null) {
				Storage.log(getClass().getName(), 1, "Invalide path.", upLayout.user.id);
				mOnError.run("Invalide path.");
			}
		}
		
		/**
		 * destroy() runs before onFinish, so the file is finalized before the callback sees the
		 * elapsed milliseconds counted from construction.
		 */
		public void finish() {
			destroy();
			if (mOnFinish != null) { mOnFinish.run(String.valueOf(System.currentTimeMillis() - startTime)); }
		}
		
		/**
		 * The recorder is stopped and released before the camera it holds. Each step is guarded,
		 * and fields are nulled, so repeated calls do nothing.
		 */
		final void destroy() {
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} catch (Exception e) {}
				try {
					mRecorder.release();
				} catch (Exception e) {}
				mRecorder = null;
			}
			if (camera != null) {
				try {
					camera.stopPreview();
					camera.release();
				} catch (Exception e) {}
				camera = null;
				zoom = null;
			}
		}
		
		public String getPath() {
			return mPath;
		}
		
		/**
		 * Plays the recorded file with a VIEW intent in a new task, using the file's MIME type.
		 */
		public void play() {
			final Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("android.intent.action.VIEW");
			i.setDataAndType(Uri.parse(mPath), Utilities.getMime(mPath));
			getContext().startActivity(i);
		}
		
	}
	
}
