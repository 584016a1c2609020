/*
 * Robolectric tests that reach the e-book and gallery features as a user would. Each test makes a
 * fresh data folder, named with System.nanoTime so runs do not share files, starts the backend on
 * it, registers alice and notes the external storage folder. Test files are written either to that
 * folder or to files/ in the data folder. load sends a URL to the browser after Host.sdcard
 * rewrites it, then waits 1000 ms. Makers are driven through taps and typed fields, and the
 * results are checked on the resulting dialogs, zip entries and bitmaps.
 */
package torsalor.up;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torsalor.dialog.ImageDialog;
import torsalor.up.apps.ebook.EBookDialog;
import torsalor.up.apps.ebook.EboMaker;
import torsalor.up.apps.ebook.EboViewer;
import torsalor.up.apps.gallery.GalGallery;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.apps.gallery.GalleryLayout;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.apps.gallery.RemoteGallery;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The e-book reader, e-book packages, galleries and the dynamic password gate, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EbookGalleryTest {

	/** The backend's data folder; files/ in it is served as plain files. */
	File data;
	/**
	 * External storage, where most test pictures and books are written.
	 */
	File sd;
	UpActivity up;

	@Before
	public void setUp() throws Exception {
		data = new File("target/backend-ebook-" + System.nanoTime());
		new File(data, "files").mkdirs();
		Host.startBackend(data);
		up = Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void ebookOpensFromAPageTurnsGoesToPagesAndFinds() throws Exception {
		Files.write(new File(sd, "book.ebook").toPath(), book().getBytes(StandardCharsets.UTF_8));
		// The test expects eBookStart=1 to open the reader at page index 1; the other options set
		// the font size and header text.
		load("file:///sdcard/book.ebook?fontsize=20&headertext=My%20Book&eBookStart=1");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EBookDialog, 5000));
		final EBookDialog reader = (EBookDialog) ShadowDialog.getLatestDialog();
		// Pages are counted while the book is laid out. The test waits for more than three, then
		// another second, before it reads the total.
		assertTrue(Host.waitFor(() -> reader.pageView.getPageTotal() > 3, 10000));
		Host.run(1000);
		final int total = reader.pageView.getPageTotal();
		assertEquals(1, reader.pageView.getPageIndex());
		// A fling from right to left turns to the next page, and the reverse fling turns back.
		Host.act("fling:280,300,40,300;wait:1");
		assertEquals(2, reader.pageView.getPageIndex());
		Host.act("fling:40,300,280,300;wait:1");
		assertEquals(1, reader.pageView.getPageIndex());
		Host.screenshot(new File("target/ebook.png"));

		Host.key("MENU", false);
		Host.tap("Last page");
		// Pages are numbered from 0, so the last is total - 1.
		assertEquals(total - 1, reader.pageView.getPageIndex());
		Host.tap("Contents");
		assertTrue(Host.text(), Host.text().contains("Chapter One") && Host.text().contains("Chapter Two"));
		Host.act("tap:Chapter Two");
		final int two = reader.pageView.getPageIndex();
		// The second chapter must start strictly between the first and last pages.
		assertTrue(two + " of " + total, two > 0 && two < total - 1);
		Host.key("MENU", false);
		Host.tap("Page number");
		// A page number past the end goes to the last page, and an empty one goes to page 0.
		Host.type("999");
		Host.tap("OK");
		assertEquals(total - 1, reader.pageView.getPageIndex());
		Host.key("MENU", false);
		Host.tap("Page number");
		Host.type("");
		Host.tap("OK");
		assertEquals(0, reader.pageView.getPageIndex());
		Host.key("MENU", false);
		Host.tap("Find");
		Host.type("dragon");
		Host.tap("OK");
		// Find lists matches with their text. The entry labelled two + 1, a page number counted
		// from 1, jumps to the chapter-two page.
		assertTrue(Host.text(), Host.text().contains("the dragon sleeps"));
		Host.act("tap:" + (two + 1));
		assertEquals(two, reader.pageView.getPageIndex());
		Host.key("MENU", false);
		Host.tap("Find");
		Host.type("unicorn");
		Host.tap("OK");
		assertTrue(Host.text(), Host.text().contains("Nothing found"));
		Host.back();
		Host.back();
		Host.back();
		// After three back presses the reader is no longer showing.
		assertFalse(reader.isShowing());
	}

	@Test
	public void eboMakerMakesPackagesWithPicturesAndAStaticPassword() throws Exception {
		picture(new File(sd, "tall.png"), 300, 600, Color.RED);
		// The picture sits between two text lines of the book, and its path is written as a file
		// URL.
		Files.write(new File(sd, "story.ebook").toPath(), ("<h1>Pictures</h1>\nBefore the picture.\n<img src=\"file://" + sd.getAbsolutePath()
			+ "/tall.png\">\nAfter the picture.").getBytes(StandardCharsets.UTF_8));
		load("torsalor:ebomaker");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof EboMaker);
		Host.tap("close");
		Host.act("tap:Select file;tap:story.ebook;tap:OK;tap:Settings");
		set("New e-book", "story");
		// back closes the settings, as the button bar is below the screen while they are open
		Host.back();
		// The package is expected under the user's e-book root, named after the title typed in the
		// settings.
		final File story = new File(Uri.parse(Storage.getEboRoot(up.layout.user.id)).getPath(), "story.ebo");
		Host.tap("Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The e-book is ready"), 10000));
		try (ZipFile zip = new ZipFile(story)) {
			// The package is a zip holding index.ebook, data.ebook and the picture under its own
			// name.
			assertTrue(zip.getEntry("index.ebook") != null && zip.getEntry("data.ebook") != null && zip.getEntry("tall.png") != null);
		}
		Host.tap("close");
		Host.tap("story.ebo");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EboViewer, 10000));
		EboViewer viewer = (EboViewer) ShadowDialog.getLatestDialog();
		Host.run(2000);
		// the picture fills most of a page, so the line after it goes to a later page; without it all fits on one
		assertTrue(viewer.pageView.getPageTotal() >= 2);
		Host.key("MENU", false);
		Host.tap("Contents");
		assertTrue(Host.text(), Host.text().contains("Pictures"));
		Host.back();
		Host.back();
		Host.back();

		// Back in the maker, the settings are reopened to build a second, password-locked package.
		Host.tap("Settings");
		set("story", "locked");
		// The password choice is switched from none to static before the password is typed.
		Host.act("tap:No password;tap:Static password");
		enter("secret");
		Host.act("tap:confirm;back;tap:Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The e-book is ready"), 10000));
		Host.tap("close");
		Host.tap("locked.ebo");
		Host.run(1000);
		assertTrue(Host.text(), Host.text().contains("Type the password"));
		enter("wrong");
		Host.tap("OK");
		// The wrong password must show the refusal and leave the viewer closed.
		assertTrue(Host.text(), Host.text().contains("Wrong password") && !(ShadowDialog.getLatestDialog() instanceof EboViewer));
		enter("secret");
		Host.tap("OK");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EboViewer, 10000));
		viewer = (EboViewer) ShadowDialog.getLatestDialog();
		Host.run(2000);
		assertTrue(viewer.pageView.getPageTotal() >= 2);
	}

	@Test
	public void galMakerMakesSavesReopensPreviewsAndTheGalleryShowsIt() throws Exception {
		new File(sd, "pics").mkdirs();
		// 2000 by 1500 is over the 1024 limit. Scaled by 1024/2000 it becomes 1024 by 768, and the
		// thumbnail becomes 512 by 384.
		picture(new File(sd, "pics/big.jpg"), 2000, 1500, Color.BLUE);
		picture(new File(sd, "pics/small.png"), 300, 200, Color.GREEN);
		load("torsalor:galmaker");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof GalMaker);
		Host.tap("close");
		Host.act("tap:Select photo;tap:pics;tap:big.jpg;tap:small.png;tap:OK");
		assertTrue(Host.text(), Host.text().contains("big") && Host.text().contains("small"));
		Host.tap("Settings");
		set("New gallery", "trip");
		// Save history from the dropdown writes the gallery's .gam file to the user's gallery
		// root.
		Host.act("tap:dropdown;tap:Save history");
		final File root = new File(Uri.parse(Storage.getGalRoot(up.layout.user.id)).getPath());
		assertTrue(new File(root, "trip.gam").exists());
		Host.tap("close");
		Host.tap("Preview");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof RemoteGallery);
		// The preview shows both chosen pictures.
		assertEquals(2, ((RemoteGallery) ShadowDialog.getLatestDialog()).gallery.getCount());
		Host.back();
		Host.back();
		Host.tap("Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The gallery is ready"), 20000));
		Host.tap("close");
		Host.back();
		Host.back();

		// Reopening the saved .gam brings back the maker with both pictures and the title field
		// holding trip.
		load("file://" + root.getAbsolutePath() + "/trip.gam");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof GalMaker);
		assertTrue(Host.text(), Host.find("small") != null && Host.find("big") != null && Host.find("trip") instanceof EditText);
		Host.back();
		Host.back();

		// The .gal file is the generated gallery.
		load("file://" + root.getAbsolutePath() + "/trip.gal");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GalGallery, 10000));
		final GalGallery gallery = (GalGallery) ShadowDialog.getLatestDialog();
		assertEquals(2, gallery.gallery.getCount());
		// pictures over 1024x1024 are scaled to a long side of 1024, thumbnails to 512
		final Bitmap big = gallery.parser.getBitmap(gallery.parser.getItem(0).url);
		final Bitmap thumb = gallery.parser.getBitmap(gallery.parser.getItem(0).thumbnail);
		assertEquals(1024, big.getWidth());
		assertEquals(768, big.getHeight());
		assertEquals(512, thumb.getWidth());
		// a swipe over the picture under its caption moves to the next one, whose caption shows
		Host.act("fling:280,200,40,200;wait:1");
		// Positions count from 0, so 1 is the second picture.
		assertEquals(1, gallery.gallery.getSelectedItemPosition());
		assertTrue(Host.text(), Host.text().contains("small"));
		Host.act("fling:40,200,280,200;wait:1");
		assertEquals(0, gallery.gallery.getSelectedItemPosition());
		Host.key("MENU", false);
		Host.tap("Contents");
		assertTrue(Host.text(), Host.text().contains("small"));
		Host.back();
		// A tap in the gallery's centre opens the shown picture in an ImageDialog.
		Host.touch(gallery.gallery, gallery.gallery.getWidth() / 2f, gallery.gallery.getHeight() / 2f);
		Host.run(1000);
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof ImageDialog);
	}

	@Test
	public void folderAndRemoteGalleriesShowTheirPictures() throws Exception {
		new File(sd, "pics").mkdirs();
		picture(new File(sd, "pics/a.jpg"), 200, 100, Color.BLUE);
		picture(new File(sd, "pics/b.png"), 100, 200, Color.GREEN);
		// The path query names the folder to show. It holds two pictures, so the layout's file
		// list is awaited until it reaches two.
		load("torsalor:galleryactivity?path=" + sd.getAbsolutePath() + "/pics");
		GalleryLayout found = null;
		// Each open window is searched, and the first GalleryLayout found is kept.
		for (android.view.View w : Host.windows()) if (found == null) found = Host.first(w, GalleryLayout.class);
		final GalleryLayout folder = found;
		assertTrue(Host.windows() + "\n" + Host.text(), folder != null && Host.waitFor(() -> folder.fileList.size() == 2, 5000));
		Host.back();
		new File(sd, "empty").mkdirs();
		load("torsalor:galleryactivity?path=" + sd.getAbsolutePath() + "/empty");
		android.widget.Gallery none = null;
		// For the empty folder, the last window holding a Gallery is used. Tapping it must not
		// open a viewer, as there is no picture.
		for (android.view.View w : Host.windows()) if (Host.first(w, android.widget.Gallery.class) != null) none = Host.first(w, android.widget.Gallery.class);
		Host.run(1000);
		Host.touch(none, none.getWidth() / 2f, none.getHeight() / 2f);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ImageViewer);
		Host.back();

		picture(new File(data, "files/red.png"), 120, 80, Color.RED);
		picture(new File(data, "files/blue.png"), 80, 120, Color.BLUE);
		// Each line of the list is one picture, given as key=value pairs each ended by ';': name,
		// description, thumbnail, url and an empty link.
		Files.write(new File(data, "files/list.gallery").toPath(), ("name=Red;description=A red one;thumbnail=http://images.example/red.png;url=http://images.example/red.png;link=;\n"
			+ "name=Blue;description=A blue one;thumbnail=http://images.example/blue.png;url=http://images.example/blue.png;link=;").getBytes(StandardCharsets.UTF_8));
		load("http://images.example/list.gallery");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemoteGallery, 10000));
		final RemoteGallery remote = (RemoteGallery) ShadowDialog.getLatestDialog();
		assertEquals(2, remote.gallery.getCount());
		// Gives the pictures time to load before the menu is opened.
		Host.run(2000);
		Host.key("MENU", false);
		// The menu shows the first picture's description.
		assertTrue(Host.text(), Host.text().contains("A red one"));
		Host.back();
		Host.touch(remote.gallery, remote.gallery.getWidth() / 2f, remote.gallery.getHeight() / 2f);
		// On failure the message shows the screen text, the last toast and the latest dialog.
		assertTrue(Host.text() + "\n" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" + ShadowDialog.getLatestDialog(),
			Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImageViewer, 10000));
	}

	@Test
	public void dynamicPasswordPackagesAskRefuseAndOpenNothingOnCancel() throws Exception {
		picture(new File(sd, "one.png"), 100, 100, Color.RED);
		Files.write(new File(sd, "gated.ebook").toPath(), "Gated words".getBytes(StandardCharsets.UTF_8));
		load("torsalor:ebomaker");
		Host.act("tap:close;tap:Select file;tap:gated.ebook;tap:OK;tap:Settings");
		set("New e-book", "gated");
		// Dynamic password needs no typed password, unlike the static one.
		Host.act("tap:No password;tap:Dynamic password;back;tap:Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The e-book is ready"), 10000));
		Host.act("tap:close;back;back");
		load("torsalor:galmaker");
		Host.act("tap:close;tap:Select photo;tap:one.png;tap:OK;tap:Settings");
		set("New gallery", "gated");
		Host.act("tap:No password;tap:Dynamic password;back;tap:Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The gallery is ready"), 10000));
		Host.act("tap:close;back;back");

		// URLs of both gated packages, built from the user's e-book and gallery roots.
		final String[] gated = {Storage.getEboRoot(up.layout.user.id) + "/gated.ebo", Storage.getGalRoot(up.layout.user.id) + "/gated.gal"};
		for (String url : gated) {
			load(url);
			// Each package must ask for the day's password within 5000 ms.
			assertTrue(url + "\n" + Host.text(), Host.waitFor(() -> Host.text().contains("Ask the author for today's password"), 5000));
			// A made-up code that the test expects to be refused.
			enter("123456");
			Host.tap("OK");
			assertTrue(Host.text(), Host.text().contains("Wrong password"));
			// OK dismisses the refusal and Cancel closes the prompt; after that neither the prompt
			// nor a viewer may remain.
			Host.tap("OK");
			Host.tap("Cancel");
			Host.run(1000);
			assertFalse(Host.text(), Host.text().contains("Ask the author"));
			assertFalse(ShadowDialog.getLatestDialog() instanceof EboViewer || ShadowDialog.getLatestDialog() instanceof GalGallery);
		}
	}

	/** A book of three headed chapters, "the dragon sleeps" in the second. */
	static String book() {
		// Sixty lines per chapter, with lines in the first and third long enough to wrap, give a
		// book of several pages.
		final StringBuilder b = new StringBuilder("<h1>Chapter One</h1>\n");
		for (int i = 0; i < 60; i++) b.append("Line ").append(i).append(" of the first chapter, long enough to wrap around once.\n");
		b.append("<h1>Chapter Two</h1>\nNow the dragon sleeps.\n");
		for (int i = 0; i < 60; i++) b.append("Line ").append(i).append(" of the second chapter.\n");
		b.append("<h1>Chapter Three</h1>\n");
		for (int i = 0; i < 60; i++) b.append("Line ").append(i).append(" of the third chapter, long enough to wrap around once.\n");
		return b.toString();
	}

	/** Types into the shown field that holds the text, as a person replaces it. */
	static void set(String now, String text) {
		// The field is found by the text it shows now, and a missing one fails with the whole
		// screen text.
		final EditText field = (EditText) Host.find(now);
		if (field == null) throw new AssertionError("no field says " + now + ":\n" + Host.text());
		field.requestFocus();
		field.setText(text);
	}

	/** Types into the last shown field of the front window: the prompt's. */
	static void enter(String text) {
		final List<EditText> fields = new ArrayList<EditText>();
		Host.all(Host.front(), EditText.class, fields);
		// Walks from the last field backwards so the most recent visible one is used, skipping
		// hidden fields.
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (fields.get(i).isShown()) {
				fields.get(i).requestFocus();
				fields.get(i).setText(text);
				return;
			}
		}
		throw new AssertionError("no field to type in:\n" + Host.text());
	}

	/** A one-colour picture, JPEG or PNG by its name. */
	static void picture(File file, int w, int h, int color) throws Exception {
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// Makes the parent folder first. Quality 90 applies to JPEG; PNG is lossless and ignores
		// it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	void load(String url) throws Exception {
		// Host.sdcard rewrites the URL, and 1000 ms lets the load act before the test checks.
		up.layout.getBrowser().function.load(Host.sdcard(url));
		Host.run(1000);
	}
}
