package torsalor.up;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import torsalor.up.apps.AppActivity;

import static org.robolectric.Shadows.shadowOf;

/** The phone's own part beside the screen: services, activities, intents, broadcasts, Wi-Fi, devices. */
public class Phone {

	private static Application application;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static final Map<String, Integer> startIds = new HashMap<String, Integer>();
	/** The app's activities, front one last. */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** Activities started for a result, with the activity that waits for it. */
	private static final List<Map.Entry<Activity, IntentForResult>> asked = new ArrayList<Map.Entry<Activity, IntentForResult>>();
	private static final Set<SurfaceView> surfaces = new HashSet<SurfaceView>();
	private static final List<String[]> contacts = new ArrayList<String[]>();
	private static Camera camera;
	/** Other apps' screens the app opened, last one last. */
	static final List<Intent> opened = new ArrayList<Intent>();

	/** The phone as the app finds it: Wi-Fi connected at 127.0.0.1, a back camera, a contacts provider; what ran before is gone. */
	static void start() {
		for (ServiceController<? extends Service> s : services.values()) {
			try {
				s.destroy();
			} catch (RuntimeException e) {
				// a service of an earlier test's app
			}
		}
		services.clear();
		startIds.clear();
		screens.clear();
		asked.clear();
		surfaces.clear();
		contacts.clear();
		opened.clear();
		camera = null;
		Lens.seen = null;
		application = RuntimeEnvironment.getApplication();
		final WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Scanner.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> media(ReflectionHelpers.getField(source, "dataSource")));
	}

	/**
	 * What the phone's decoder finds in the media at a path or address (a player reads an address's bytes from its server): an
	 * MP3's length from its size and its first frame's bit rate, an MP4's from its movie header, an AMR's from its frames; null for what it can't play.
	 */
	private static ShadowMediaPlayer.MediaInfo media(String source) {
		try (InputStream in = source.contains(":") ? new URL(source).openStream() : new FileInputStream(source)) {
			final ByteBuffer b = ByteBuffer.wrap(in.readAllBytes());
			// an ID3 tag first: ten bytes and its size, seven bits a byte
			final int at = b.getInt(0) >>> 8 == 0x494433 ? 10 + (b.get(6) << 21 | b.get(7) << 14 | b.get(8) << 7 | b.get(9)) : 0;
			final String text = new String(b.array(), StandardCharsets.ISO_8859_1);
			if ((b.getShort(at) & 0xffe0) == 0xffe0) {
				final int[] kbps = (b.get(at + 1) & 0x18) == 0x18 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
					: new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
				final int rate = kbps[(b.get(at + 2) >> 4) & 15];
				if (rate > 0) return new ShadowMediaPlayer.MediaInfo((int) ((b.capacity() - at) * 8L / rate), 0);
			} else if (text.startsWith("#!AMR\n")) {
				// 20 ms a frame; a frame's size follows from the type in its first byte
				final int[] size = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
				int frames = 0;
				for (int i = 6; i < b.capacity(); i += size[(b.get(i) >> 3) & 15]) frames++;
				return new ShadowMediaPlayer.MediaInfo(frames * 20, 0);
			} else if (text.contains("mvhd")) {
				final int mvhd = text.indexOf("mvhd");
				return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(mvhd + 20) * 1000L / b.getInt(mvhd + 16)), 0);
			}
		} catch (Exception e) {
			// nothing there to read
		}
		return null;
	}

	/**
	 * The Wi-Fi LAN's empty addresses on a UDP port, for a test that plays other phones at some addresses of 127.0.0.x: on
	 * the host all of 127.0.0.0/8 is this machine, so what the app sends to an address where no phone is comes back to its
	 * own socket bound to any address on that port, while on a LAN it goes nowhere. Sockets on 127.0.0.2 to 127.0.0.254,
	 * but for the given phones, take it; closing the result frees them.
	 */
	static java.io.Closeable emptyLan(int port, InetAddress... phones) throws java.io.IOException {
		final List<java.net.DatagramSocket> sinks = new ArrayList<java.net.DatagramSocket>();
		for (int i = 2; i < 255; i++) {
			final InetAddress at = InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) i});
			if (Arrays.asList(phones).contains(at)) continue;
			final java.net.DatagramSocket sink = new java.net.DatagramSocket(null);
			sink.setReuseAddress(true);
			sink.bind(new java.net.InetSocketAddress(at, port));
			sinks.add(sink);
		}
		return () -> sinks.forEach(java.net.DatagramSocket::close);
	}

	/** Called while time passes (Host.run): does what the phone does for what the app asked since. */
	static void serve() {
		if (application != RuntimeEnvironment.getApplication()) start();
		final ShadowApplication phone = shadowOf(application);
		for (Intent i; (i = phone.getNextStartedService()) != null;) {
			if (i.getComponent() == null) continue;
			final String name = i.getComponent().getClassName();
			ServiceController<? extends Service> s = services.get(name);
			if (s == null) {
				try {
					services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			startIds.put(name, startIds.getOrDefault(name, 0) + 1);
			s.withIntent(i).startCommand(0, startIds.get(name));
		}
		for (Intent i; (i = phone.getNextStoppedService()) != null;) {
			if (i.getComponent() != null && services.containsKey(i.getComponent().getClassName())) services.remove(i.getComponent().getClassName()).destroy();
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			// stopSelf(id) stops the service only if id is its latest start; stopSelf() always does
			final ShadowService s = shadowOf(services.get(name).get());
			if (!s.isStoppedBySelf()) continue;
			if (s.getStopSelfId() <= 0 || s.getStopSelfId() == startIds.get(name)) services.remove(name).destroy();
			ReflectionHelpers.setField(s, "selfStopped", false);
			ReflectionHelpers.setField(s, "stopSelfId", 0);
		}
		if (screens.isEmpty() && Host.app != null && Host.app.get().getApplication() == application && !Host.app.get().isFinishing()) screens.add(Host.app);
		for (IntentForResult r; (r = phone.getNextStartedActivityForResult()) != null;) {
			phone.getNextStartedActivity();
			final String name = r.intent.getComponent() == null ? "" : r.intent.getComponent().getClassName();
			if (name.equals(UpActivity.class.getName()) && screens.contains(Host.app)) {
				front(Host.app);
				Host.app.newIntent(r.intent);
			} else if (name.equals(AppActivity.class.getName())) {
				ActivityController<? extends Activity> running = null;
				for (ActivityController<? extends Activity> c : screens) if (c.get() instanceof AppActivity && (r.intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) running = c;
				if (running != null) front(running);
				else {
					back();
					screens.add(Robolectric.buildActivity(AppActivity.class, r.intent).setup().visible());
				}
			} else if (r.requestCode >= 0 && !screens.isEmpty()) {
				asked.add(new AbstractMap.SimpleEntry<Activity, IntentForResult>(top().get(), r));
			} else if (r.requestCode < 0) {
				opened.add(r.intent);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(screens)) {
			if (!c.get().isFinishing()) continue;
			final boolean wasFront = c == top();
			if (wasFront) c.pause().stop();
			c.destroy();
			screens.remove(c);
			if (wasFront && !screens.isEmpty()) show(top());
		}
		surfaces();
		turn();
	}

	/** Turns the screen when the front activity asks for the other orientation, as a phone does. */
	private static void turn() {
		if (top() == null) return;
		final int asked = top().get().getRequestedOrientation();
		final boolean land = application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if ((asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land) || (asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land)) {
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			top().configurationChange(application.getResources().getConfiguration());
		}
	}

	private static ActivityController<? extends Activity> top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** Brings the activity to the front, as a phone does: the one in front so far is paused, stopped and hidden. */
	private static void front(ActivityController<? extends Activity> c) {
		if (c == top()) return;
		back();
		show(c);
	}

	private static void back() {
		if (top() == null) return;
		top().pause().stop();
		top().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
	}

	private static void show(ActivityController<? extends Activity> c) {
		screens.remove(c);
		screens.add(c);
		c.restart().start().resume();
		c.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
	}

	/** Creates the surface of each SurfaceView that shows and destroys it when the view goes, as a phone's window manager does. */
	private static void surfaces() {
		final List<SurfaceView> shown = new ArrayList<SurfaceView>();
		for (View w : Host.windows()) surfaceViews(w, shown);
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces)) {
			if (shown.contains(v)) continue;
			surfaces.remove(v);
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) c.surfaceDestroyed(v.getHolder());
		}
		for (SurfaceView v : shown) {
			if (!surfaces.add(v)) continue;
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
				c.surfaceCreated(v.getHolder());
				c.surfaceChanged(v.getHolder(), PixelFormat.RGB_565, v.getWidth(), v.getHeight());
			}
		}
	}

	private static void surfaceViews(View v, List<SurfaceView> found) {
		if (v instanceof SurfaceView && v.isShown()) found.add((SurfaceView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaceViews(((ViewGroup) v).getChildAt(i), found);
		}
	}

	/**
	 * Does one step of the phone's; false if the step is not one of these:
	 * "intent:ACTION|URL|key=value,…" to UpActivity, "broadcast:ACTION", "notification:TEXT" taps one, "result:FILE" or "result:cancel" to the activity waiting
	 * for one, "frame:IMAGE" to the camera's preview, "install:PACKAGE" an app on the phone, "contacts:NAME=PHONE,…".
	 */
	static boolean step(String s) throws Exception {
		if (application != RuntimeEnvironment.getApplication()) start();
		if (s.startsWith("intent:")) {
			final String[] p = Arrays.copyOf(s.substring(7).split("\\|", 3), 3);
			final Intent i = new Intent(p[0]);
			if (p[1] != null && !p[1].isEmpty()) i.setData(Uri.parse(Host.sdcard(p[1])));
			if (p[2] != null) {
				for (String extra : p[2].split(",")) {
					final int at = extra.indexOf('=');
					if (at < 0) continue;
					final String key = extra.substring(0, at);
					if (key.equals(UpActivity.EXTRA_APP_OPEN_MODE) || key.equals(UpActivity.EXTRA_APP_SHARE_MODE)) i.putExtra(key, Integer.parseInt(extra.substring(at + 1)));
					else i.putExtra(key, extra.substring(at + 1));
				}
			}
			if (screens.contains(Host.app)) front(Host.app);
			Host.app.newIntent(i);
		} else if (s.startsWith("broadcast:")) {
			application.sendBroadcast(new Intent(s.substring(10)));
		} else if (s.startsWith("notification:")) {
			// the person taps the notification that shows the text: its content intent runs, and an auto-cancel one goes
			final NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
			for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
				final Notification t = n.getNotification();
				if (!(t.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + t.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(s.substring(13))) continue;
				if ((t.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(n.getTag(), n.getId());
				if (t.contentIntent != null) t.contentIntent.send();
				return true;
			}
			throw new IllegalStateException("no notification shows " + s.substring(13));
		} else if (s.startsWith("result:")) {
			if (asked.isEmpty()) throw new IllegalStateException("no activity waits for a result");
			final Map.Entry<Activity, IntentForResult> a = asked.remove(asked.size() - 1);
			if (s.equals("result:cancel")) {
				shadowOf(a.getKey()).receiveResult(a.getValue().intent, Activity.RESULT_CANCELED, null);
			} else {
				final File file = file(s.substring(7));
				// a crop or a camera writes its picture where the app asked
				final Uri output = a.getValue().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) Files.copy(file.toPath(), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
				shadowOf(a.getKey()).receiveResult(a.getValue().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			}
		} else if (s.startsWith("frame:")) {
			if (camera == null || !shadowOf(camera).isPreviewing()) throw new IllegalStateException("no camera preview on the screen");
			final Camera.Size size = camera.getParameters().getPreviewSize();
			final Bitmap image = BitmapFactory.decodeFile(file(s.substring(6)).getPath());
			// the back camera's sensor lies a quarter turn from the portrait screen
			final Matrix turn = new Matrix();
			turn.postRotate(-90);
			final Bitmap sensor = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), turn, true);
			shadowOf(camera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(sensor, size.width, size.height, true)));
			Lens.seen = image;
		} else if (s.startsWith("install:")) {
			// an app installed on the phone, enabled, named by its package, with a picture for its icon
			final PackageInfo p = new PackageInfo();
			p.packageName = s.substring(8).trim();
			p.versionCode = 1;
			p.versionName = "1.0";
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = p.packageName;
			p.applicationInfo.nonLocalizedLabel = p.packageName;
			p.applicationInfo.enabled = true;
			// its package file, as the phone keeps it: an empty zip
			final File apk = new File(application.getDataDir().getParentFile(), p.packageName + "/base.apk");
			apk.getParentFile().mkdirs();
			Files.write(apk.toPath(), new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
			p.applicationInfo.sourceDir = p.applicationInfo.publicSourceDir = apk.getPath();
			shadowOf(application.getPackageManager()).installPackage(p);
			final BitmapDrawable icon = new BitmapDrawable(application.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
			shadowOf(application.getPackageManager()).setApplicationIcon(p.packageName, icon);
			shadowOf(application.getPackageManager()).setUnbadgedApplicationIcon(p.packageName, icon);
		} else if (s.startsWith("contacts:")) {
			contacts.clear();
			for (String c : s.substring(9).split(",")) {
				if (c.contains("=")) contacts.add(new String[] {c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim()});
			}
			contacts.sort((x, y) -> x[0].compareTo(y[0]));
		} else {
			return false;
		}
		return true;
	}

	/** A file named by a step: a file:///sdcard/ URL, an absolute path, or a path on the SD card. */
	private static File file(String name) {
		final String path = Host.sdcard(name);
		if (path.startsWith("file://")) return new File(Uri.parse(path).getPath());
		return new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
	}

	/** The bitmap as a camera's NV21 frame: a luma byte per pixel, then a V and a U byte per 2x2 block. */
	private static byte[] nv21(Bitmap b) {
		final int w = b.getWidth(), h = b.getHeight();
		final int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		final byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int c = pixels[y * w + x], r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
				frame[y * w + x] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					frame[w * h + y / 2 * w + x] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
					frame[w * h + y / 2 * w + x + 1] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
				}
			}
		}
		return frame;
	}

	/** The notifications in the status bar, as "[notification TITLE: TEXT]", then the toasts shown since the start, as "[toast TEXT]". */
	static List<String> texts() {
		final List<String> texts = new ArrayList<String>();
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			texts.add("[notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "]");
		}
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) texts.add("[toast " + ReflectionHelpers.getField(shadowOf(t), "text") + "]");
		return texts;
	}

	/**
	 * The phone's camera, as Robolectric has it; it keeps the one the app opened last, to hand it frames. It focuses at once
	 * and takes as its picture, a JPEG the size the app set, what it saw last (the last frame:, else a grey field).
	 */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {

		static Bitmap seen;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			final Camera me = camera;
			new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, me));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			final Camera.Size size = camera.getParameters().getPictureSize();
			final Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			if (seen != null) new android.graphics.Canvas(picture).drawBitmap(seen, null, new Rect(0, 0, size.width, size.height), null);
			else picture.eraseColor(Color.GRAY);
			final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
		}

		@Implementation
		protected static Camera open() {
			return camera = ShadowCamera.open();
		}

		@Implementation
		protected static Camera open(int id) {
			return camera = ShadowCamera.open(id);
		}
	}

	/** The phone's recorder: what the microphone (and camera) take in while it records is in the output file when it stops. */
	@Implements(android.media.MediaRecorder.class)
	public static class Recorder extends org.robolectric.shadows.ShadowMediaRecorder {

		@Implementation
		protected void stop() {
			super.stop();
			try {
				// an AMR file: its header and a second of 4.75 kbit/s frames (for a video, a file of that size)
				final byte[] silence = new byte[6 + 50 * 13];
				System.arraycopy("#!AMR\n".getBytes(), 0, silence, 0, 6);
				for (int i = 6; i < silence.length; i += 13) silence[i] = 0x04;
				Files.write(Paths.get(getOutputPath()), silence);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The phone's SMS: a message goes out in parts of at most 160 characters. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			final ArrayList<String> parts = new ArrayList<String>();
			for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
			return parts;
		}
	}

	/** The phone's wallpaper, which keeps the picture the app sets (Robolectric's own needs an SDK 36 class). */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {

		static Bitmap picture;

		@Implementation
		protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
			picture = fullImage;
			return 1;
		}
	}

	/** A content provider of the phone's that only answers queries. */
	public abstract static class ReadOnly extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The phone's media scanner: MediaStore's rows of the SD card's sounds (content://media/external/audio/media) and videos
	 * (…/video/media) by their path ("_data=?"): the length the player finds, a video's size from its track header, a sound's
	 * title, artist and album from its ID3 tag (else the file's name and nothing), no album art.
	 */
	public static class Scanner extends ReadOnly {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			final String[] columns = projection != null ? projection : new String[] {"_id", "_data", "duration", "title", "artist", "album", "resolution"};
			final MatrixCursor cursor = new MatrixCursor(columns);
			final List<String> table = uri.getPathSegments();
			final File file = new File(args == null ? "" : args[0]);
			if (!"_data=?".equals(selection) || table.size() != 3 || !table.get(2).equals("media") || !file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/")) return cursor;
			try {
				final ShadowMediaPlayer.MediaInfo info = media(file.getPath());
				final ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
				final String text = new String(b.array(), StandardCharsets.ISO_8859_1);
				final boolean video = text.startsWith("ftyp", 4);
				if (info == null || !table.get(1).equals(video ? "video" : "audio")) return cursor;
				final Map<String, String> tags = video ? new HashMap<String, String>() : tags(b);
				final Map<String, Object> row = new HashMap<String, Object>();
				row.put("_id", file.getPath().hashCode() & 0x7fffffff);
				row.put("_data", file.getPath());
				row.put("duration", info.duration);
				row.put("title", tags.getOrDefault("TIT2", file.getName().replaceFirst("\\.[^.]*$", "")));
				row.put("artist", tags.getOrDefault("TPE1", ""));
				row.put("album", tags.getOrDefault("TALB", ""));
				// the first track with a picture: its width and height, 16.16 fixed point, after the header's times and matrix
				for (int at = text.indexOf("tkhd"); video && at >= 0; at = text.indexOf("tkhd", at + 4)) {
					final int size = at + (b.get(at + 4) == 1 ? 92 : 80);
					if (b.getInt(size) == 0) continue;
					row.put("resolution", (b.getInt(size) >>> 16) + "x" + (b.getInt(size + 4) >>> 16));
					break;
				}
				final Object[] values = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) values[c] = row.get(columns[c]);
				cursor.addRow(values);
			} catch (Exception e) {
				// nothing there to read
			}
			return cursor;
		}

		/** An ID3v2.3 or 2.4 tag's text frames by their ids: a frame's size, then its text's encoding and the text. */
		private static Map<String, String> tags(ByteBuffer b) {
			final Map<String, String> tags = new HashMap<String, String>();
			if (b.getInt(0) >>> 8 != 0x494433 || b.get(3) < 3) return tags;
			final java.nio.charset.Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
			final int end = 10 + (b.get(6) << 21 | b.get(7) << 14 | b.get(8) << 7 | b.get(9));
			for (int at = 10, size; at + 10 < end && b.get(at) != 0; at += 10 + size) {
				size = b.get(3) == 4 ? b.get(at + 4) << 21 | b.get(at + 5) << 14 | b.get(at + 6) << 7 | b.get(at + 7) : b.getInt(at + 4);
				if (size < 0 || at + 10 + size > end) break;
				if (b.get(at) == 'T' && size > 1) tags.put(new String(b.array(), at, 4, StandardCharsets.ISO_8859_1), new String(b.array(), at + 11, size - 1, encodings[b.get(at + 10) & 3]).replace("\0", "").trim());
			}
			return tags;
		}
	}

	/** The phone's contacts: ContactsContract's Data rows of the phone numbers a step gave. */
	public static class Contacts extends ReadOnly {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			final String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "data1", "mimetype"};
			final MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = 0; i < contacts.size(); i++) {
				final Map<String, Object> row = new HashMap<String, Object>();
				row.put("_id", i + 1);
				row.put("display_name", contacts.get(i)[0]);
				row.put("data1", contacts.get(i)[1]);
				row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				final Object[] values = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) values[c] = row.get(columns[c]);
				cursor.addRow(values);
			}
			return cursor;
		}
	}
}
