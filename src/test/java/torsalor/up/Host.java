package torsalor.up;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import torsalor.up.user.SexAndAge;
import torsalor.up.widget.PasswordView;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, as a phone does it: the SD card, the backend stand-in, time passing, and what the screen shows. */
public class Host {

	private static Process backend;
	/** The running UpActivity, as the phone's launcher started it. */
	public static ActivityController<UpActivity> app;

	/** Launches UpActivity with the intent, as the phone's launcher or a VIEW intent does. */
	public static ActivityController<UpActivity> start(Intent intent) {
		Phone.start();
		app = Robolectric.buildActivity(UpActivity.class, intent).setup().visible();
		return app;
	}

	/**
	 * Starts stubs/backend on 127.0.0.1:80, and with the build's certificate (target/certs) on 443 for https, with its data
	 * in a fresh folder; stubs/hosts points the backend names there.
	 */
	public static void startBackend() throws Exception {
		startBackend(new File("target/backend-" + System.nanoTime()));
	}

	public static void startBackend(File data) throws Exception {
		backend = new ProcessBuilder("java", "stubs/backend/Backend.java", "80", data.getPath(), "target/certs/backend.p12").redirectErrorStream(true).start();
		final String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
		if (line == null || !line.startsWith("backend listening")) throw new IllegalStateException("backend did not start: " + line);
	}

