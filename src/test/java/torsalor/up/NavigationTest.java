/*
 * Exercises browsing through the running shell: the address bar and its layer strip, the history
 * manager, snapshots including cut mode, and find in page. setUp gives each test a fresh backend
 * data folder with a files/ directory, starts the backend on it and registers one user. Tests
 * drive the UI with Host.act scripts and check three things: the browser's last loaded URL through
 * page, the current dialog, and the stored history or saved images. thumbnail locates layer cells
 * in the address bar's strip for touch gestures.
 */
package torsalor.up;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.browser.NavigationDialog;
import torsalor.up.browser.apps.FindDialog;
import torsalor.up.browser.apps.HistoryManager;
import torsalor.up.browser.apps.SnapshotManager;
import torsalor.up.sns.FriendManager;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Getting about: the address bar and layer strip, history, snapshots and cut mode, and find in page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

	/**
	 * The page a new layer opens on.
	 */
	static final String HOME = "file:///android_asset/index.html";
	/**
	 * An upward drag from lower to upper screen that opens the shell's menu; scripts prefix it
	 * before tapping Address or Snapshot.
	 */
	static final String MENU = "drag:160,450,160,150";

	UpLayout layout;
	/** The backend's data folder; files/ in it is served as plain files. */
	File data;

	@Before
	public void setUp() throws Exception {
		// nanoTime makes the folder unique per test, so no earlier test's files remain.
		data = new File("target/backend-nav-" + System.nanoTime());
		new File(data, "files").mkdirs();
		Host.startBackend(data);
		layout = Host.register("alice").layout;
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void addressBarLoadsWordsAndNamesAndTheStripSwitchesAddsAndClosesLayers() throws Exception {
		// Words go to the search URL: the space becomes %20, and that percent sign is encoded
		// again as %25, giving up%2520news.
		Host.act(MENU + ";tap:Address;type:up news;tap:goright;wait:2");
		assertEquals("http://search.example/user/search.php?word=up%2520news", page());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Host.act(MENU + ";tap:Address;type:http://;tap:goright");
		assertTrue(ShadowDialog.getLatestDialog() instanceof NavigationDialog && ShadowDialog.getLatestDialog().isShowing());
		Host.act("type:up.example/a.html;tap:goright;wait:2");
		assertEquals("http://up.example/a.html", page());

		// Typing UP.ex suggests the visited up.example address despite the case difference, and
		// not the search page.
		Host.act(MENU + ";tap:Address;type:UP.ex");
		assertTrue(Host.text(), Host.text().contains("http://up.example/a.html\nUP.ex"));
		assertFalse(Host.text(), Host.text().contains("search.example"));
		// Tapping the suggestion fills it into the field, so the address then appears twice at the
		// end.
		Host.act("tap:http://up.example/a.html");
		assertTrue(Host.text(), Host.text().endsWith("http://up.example/a.html\nhttp://up.example/a.html"));

		final BrowserLayer first = layout.getLayer(0);
		// newapp adds a second layer, which opens on HOME and becomes current.
		Host.act("tap:newapp;wait:1");
		assertEquals(2, layout.getLayerCount());
		assertEquals(HOME, page());

		Host.act(MENU + ";tap:Address");
		// A short touch on the first thumbnail switches back to that layer, and its address shows
		// in the bar.
		Host.touch(thumbnail(0), 10, 10);
		assertEquals(first, layout.getCurrentLayer());
		assertTrue(Host.text(), Host.text().endsWith("http://up.example/a.html"));
		// A downward drag on the second thumbnail closes that layer, leaving the first one
		// current.
		Host.touch(thumbnail(1), 10, 10, 10, 50, 10, 100, 10, 150);
		assertTrue(Host.waitFor(() -> layout.getLayerCount() == 1, 3000));
		assertEquals(first, layout.getCurrentLayer());
		// The same drag on the only remaining layer keeps it and shows an alert instead.
		Host.touch(thumbnail(0), 10, 10, 10, 50, 10, 100, 10, 150);
		Host.run(1000);
		assertEquals(1, layout.getLayerCount());
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/** An address whose host can't be found shows the app's error page with the address and the reason. */
	@Test
	public void anUnreachablePageShowsTheErrorPage() throws Exception {
		Host.open("http://nohost.example/x.html");
		assertTrue(Host.text(), Host.text().contains("Error\nhttp://nohost.example/x.html\nnet::ERR_NAME_NOT_RESOLVED"));
	}

	@Test
	public void historyKeepsPagesOpensSharesDeletesAndClears() throws Exception {
		// Only b.html gets a title, which the manager shows above its URL.
		Files.write(new File(data, "files/b.html").toPath(), "<html><head><title>Page B</title></head><body>B</body></html>".getBytes(StandardCharsets.UTF_8));
		Host.act("intent:android.intent.action.VIEW|http://up.example/a.html;wait:2;intent:android.intent.action.VIEW|http://up.example/b.html;wait:2");
		// Each VIEW intent's page is stored, giving two entries.
		assertEquals(2, new BrowserHistory(layout.user).getAll().size());

		// A long MENU press opens the history manager on the latest entry.
		Host.act("longkey:MENU");
		assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryManager);
		// the page's title names it
		assertTrue(Host.text(), Host.text().endsWith("Page B\nhttp://up.example/b.html\nOpen\nShare\nDelete\nClear"));
		// A leftward fling moves to the other entry, a.html; Open loads it and closes the manager.
		Host.act("fling:280,200,40,200;tap:Open;wait:2");
		assertEquals("http://up.example/a.html", page());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Host.act("longkey:MENU");
		final Dialog manager = ShadowDialog.getLatestDialog();
		// The manager now starts on a.html, the page last opened.
		assertTrue(Host.text(), Host.text().endsWith("http://up.example/a.html\nOpen\nShare\nDelete\nClear"));
		Host.act("tap:Share");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FriendManager);
		// Back closes the friend list; Delete removes only the shown entry, and the manager moves
		// on to b.html.
		Host.act("back;tap:Delete;wait:1");
		final List<?> left = new BrowserHistory(layout.user).getAll();
		assertEquals(1, left.size());
		assertEquals("http://up.example/b.html", ((BrowserHistory) left.get(0)).url);
		assertTrue(Host.text(), Host.text().endsWith("http://up.example/b.html\nOpen\nShare\nDelete\nClear"));

		// Clear asks for confirmation; after OK the history is empty and only the buttons remain.
		Host.act("tap:Clear;tap:OK;wait:1");
		assertEquals(0, new BrowserHistory(layout.user).getAll().size());
		assertTrue(Host.text(), Host.text().endsWith("Open\nShare\nDelete\nClear"));
		// With no entries, Open, Delete and Share do nothing: the manager stays open and the page
		// is unchanged.
		Host.act("tap:Open;tap:Delete;tap:Share");
		assertTrue(manager.isShowing());
		assertEquals("http://up.example/a.html", page());
		Host.act("back;longkey:MENU");
		// Each long press builds a new manager; with the history empty, it shows Up Browser above
		// the buttons.
		assertTrue(ShadowDialog.getLatestDialog() != manager && ShadowDialog.getLatestDialog() instanceof HistoryManager);
		assertTrue(Host.text(), Host.text().endsWith("Up Browser\nOpen\nShare\nDelete\nClear"));
	}

	@Test
	public void snapshotsAreCutSavedListedViewedSharedDeletedAndCleared() throws Exception {
		Host.act("intent:android.intent.action.VIEW|http://up.example/a.html;wait:2;" + MENU + ";tap:Snapshot");
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnapshotManager);
		// Page snapshot saves one image of the whole page.
		Host.act("tap:Page snapshot");
		assertEquals(1, Storage.getSavedImages(layout.user.id).size());

		// Cut snapshot closes the manager and puts the layout into cut mode.
		Host.act("tap:Cut snapshot");
		assertTrue(layout.isCutMode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Back ends cut mode and saves the cut, leaving two images and the manager showing again.
		Host.act("back;wait:1");
		assertFalse(layout.isCutMode());
		assertEquals("http://up.example/a.html", page());
		final List<String> images = Storage.getSavedImages(layout.user.id);
		assertEquals(2, images.size());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnapshotManager && ShadowDialog.getLatestDialog().isShowing());
		final Gallery gallery = Host.first(Host.front(), Gallery.class);
		assertEquals(2, gallery.getCount());
		String cut = null;
		for (String image : images) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the image size is read, without decoding any pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.substring(7), o);
			// The cut is as wide as the middle third of the layout; with a width of 480, that is
			// 480*2/3 - 480/3 = 320 - 160 = 160 pixels.
			if (o.outWidth == layout.getWidth() * 2 / 3 - layout.getWidth() / 3) cut = image;
		}
		assertTrue(images.toString(), cut != null);

		// A touch at the gallery's centre opens the shown image in the image viewer.
		Host.touch(gallery, gallery.getWidth() / 2f, gallery.getHeight() / 2f);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewer);
		Host.act("back;tap:Share");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FriendManager);
		// Delete removes the shown image, which the next assertion shows to be the cut one.
		Host.act("back;tap:Delete;wait:1");
		assertEquals(1, Storage.getSavedImages(layout.user.id).size());
		assertFalse(Storage.getSavedImages(layout.user.id).contains(cut));
		// Clear, once confirmed, removes every saved image and empties the gallery.
		Host.act("tap:Clear;tap:OK;wait:1");
		assertEquals(0, Storage.getSavedImages(layout.user.id).size());
		assertEquals(0, Host.first(Host.front(), Gallery.class).getCount());
	}

	@Test
	public void findKeepsItsTermsAndBackEndsFindMode() throws Exception {
		// Opens the find app through the shell's OPEN intent with openmode=0.
		final String find = "intent:torsalor.up.apps.OPEN|torsalor:upfind|openmode=0";
		// Blank terms are refused: the dialog stays open and find mode stays off.
		Host.act(find + ";type:   ;tap:find");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FindDialog && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(layout.isFindMode());
		Host.act("type:Browser;tap:find");
		assertTrue(layout.isFindMode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Back ends find mode and leaves the page where it was.
		Host.act("back");
		assertFalse(layout.isFindMode());
		assertEquals(HOME, page());

		Host.act(find + ";type:Browser;tap:find;back;" + find);
		// The earlier term Browser is offered in the next find dialog, and tapping it starts find
		// mode again.
		assertTrue(Host.text(), Host.text().endsWith("Up Browser\nBrowser"));
		Host.act("tap:Browser");
		assertTrue(layout.isFindMode());
	}

	/** The layer strip's thumbnail of the nth layer in the address bar's window. */
	ImageView thumbnail(int n) {
		// The scroll view's only child holds one cell per layer; each cell's first child is its
		// thumbnail.
		final ViewGroup strip = (ViewGroup) Host.first(Host.front(), HorizontalScrollView.class).getChildAt(0);
		return (ImageView) ((ViewGroup) strip.getChildAt(n)).getChildAt(0);
	}

	String page() {
		// The browser shadow's last loaded URL, read as the current page.
		return shadowOf(layout.getBrowser()).getLastLoadedUrl();
	}
}
