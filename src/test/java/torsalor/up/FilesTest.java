package torsalor.up;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import torsalor.up.apps.editor.TextViewer;
import torsalor.up.apps.filemanager.FileManager;
import torsalor.up.apps.filemanager.FileView;
import torsalor.up.apps.gallery.GifViewer;
import torsalor.up.apps.gallery.ImageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file manager, zip and unzip, and the SQLite viewer, as a user reaches them from the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

	/** A 1x1 GIF. */
	static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
		'!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

	File sd, fm;
	UpActivity up;

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
		up = Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
		fm = new File(sd, "fm");
		new File(fm, "sub").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void fileManagerListsOrdersAndOpensEachType() throws Exception {
		write("a.txt", "some words");
		write("b.html", "<html><body>page</body></html>");
		zip(new File(fm, "c.zip"), "in.txt", "inside");
		db(new File(fm, "d.db"));
		image(new File(fm, "e.png"), Bitmap.CompressFormat.PNG);
		image(new File(fm, "f.jpg"), Bitmap.CompressFormat.JPEG);
		Files.write(new File(fm, "g.gif").toPath(), GIF);
		final String[] byName = {"a.txt", "b.html", "c.zip", "d.db", "e.png", "f.jpg", "g.gif"};
		for (int i = 0; i < byName.length; i++) new File(fm, byName[i]).setLastModified(1700000000000L - i * 60000L);

		load("file:///sdcard/fm");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FileManager);
		assertTrue(Host.text(), Host.text().contains("file://" + fm.getAbsolutePath()));
		assertEquals(list("..", "sub", byName), names());
		final String[] icons = {"file_folder", "file_txt", "file_html", "file_zip", "file_unknown", null, null, null};
		for (int i = 0; i < icons.length; i++) {
			final Drawable icon = ((ImageView) ((ViewGroup) row(i + 1)).getChildAt(0)).getDrawable();
			if (icons[i] == null) assertTrue(names().get(i + 1), icon instanceof BitmapDrawable && shadowOf(icon).getCreatedFromResId() <= 0 && ((BitmapDrawable) icon).getBitmap() != null);
			else assertEquals(names().get(i + 1), icons[i], up.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
		}

		order("By type");
		assertEquals(list("..", "sub", "d.db", "g.gif", "b.html", "f.jpg", "e.png", "a.txt", "c.zip"), names());
		order("By time");
		assertEquals(list("..", "sub", "g.gif", "f.jpg", "e.png", "d.db", "c.zip", "b.html", "a.txt"), names());
		order("By size");
		for (int i = 3; i < names().size(); i++) assertTrue(names().toString(), new File(fm, names().get(i - 1)).length() <= new File(fm, names().get(i)).length());
		order("By name");
		assertEquals(list("..", "sub", byName), names());

		Host.tap("a.txt");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof TextViewer && Host.text().contains("some words"));
		Host.back();
		Host.tap("e.png");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof ImageViewer);
		Host.back();
		Host.tap("g.gif");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof GifViewer);
		Host.back();
		Host.tap("b.html");
		Host.run(1000);
		assertEquals("file://" + new File(fm, "b.html").getAbsolutePath(), page());
		load("file:///sdcard/fm");
		Host.tap("d.db");
		Host.run(1000);
		assertTrue(Host.text(), Host.text().contains("fruits"));
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(fm, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	static void db(File file) {
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE fruits (name TEXT, count INTEGER)");
		db.execSQL("INSERT INTO fruits VALUES ('apple', 3), ('pear', 5)");
		db.close();
	}

	static void image(File file, Bitmap.CompressFormat format) throws Exception {
		final Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(format, 90, out);
		}
	}

	static List<String> list(String a, String b, String... more) {
		final List<String> l = new ArrayList<String>(Arrays.asList(a, b));
		l.addAll(Arrays.asList(more));
		return l;
	}

	ListView fileList() {
		return Host.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
	}

	View row(int i) {
		final ListView l = fileList();
		return l.getAdapter().getView(i, null, l);
	}

	/** The names of the file manager's rows, top to bottom. */
	List<String> names() {
		final List<String> names = new ArrayList<String>();
		final ListAdapter a = fileList().getAdapter();
		for (int i = 0; i < a.getCount(); i++) names.add(((TextView) ((ViewGroup) ((ViewGroup) row(i)).getChildAt(1)).getChildAt(0)).getText().toString());
		return names;
	}

	void order(String how) throws Exception {
		Host.act("tap:dropdown;tap:Order;tap:" + how);
	}

	void load(String url) throws Exception {
		up.layout.getBrowser().function.load(Host.sdcard(url));
		Host.run(1000);
	}

	String page() {
		return shadowOf(PhoneWebView.page()).getLastLoadedUrl();
	}

	/** Holds a finger on the middle of what shows the text, as for a long press, then lets go. */
	static void hold(String text) throws Exception {
		final View v = Host.find(text);
		if (v == null) throw new AssertionError("nothing on the screen says " + text + ":\n" + Host.text());
		final int[] at = new int[2];
		v.getLocationInWindow(at);
		final float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.run(1000);
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