	public static void stopBackend() throws InterruptedException {
		if (backend != null) {
			backend.destroy();
			backend.waitFor();
		}
		backend = null;
	}

	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	/** Starts the app at its first start and registers the user as a person does, then waits for the home page. */
	public static UpActivity register(String name) throws Exception {
		mountSdCard();
		start(new Intent(Intent.ACTION_MAIN));
		act("type:" + name + ";pattern:0,1,2,5,8;tap:Register");
		if (!waitFor(() -> ShadowDialog.getLatestDialog() instanceof SexAndAge, 10000)) throw new AssertionError(text());
		tap("OK");
		if (!waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpHelp, 5000)) throw new AssertionError(text());
		back();
		if (!waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpStart && !ShadowDialog.getLatestDialog().isShowing(), 10000)) throw new AssertionError(text());
		return app.get();
	}

	/** The text with the phone's "/sdcard/" link in each address (SCHEME:///sdcard/…) turned into the SD card folder it points at. */
	public static String sdcard(String text) {
		return text.replaceAll("(\\w+):///sdcard/", "$1://" + java.util.regex.Matcher.quoteReplacement(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/");
	}

	/** Lets the app run for ms: the main looper's tasks and the real threads the app starts. */
	public static void run(long ms) throws InterruptedException {
		final long end = System.currentTimeMillis() + ms;
		// the app's clock too passes ms at least, however slow the machine is
		for (long passed = 0; passed < ms || System.currentTimeMillis() < end; passed += 50) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Phone.serve();
			Thread.sleep(20);
		}
	}

	/** Runs until the check holds, for at most ms. */
	public static boolean waitFor(java.util.function.BooleanSupplier check, long ms) throws InterruptedException {
		final long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.getAsBoolean()) return true;
			run(100);
		}
		return check.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			final Class<?> c = Class.forName("android.view.WindowManagerGlobal");
			final Object global = c.getMethod("getInstance").invoke(null);
			final Field f = c.getDeclaredField("mViews");
			f.setAccessible(true);
			final List<View> views = new ArrayList<View>((List<View>) f.get(global));
			// Back to front: the activity's window under the dialogs, in the order they were shown.
			views.sort((a, b) -> Integer.compare(((WindowManager.LayoutParams) a.getLayoutParams()).type, ((WindowManager.LayoutParams) b.getLayoutParams()).type));
			return views;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The notifications and toasts, then the visible texts of every window, front window last, and the address of each page shown. */
	public static List<String> texts() {
		// the status bar's notifications first, as a phone shows them at the top, and the toasts shown since the start
		final List<String> texts = new ArrayList<String>(Phone.texts());
		for (View w : windows()) collect(w, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			final String page = PhoneWebView.text((WebView) v);
			if (page != null) texts.add(page);
		} else if (v instanceof TextView) {
			final CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
		}
	}

	/** The front window: the last one shown that is still visible. */
	public static View front() {
		final List<View> windows = windows();
		for (int i = windows.size() - 1; i > 0; i--) {
			if (windows.get(i).getVisibility() == View.VISIBLE) return windows.get(i);
		}
		return windows.get(0);
	}

	/**
	 * The front-most shown view whose text is the given one: a text, or for an icon-only button its content description
	 * or the name of its drawable. The front window comes first, its lists scrolled to bring such a row into view, as it
	 * takes the touch; then the windows behind it as they show.
	 */
	public static View find(String text) {
		final List<View> windows = windows();
		final View front = front();
		final View[] found = {null};
		inWindow(front, () -> found[0] = find(front, text));
		final List<AbsListView> lists = new ArrayList<AbsListView>();
		if (found[0] == null) inWindow(front, () -> all(front, AbsListView.class, lists));
		for (AbsListView list : lists) {
			final int[] rows = {0};
			inWindow(list, () -> rows[0] = list.getCount());
			for (int i = 0; found[0] == null && i < rows[0]; i++) {
				final int row = i;
				inWindow(list, () -> {
					list.setSelection(row);
					list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
					found[0] = find(list, text);
				});
			}
		}
		for (int i = windows.size() - 1; found[0] == null && i >= 0; i--) {
			final View window = windows.get(i);
			if (window != front) inWindow(window, () -> found[0] = find(window, text));
		}
		return found[0];
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (text.equals(name(v))) return v;
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				final View found = find(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What a person calls a view: its text, else its content description, else the name of its picture. */
	private static String name(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
		if (v.getContentDescription() != null) return v.getContentDescription().toString();
		final Drawable d = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
		final int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		return id <= 0 ? null : v.getResources().getResourceEntryName(id);
	}

	/**
	 * Does what the person does to the window that shows v on the thread that made the window, as a phone delivers a window's
	 * input on that thread (a window made on the page's JavaScript thread takes its touches there), and waits for it.
	 */
	public static void inWindow(View v, Runnable r) {
		final Object root = v.getRootView().getParent();
		final Handler thread = root == null ? null : (Handler) ReflectionHelpers.getField(root, "mHandler");
		if (thread == null || thread.getLooper() == Looper.myLooper()) {
			r.run();
			return;
		}
		final FutureTask<Void> task = new FutureTask<Void>(r, null);
		thread.post(task);
		try {
			while (!task.isDone()) run(10);
			task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger's touch: down at the first point, through the others, up at the last; points are in the view. */
	public static void touch(View v, float... xy) {
		final int[] at = new int[2];
		v.getLocationInWindow(at);
		final View root = v.getRootView();
		final long t = android.os.SystemClock.uptimeMillis();
		inWindow(root, () -> {
			for (int i = 0; i < xy.length; i += 2) {
				final int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
				root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, at[0] + xy[i], at[1] + xy[i + 1], 0));
			}
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, at[0] + xy[xy.length - 2], at[1] + xy[xy.length - 1], 0));
		});
		ShadowLooper.idleMainLooper();
	}

	/** Taps the middle of the front-most view that shows the text. */
	public static void tap(String text) {
		final View v = find(text);
		if (v == null) throw new AssertionError("nothing on the screen says " + text + ":\n" + text());
		inWindow(v, () -> v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true));
		ShadowLooper.idleMainLooper();
		touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** Holds a finger on the middle of what shows the text, as for a long press, then lets go. */
	public static void hold(String text) throws Exception {
		final View v = find(text);
		if (v == null) throw new AssertionError("nothing on the screen says " + text + ":\n" + text());
		final int[] at = new int[2];
		v.getLocationInWindow(at);
		final float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		inWindow(v, () -> v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
		run(1000);
		inWindow(v, () -> v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)));
		ShadowLooper.idleMainLooper();
	}

	/** Loads the URL as a link from another app does. */
	public static void open(String url) throws Exception {
		act("intent:android.intent.action.VIEW|" + url);
		run(1500);
	}

	/** Holds a finger on the page over what is given (see the longpress step), moves it onto the cover's item and lets go. */
	public static void choose(String what, String item) throws Exception {
		act("longpress:160,200" + (what.isEmpty() ? "" : "," + what));
		final View v = find(item);
		if (v == null) throw new AssertionError(item + " not offered:\n" + text());
		final int[] at = new int[2];
		v.getLocationOnScreen(at);
		act("drag:160,200," + (at[0] + v.getWidth() / 2) + "," + (at[1] + v.getHeight() / 2));
	}

	public static String text() {
		return String.join("\n", texts());
	}

	/** Draws every window, front window last, into one PNG. */
	public static void screenshot(File png) throws Exception {
		final List<View> windows = windows();
		int w = 1, h = 1;
		for (View v : windows) {
			w = Math.max(w, v.getWidth());
			h = Math.max(h, v.getHeight());
		}
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(b);
		for (View v : windows) {
			canvas.save();
			canvas.translate(Math.max(0, (w - v.getWidth()) / 2), Math.max(0, (h - v.getHeight()) / 2));
			v.draw(canvas);
			canvas.restore();
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A key as the phone sends it to the front window: down, for a long press the repeat that marks it, then up. */
	public static void key(String name, boolean longPress) throws InterruptedException {
		final int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		final View root = front();
		final long t = SystemClock.uptimeMillis();
		inWindow(root, () -> root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)));
		if (longPress) {
			run(ViewConfiguration.getLongPressTimeout());
			inWindow(root, () -> root.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS)));
		}
		inWindow(root, () -> root.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0)));
		ShadowLooper.idleMainLooper();
	}

	public static void back() throws InterruptedException {
		key("BACK", false);
	}

	public static void type(String text) {
		type(1, text);
	}

	/** Types the text into the nth field (from 1) of the front window. */
	public static void type(int n, String text) {
		final List<EditText> fields = new ArrayList<EditText>();
		all(front(), EditText.class, fields);
		final EditText edit = fields.get(n - 1);
		inWindow(edit, () -> {
			edit.requestFocus();
			edit.setText(text);
		});
	}

	/**
	 * Does what a person does, step by step: "type:TEXT", "type:N:TEXT", "pattern:0,1,2,5", "tap:TEXT", "back",
	 * "key:BACK", "longkey:MENU", "wait:SECONDS"; PhoneWebView and Phone do the steps on the page and the phone's.
	 */
	public static void act(String steps) throws Exception {
		// a ";" inside a call's parentheses (js:NAME.method(…)) belongs to the call
		for (String step : steps.split(";(?![^()]*\\))")) {
			final String s = sdcard(step.trim());
			if (s.matches("type:\\d+:.*")) type(Integer.parseInt(s.split(":")[1]), s.substring(s.indexOf(':', 5) + 1));
			else if (s.startsWith("type:")) type(s.substring(5));
			else if (s.startsWith("pattern:")) {
				final String[] n = s.substring(8).split(",");
				final int[] dots = new int[n.length];
				for (int i = 0; i < n.length; i++) dots[i] = Integer.parseInt(n[i].trim());
				pattern(dots);
			} else if (s.startsWith("tap:")) tap(s.substring(4));
			else if (s.equals("back")) back();
			else if (s.startsWith("key:")) key(s.substring(4), false);
			else if (s.startsWith("longkey:")) key(s.substring(8), true);
			else if (s.startsWith("wait:")) run(Long.parseLong(s.substring(5)) * 1000);
			else if (!s.isEmpty() && !PhoneWebView.step(s) && !Phone.step(s)) throw new IllegalArgumentException("unknown step " + s);
			run(500);
		}
	}

	/** Draws the pattern through the given dots (0 to 8, row by row) with one finger. */
	public static void pattern(int... dots) throws Exception {
		Host.screenshot(new File("target/pattern.png"));
		final PasswordView v = first(front(), PasswordView.class);
		final float[] at = {v.margin + v.diameter / 2f, v.getWidth() / 2f, v.getWidth() - v.margin - v.diameter / 2f};
		final float[] xy = new float[dots.length * 2];
		for (int i = 0; i < dots.length; i++) {
			xy[i * 2] = at[dots[i] % 3];
			xy[i * 2 + 1] = at[dots[i] / 3];
		}
		Host.touch(v, xy);
	}

	/** Every view of the type under v, in order. */
	@SuppressWarnings("unchecked")
	public static <T extends View> void all(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add((T) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, found);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final T found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
