/*
 * Drives the file manager, zip and unzip, and the database viewer through the browser with Host's
 * simulated touches, checking both the screen and the files on the emulated SD card. setUp
 * registers a user against a fresh backend and makes sd/fm/sub, the folder that most tests fill.
 * The helpers below write fixtures (text, zips, a SQLite table, pictures) and read the file
 * manager's list back by building its adapter's rows. fileList, row and names look the list up
 * again on every call, so they follow whichever file list is front-most.
 */
package torsalor.up;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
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
import torsalor.up.sns.FriendManager;
import torsalor.up.storage.BrowserFavorite;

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

	/**
	 * fm is the test folder on the SD card; because setUp makes sub inside it, every listing of fm
	 * starts with .. and sub.
	 */
	File sd, fm;
	UpActivity up;

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
		up = Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
		fm = new File(sd, "fm");
		// mkdirs creates fm and fm/sub in one call.
		new File(fm, "sub").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		// Stops this test's backend process so the next test gets a fresh one.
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
		// Each file is one minute older than the one before, so a.txt is the newest and g.gif the
		// oldest.
		for (int i = 0; i < byName.length; i++) new File(fm, byName[i]).setLastModified(1700000000000L - i * 60000L);

		load("file:///sdcard/fm");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FileManager);
		assertTrue(Host.text(), Host.text().contains("file://" + fm.getAbsolutePath()));
		// When loaded, the list is in name order, with .. and sub ahead of the files.
		assertEquals(list("..", "sub", byName), names());
		// Row i+1 skips ..: sub gets the folder icon, txt, html and zip get their own, the
		// database gets the unknown icon, and the three pictures get a bitmap thumbnail that no
		// resource created (id 0 or less).
		final String[] icons = {"file_folder", "file_txt", "file_html", "file_zip", "file_unknown", null, null, null};
		for (int i = 0; i < icons.length; i++) {
			// Child 0 of a row is its icon.
			final Drawable icon = ((ImageView) ((ViewGroup) row(i + 1)).getChildAt(0)).getDrawable();
			if (icons[i] == null) assertTrue(names().get(i + 1), icon instanceof BitmapDrawable && shadowOf(icon).getCreatedFromResId() <= 0 && ((BitmapDrawable) icon).getBitmap() != null);
			else assertEquals(names().get(i + 1), icons[i], up.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
		}

		order("By type");
		// By type sorts on the extension: db, gif, html, jpg, png, txt, zip.
		assertEquals(list("..", "sub", "d.db", "g.gif", "b.html", "f.jpg", "e.png", "a.txt", "c.zip"), names());
		order("By time");
		// By time is oldest first, the reverse of the timestamps set above.
		assertEquals(list("..", "sub", "g.gif", "f.jpg", "e.png", "d.db", "c.zip", "b.html", "a.txt"), names());
		order("By size");
		// Sizes depend on the content, so only the order is checked: from i = 3, each file is
		// compared with the one before it, skipping .. and sub.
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
		// HTML is not shown in a dialog; it loads as the browser page, and the check is on the
		// page's last loaded URL.
		Host.tap("b.html");
		Host.run(1000);
		assertEquals("file://" + new File(fm, "b.html").getAbsolutePath(), page());
		// The HTML page replaced the file manager, so the folder is loaded again before the
		// database is opened.
		load("file:///sdcard/fm");
		Host.tap("d.db");
		Host.run(1000);
		// A .db opens in the database viewer, which lists the fruits table made by db().
		assertTrue(Host.text(), Host.text().contains("fruits"));
	}

	@Test
	public void fileManagerMakesCopiesRenamesDeletesSavesSharesAndFavorites() throws Exception {
		write("a.txt", "some words");
		write("b.txt", "more");
		write("c.txt", "gone");
		Files.write(new File(sd, "outside.txt").toPath(), "from outside".getBytes(StandardCharsets.UTF_8));
		load("torsalor:filemanager");
		// Opens the fm folder from the file manager's starting listing.
		Host.act("tap:fm");
		assertTrue(Host.text(), names().contains("a.txt"));

		Host.act("tap:dropdown;tap:New folder;type:new;tap:confirm");
		assertTrue(Host.text(), new File(fm, "new").isDirectory() && names().contains("new"));
		// A second "new" must be refused with a message, which back then closes.
		Host.act("tap:dropdown;tap:New folder;type:new;tap:confirm");
		assertTrue(Host.text(), Host.text().contains("That folder exists already"));
		Host.back();

		// Copy to: pick a.txt, confirm, then browse to fm/sub as the target and confirm again.
		Host.act("tap:dropdown;tap:Copy to;tap:a.txt;tap:OK;tap:fm;tap:sub;tap:OK");
		assertEquals("some words", read(new File(fm, "sub/a.txt")));
		assertTrue(Host.text(), Host.text().contains("Copied"));
		Host.back();
		// Copy from: outside.txt sits at the SD root and is copied into fm, the folder being
		// shown.
		Host.act("tap:dropdown;tap:Copy from;tap:outside.txt;tap:OK");
		assertEquals("from outside", read(new File(fm, "outside.txt")));
		Host.back();

		Host.hold("b.txt");
		Host.act("tap:Rename;type:b2.txt;tap:confirm");
		assertTrue(Host.text(), new File(fm, "b2.txt").exists() && !new File(fm, "b.txt").exists() && names().contains("b2.txt"));
		Host.hold("b2.txt");
		Host.tap("Delete");
		assertFalse(new File(fm, "b2.txt").exists());
		// Multi-delete picks rows by their tick boxes through pick, then deletes only those; a.txt
		// must survive.
		Host.act("tap:dropdown;tap:Delete");
		pick("c.txt");
		pick("outside.txt");
		Host.tap("OK");
		assertTrue(Host.text(), !new File(fm, "c.txt").exists() && !new File(fm, "outside.txt").exists() && new File(fm, "a.txt").exists());
		assertFalse(names().toString(), names().contains("c.txt"));

		Host.hold("a.txt");
		Host.tap("Info");
		// Polled for up to 3 seconds until the Info window shows the absolute path.
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains(new File(fm, "a.txt").getAbsolutePath()), 3000));
		Host.back();
		Host.hold("a.txt");
		// The ? makes the name invalid, so the save is refused.
		Host.act("tap:Save as;type:a?.txt;tap:OK");
		assertTrue(Host.text(), Host.text().contains("That file name is not allowed. Use valid characters and one of the allowed extensions"));
		Host.back();
		Host.hold("a.txt");
		Host.act("tap:Save as;type:copy.txt;tap:OK");
		assertTrue(Host.text(), Host.text().contains("Saved"));
		assertEquals("some words", read(new File(fm, "copy.txt")));
		Host.back();
		Host.hold("a.txt");
		Host.tap("Share");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FriendManager);
		Host.back();

		load("torsalor:upaddfavoite");
		Host.act("tap:From a file;tap:fm;tap:a.txt;tap:OK");
		boolean found = false;
		for (Object f : new BrowserFavorite(up.layout.user).getAll()) found |= ("file://" + new File(fm, "a.txt").getAbsolutePath()).equals(((BrowserFavorite) f).url);
		assertTrue(found);

		load("torsalor:private_file");
		// An address that names app-private storage is refused, and nothing from inside it, such
		// as shared_prefs, appears.
		assertTrue(Host.text(), Host.text().contains("Invalid path."));
		assertFalse(Host.text(), Host.text().contains("shared_prefs"));
	}

	@Test
	public void zipAndUnzipStayInsideTheirFolders() throws Exception {
		// Entries come as name and content pairs; ../evil.txt points outside the folder it is
		// extracted into.
		zip(new File(sd, "x.zip"), "a.txt", "alpha", "d/b.txt", "beta", "../evil.txt", "out");
		load("file:///sdcard/x.zip");
		Host.act("tap:OK;tap:OK");
		// Unzipping extracts into a folder beside the archive, named after it plus .dir.
		final File dir = new File(sd, "x.zip.dir");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Unzipped"), 5000));
		assertEquals("alpha", read(new File(dir, "a.txt")));
		assertEquals("beta", read(new File(dir, "d/b.txt")));
		// The ../ entry must not land in the SD root.
		assertFalse(new File(sd, "evil.txt").exists());
		Host.back();

		write("a.txt", "some words");
		write("sub/s.txt", "in sub");
		Files.write(new File(fm, "bad.zip").toPath(), "PK not really a zip".getBytes(StandardCharsets.UTF_8));
		load("file:///sdcard/fm");
		Host.act("tap:dropdown;tap:Zip");
		// sub is ticked through pick and a.txt is tapped; the archive is written as fm.zip beside
		// the fm folder.
		pick("sub");
		Host.act("tap:a.txt;tap:OK;tap:OK");
		final File made = new File(sd, "fm.zip");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Zipped"), 5000));
		Host.run(500);
		final List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(made)) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) entries.add(e.getName());
		}
		// sub's file is stored under its folder path, sub/s.txt.
		assertTrue(entries.toString(), entries.contains("a.txt") && entries.contains("sub/s.txt"));
		Host.back();

		Host.hold("bad.zip");
		// bad.zip starts like a zip but is not one, so unzipping it must fail with an error
		// dialog.
		Host.act("tap:Unzip;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Unzip failed"), 5000));
		final Dialog error = ShadowDialog.getLatestDialog();
		final String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
		// The message is plain text: a first line "Unzip failed" with the detail after it, and no
		// HTML breaks.
		assertTrue(message, message.startsWith("Unzip failed\n") && !message.contains("<br>"));
	}

	@Test
	public void databaseViewerShowsTablesAndRowsAndLeavesFilesAsTheyAre() throws Exception {
		final File d = new File(sd, "d.db");
		final SQLiteDatabase made = SQLiteDatabase.openDatabase(d.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		made.execSQL("CREATE TABLE fruits (name TEXT, count INTEGER)");
		made.execSQL("INSERT INTO fruits VALUES ('apple', 3), ('pear', 5)");
		made.close();
		// The bytes are kept so the test can prove that viewing leaves the file unchanged.
		final byte[] before = Files.readAllBytes(d.toPath());

		load("database://" + d.getAbsolutePath());
		assertTrue(Host.text(), Host.text().contains("fruits") && !Host.text().contains("android_metadata"));
		// ?table= picks a table to show; a name that does not exist brings up SQLite's "no such
		// table" error.
		load("database://" + d.getAbsolutePath() + "?table=fruits");
		assertTrue(Host.text(), Host.text().contains("count") && Host.text().contains("apple") && Host.text().contains("5"));
		load("database://" + d.getAbsolutePath() + "?table=nuts");
		assertTrue(Host.text(), Host.text().contains("no such table"));
		assertTrue(Arrays.equals(before, Files.readAllBytes(d.toPath())));

		final File text = new File(sd, "notes.db");
		// A text file with a .db name: the viewer cannot open it and must not change it.
		Files.write(text.toPath(), "just some notes, not a database at all".getBytes(StandardCharsets.UTF_8));
		load("database://" + text.getAbsolutePath());
		assertTrue(Host.text(), Host.text().contains("Cannot open this"));
		assertEquals("just some notes, not a database at all", read(text));
		Host.back();

		// A path to a file that does not exist must not create one, with or without a table.
		load("database://" + sd.getAbsolutePath() + "/typo.db");
		assertFalse(new File(sd, "typo.db").exists());
		load("database://" + sd.getAbsolutePath() + "/typo.db?table=fruits");
		assertFalse(new File(sd, "typo.db").exists());
	}

	void write(String name, String text) throws Exception {
		// Names are relative to fm and may include a subfolder, as in sub/s.txt.
		Files.write(new File(fm, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Scrolls the front picker's list to the row that shows the name and taps its tick box. */
	static void pick(String name) {
		final ListView l = Host.first(Host.front(), ListView.class);
		for (int i = 0; i < l.getCount(); i++) {
			// setSelection followed by measure and layout at the list's current size makes row i a
			// child view, so rows scrolled out of view can still be reached.
			l.setSelection(i);
			l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
			l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
			for (int j = 0; j < l.getChildCount(); j++) {
				final ViewGroup row = (ViewGroup) l.getChildAt(j);
				// Child 1 of a picker row is its name, and the last child is the tick box.
				if (!name.equals(((TextView) row.getChildAt(1)).getText().toString())) continue;
				final View v = row.getChildAt(row.getChildCount() - 1);
				// The main looper is idled before and after the touch so pending layout and the
				// tick box's handlers run.
				ShadowLooper.idleMainLooper();
				Host.touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no row in the whole list shows the name.
		throw new AssertionError("the picker has no " + name + ":\n" + Host.text());
	}

	static void zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments alternate name and content, so an odd count would read past the end of the
			// array.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	static void db(File file) {
		// The same fruits table that the database viewer test builds.
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE fruits (name TEXT, count INTEGER)");
		db.execSQL("INSERT INTO fruits VALUES ('apple', 3), ('pear', 5)");
		db.close();
	}

	static void image(File file, Bitmap.CompressFormat format) throws Exception {
		// A 20x10 picture in one colour; small, so the file manager shows its own thumbnail of it.
		final Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(format, 90, out);
		}
	}

	static List<String> list(String a, String b, String... more) {
		// Two leading names, then the rest, so a listing's .. and sub can come before an array of
		// names.
		final List<String> l = new ArrayList<String>(Arrays.asList(a, b));
		l.addAll(Arrays.asList(more));
		return l;
	}

	/** The file manager's list: the front list whose rows are files. */
	ListView fileList() {
		final List<ListView> lists = new ArrayList<ListView>();
		for (View w : Host.windows()) Host.all(w, ListView.class, lists);
		// Lists are checked from the last (front-most) window back, so a picker's list in front is
		// found before the file manager's.
		for (int i = lists.size() - 1; i >= 0; i--) {
			final ListView l = lists.get(i);
			// Row 0 is built fresh with getView to test its type; only a list whose rows are
			// FileViews counts as the file list.
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.getAdapter().getView(0, null, l) instanceof FileView) return l;
		}
		throw new AssertionError("no file list:\n" + Host.text());
	}

	View row(int i) {
		final ListView l = fileList();
		// Builds row i fresh from the adapter, whether or not it is scrolled into view.
		return l.getAdapter().getView(i, null, l);
	}

	/** The names of the file manager's rows, top to bottom. */
	List<String> names() {
		final List<String> names = new ArrayList<String>();
		final ListAdapter a = fileList().getAdapter();
		// Child 1 of a row is a group whose first child is the name text.
		for (int i = 0; i < a.getCount(); i++) names.add(((TextView) ((ViewGroup) ((ViewGroup) row(i)).getChildAt(1)).getChildAt(0)).getText().toString());
		return names;
	}

	void order(String how) throws Exception {
		// Order settings are reached through the dropdown menu, then the named order.
		Host.act("tap:dropdown;tap:Order;tap:" + how);
	}

	void load(String url) throws Exception {
		// /sdcard/ addresses become the real SD folder; the second of running lets the app open
		// what was loaded.
		up.layout.getBrowser().function.load(Host.sdcard(url));
		Host.run(1000);
	}

	String page() {
		// The URL last loaded into the browser's page view.
		return shadowOf(PhoneWebView.page()).getLastLoadedUrl();
	}
}
