/*
 * Robolectric tests that drive the app through the Host helper. Each test starts the backend first
 * and stops it afterwards, registers alice, and then opens pages and performs long-presses, flings
 * and taps. The helpers at the bottom read the favorites as JSON through the page's JavaScript,
 * and read the current page from the WebView shadow's last loaded URL.
 */
package torsalor.up;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.up.action.ActionItem;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.apps.HistoryManager;
import torsalor.up.browser.apps.ShortcutItem;
import torsalor.up.browser.apps.ShortcutManager;
import torsalor.up.browser.apps.Shortcuts;
import torsalor.up.sns.FriendManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's own actions: the long-press menus, the fling shortcuts and the favorites on the home page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {

	/**
	 * HOME is the start page bundled in the assets; PAGE is an ordinary page on a test host.
	 */
	static final String HOME = "file:///android_asset/index.html";
	static final String PAGE = "http://up.example/a.html";

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void longPressMenusRunTheirItems() throws Exception {
		final UpActivity up = Host.register("alice");
		Host.open(PAGE);
		Host.choose("link,http://up.example/b.html", "New window");
		// New window adds a second layer, which then shows the link.
		assertEquals(2, up.layout.getLayerCount());
		assertEquals("http://up.example/b.html", page());
		// The bundled image is copied to external storage so the image menu has a real file to
		// view.
		Files.copy(new File("src/main/assets/stick.png").toPath(), new File(Environment.getExternalStorageDirectory(), "stick.png").toPath());
		// The dialog shown before is kept so the check can tell a newly opened ImageViewer from an
		// earlier one.
		final Dialog before = ShadowDialog.getLatestDialog();
		Host.choose("image,file://" + Environment.getExternalStorageDirectory() + "/stick.png", "View");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewer && ShadowDialog.getLatestDialog() != before);
		Host.back();
		// An imagelink carries the link and the image, separated by a space. Read later downloads
		// the link, and the test waits up to 5000 ms for the notification text.
		Host.choose("imagelink,http://up.example/c.html http://up.example/q.png", "Read later");
		assertTrue(Host.waitFor(() -> Host.text().contains("[notification Download finished: http://up.example/c.html]"), 5000));
		Host.choose("link,http://up.example/d.html", "Share");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FriendManager);
		Host.back();
		// An empty hit gives the page's own menu. The favorites check below expects b.html, the
		// page opened in the new window, to be the one added.
		Host.choose("", "More");
		Host.act("tap:Add to favorites");
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(favorites().contains("\"url\":\"http://up.example/b.html\""));

		Host.open(HOME);
		// On the home page a link ending in #nodelete gets a menu without Delete.
		Host.act("longpress:160,200,link,http://up.example/x.html#nodelete");
		assertNotNull(Host.find("New window"));
		assertNull(Host.find("Delete"));
		Host.act("drag:160,200,160,200");
		// Delete on the b.html favorite leaves an empty list.
		Host.choose("link,http://up.example/b.html", "Delete");
		assertEquals("[]", favorites());
	}

	@Test
	public void flingsLoadShortcutsOrOpenSetup() throws Exception {
		final UpActivity up = Host.register("alice");
		Host.open(PAGE);
		final int w = up.layout.getBrowser().getWidth(), h = up.layout.getBrowser().getHeight();
		// A leftward fling starting 10 px from the right edge, with no shortcut in that slot,
		// opens the shortcut setup.
		Host.act("fling:" + (w - 10) + ",100,60,100");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShortcutManager);
		slot(0, "tap:From functions;tap:History");
		// Slot 3 is left bottom, set to PAGE from the history.
		slot(3, "tap:From history;tap:" + PAGE);
		Host.back();
		assertEquals("torsalor:uphistory", ShortcutItem.getItem(up, up.layout.user, Shortcuts.KEY_FLING_RIGHT_TOP).url);

		// With the right-top slot now set, the same fling opens the history instead.
		Host.act("fling:" + (w - 10) + ",100,60,100");
		assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryManager);
		Host.back();
		Host.open(HOME);
		// A rightward fling near the bottom-left runs the left-bottom shortcut, loading PAGE.
		Host.act("fling:10," + (h - 60) + "," + (w - 60) + "," + (h - 60));
		assertEquals(PAGE, page());
		// The left-top slot is still empty, so the setup opens again and no item is stored for it.
		Host.act("fling:10,100," + (w - 60) + ",100");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShortcutManager && ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShortcutItem.getItem(up, up.layout.user, Shortcuts.KEY_FLING_LEFT_TOP));
		Host.back();

		// a fling down on the car strip hides it; one up from the page's bottom edge brings it back
		final int[] car = new int[2];
		up.layout.cartoonProgress.getLocationOnScreen(car);
		// The fling starts 5 px inside the strip and ends 20 px below its bottom.
		Host.act("fling:160," + (car[1] + 5) + ",160," + (car[1] + up.layout.cartoonProgress.getHeight() + 20));
		assertFalse(up.layout.isUpPregressShown());
		final int[] page = new int[2];
		up.layout.getBrowser().getLocationOnScreen(page);
		// This point is 10 px above the browser's bottom edge, and the fling moves 200 px up.
		final int bottom = page[1] + up.layout.getBrowser().getHeight() - 10;
		Host.act("fling:160," + bottom + ",160," + (bottom - 200));
		assertTrue(up.layout.isUpPregressShown());
	}

	@Test
	public void favoritesAreAddedFromEachSourceAndListed() throws Exception {
		final UpActivity up = Host.register("alice");
		Files.copy(new File("src/main/assets/stick.png").toPath(), new File(Environment.getExternalStorageDirectory(), "stick.png").toPath());
		Host.open(PAGE);
		// PAGE is visited first so the history step below can pick it.
		Host.run(2000);
		Host.open("http://up3.upportal.example/apps.html");
		PhoneWebView.js("torsalorUp.addApp(0,0,0,Notes,file:///sdcard/stick.png,http://up3.upportal.example/notes.html)".replace("file:///sdcard/", "file://" + Environment.getExternalStorageDirectory() + "/"));
		Host.open(HOME);
		add("tap:From history;tap:" + PAGE + ";tap:OK");
		add("tap:From my apps;tap:Notes;tap:OK");
		add("tap:From a folder;tap:OK");
		add("tap:From a file;tap:stick.png;tap:OK");
		final String sdcard = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
		final String favorites = favorites();
		// The quote after the folder URL matches only the folder entry itself, not stick.png
		// inside it.
		for (String url : new String[] {PAGE, "http://up3.upportal.example/notes.html", sdcard + "\"", sdcard + "/stick.png"}) {
			assertTrue(url + " in " + favorites, favorites.contains("\"url\":\"" + url));
		}
	}

	/** Opens the favorites' add dialog and does the steps in it. */
	static void add(String steps) throws Exception {
		Host.open("torsalor:upaddfavoite");
		Host.act(steps);
	}

	/** Taps the setup's slot (right top, right bottom, left top, left bottom) and picks what the steps say. */
	static void slot(int n, String steps) throws Exception {
		final List<ActionItem> slots = new ArrayList<ActionItem>();
		// The front window's ActionItems are gathered in view order, n picks one, and it is tapped
		// in its centre.
		Host.all(Host.front(), ActionItem.class, slots);
		Host.touch(slots.get(n), slots.get(n).getWidth() / 2f, slots.get(n).getHeight() / 2f);
		// Gives the chooser time to show before the steps run.
		Host.run(500);
		Host.act(steps);
	}

	static String favorites() throws Exception {
		return (String) PhoneWebView.js("torsalorUp.getFavorites()");
	}

	static String page() {
		// Reads from the current activity the last URL its WebView was asked to load.
		return shadowOf(Host.app.get().layout.getBrowser()).getLastLoadedUrl();
	}
}
