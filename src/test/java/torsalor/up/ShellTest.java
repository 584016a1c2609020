/*
 * Drives the app's outer shell the way a user would, through Host: intents sent to the running
 * activity, the BACK and MENU keys, the menu behind the page, and the settings screen. Each test
 * starts the backend and registers a fresh user. The resulting UpLayout is kept in a field that
 * restart() replaces. Results are read in two ways: from the last URL the shadowed WebView was
 * asked to load, and from the most recent dialog Robolectric recorded. Because only the latest
 * dialog is checked, most steps press BACK or dismiss a dialog before the next action.
 */
package torsalor.up;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torsalor.up.apps.editor.TextEditor;
import torsalor.up.apps.filemanager.FileManager;
import torsalor.up.browser.NavigationDialog;
import torsalor.up.browser.apps.DownloadManager;
import torsalor.up.browser.apps.HistoryManager;
import torsalor.up.browser.apps.LaterManager;
import torsalor.up.browser.apps.SettingsManager;
import torsalor.up.browser.apps.ShortcutManager;
import torsalor.up.browser.apps.SnapshotManager;
import torsalor.up.browser.apps.Tools;
import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.sns.ShareManager;
import torsalor.up.storage.Storage;
import torsalor.up.user.LoginDialog;
import torsalor.up.user.ProfileDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell around the pages: intents to the running app, the BACK and MENU keys, the menu behind the page, the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {

	/**
	 * Set in setUp and replaced by restart(), because a new activity has its own layout and a
	 * stale one would report old pages.
	 */
	UpLayout layout;

	@Before
	public void setUp() throws Exception {
		// A backend must be running before register, which signs the user up through it.
		Host.startBackend();
		layout = Host.register("alice").layout;
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** VIEW and OPEN intents load in the current layer or a new one, or open the profile and friends; SHARE opens the share list or the friend picker. */
	@Test
	public void intentsOpenAndShareInTheRunningApp() throws Exception {
		// page() reads the last load the WebView was asked for, so a VIEW intent counts as soon as
		// the URL is requested.
		Host.act("intent:android.intent.action.VIEW|http://up.example/a.html");
		assertEquals("http://up.example/a.html", page());
		// openmode=0 loads into the current layer, so the layer count stays at 1; openmode=1 below
		// adds a second layer, and BACK pops it to reveal b.html again.
		Host.act("intent:torsalor.up.apps.OPEN|http://up.example/b.html|openmode=0");
		assertEquals("http://up.example/b.html", page());
		assertEquals(1, layout.getLayerCount());
		Host.act("intent:torsalor.up.apps.OPEN|http://up.example/c.html|openmode=1");
		assertEquals(2, layout.getLayerCount());
		assertEquals("http://up.example/c.html", page());
		Host.back();
		assertEquals(1, layout.getLayerCount());
		assertEquals("http://up.example/b.html", page());

		// The torsalor: scheme opens an app dialog instead of a page, and closing it must not
		// leave an extra layer behind.
		Host.act("intent:torsalor.up.apps.OPEN|torsalor:upprofile|openmode=1");
		assertShowing(ProfileDialog.class);
		Host.back();
		Host.act("intent:torsalor.up.apps.OPEN|torsalor:upfriends|openmode=1");
		assertShowing(FriendManager.class);
		Host.back();
		assertEquals(1, layout.getLayerCount());
		assertEquals("http://up.example/b.html", page());

		Host.act("intent:torsalor.up.apps.SHARE||sharemode=0,shareto=1000");
		assertShowing(ShareList.class);
		Host.back();
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=1,sharemessage=hello");
		assertShowing(FriendManager.class);
		Host.back();
		// Modes 2 and 3 carry a link and a title, and the title text has to appear in the share
		// list.
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=2,shareto=1000,sharelink=http://up.example/d.html,sharetitle=Page D");
		assertShowing(ShareList.class);
		assertTrue(Host.text(), Host.text().contains("Page D"));
		Host.back();
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=3,shareto=1000,sharelink=http://up.example/e.html,sharetitle=App E");
		assertShowing(ShareList.class);
		assertTrue(Host.text(), Host.text().contains("App E"));
		Host.back();
		// The dialog is captured before the next step, so the identity check after it can tell
		// whether any new dialog was created.
		final Dialog before = ShadowDialog.getLatestDialog();
		// Two intents in one act: an unknown sharemode (7), and mode 0 without shareto; the test
		// expects neither to open a dialog.
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=7,shareto=1000,sharemessage=x;intent:torsalor.up.apps.SHARE||sharemode=0");
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** BACK closes the cover, action cover, menu and selection mode (find and cut mode: NavigationTest), then goes back, then asks to quit; MENU helps, long MENU shows the history. */
	@Test
	public void keysCloseWhatIsOpenGoBackAndQuit() throws Exception {
		Host.act("key:MENU");
		assertShowing(UpHelp.class);
		// A leftward fling from x=280 to x=40 at the same height closes the help dialog.
		Host.act("fling:280,300,40,300");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Host.act("longkey:MENU");
		assertShowing(HistoryManager.class);
		Host.back();

		Host.act("intent:android.intent.action.VIEW|http://up.example/a.html;intent:android.intent.action.VIEW|http://up.example/b.html");
		final boolean[] hidden = {false};
		// Enters fullscreen custom view mode with a callback that sets the flag, so the BACK press
		// that follows can be shown to call the callback.
		shadowOf(layout.getBrowser()).getWebChromeClient().onShowCustomView(new View(layout.getContext()), () -> hidden[0] = true);
		Host.back();
		assertTrue(hidden[0]);
		assertEquals(View.GONE, layout.getBrowser().containerDiv.coverLayout.getVisibility());
		Host.act("longpress:160,150,link,http://up.example/x.html");
		assertTrue(layout.actionCover.isShowing());
		Host.back();
		assertFalse(layout.actionCover.isShowing());
		// After a zero-length drag at the page point, the upward drag from y=450 to y=150 pulls up
		// the menu behind the page.
		Host.act("drag:160,150,160,150;drag:160,450,160,150");
		assertTrue(layout.getMenuHeight() > 0);
		Host.back();
		// Gives the menu 500 ms to collapse before its height is read as 0.
		Host.run(500);
		assertEquals(0, layout.getMenuHeight());
		Host.act("longpress:160,150,link,http://up.example/x.html");
		final int[] more = new int[2];
		Host.find("More").getLocationOnScreen(more);
		// Drags from the long-pressed point to the centre of the More item: its screen position
		// plus half its width and half its height.
		Host.act("drag:160,150," + (more[0] + Host.find("More").getWidth() / 2) + "," + (more[1] + Host.find("More").getHeight() / 2) + ";tap:Select text");
		assertTrue(layout.isSelectionMode());
		// Sets the selection text through the page's JavaScript bridge, so the BACK that ends
		// selection mode has text to pass to the editor.
		Host.act("js:torsalorBrowser.setSelection(picked words)");
		Host.back();
		assertFalse(layout.isSelectionMode());
		assertShowing(TextEditor.class);
		assertTrue(Host.text(), Host.text().contains("picked words"));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("http://up.example/b.html", page());

		Host.back();
		assertEquals("http://up.example/a.html", page());
		// BACK goes back through history to the first page; the two further presses lead to the
		// quit AlertDialog.
		Host.back();
		Host.back();
		assertShowing(AlertDialog.class);
		Host.tap("Cancel");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A long press on BACK asks to quit straight away, with no history to walk.
		Host.act("longkey:BACK");
		assertShowing(AlertDialog.class);
	}

	/** Dragging the car strip up shows the 12 browser items, each opening its target; a fling moves to the app pages and back. */
	@Test
	@SuppressWarnings("unchecked")
	public void menuBehindThePageOpensEachTarget() throws Exception {
		// Each row pairs a menu label with what tapping it must produce: a String is the URL that
		// gets loaded, and a Class is the dialog that has to be showing.
		final Object[][] items = {{"Address", NavigationDialog.class}, {"Navigation", "http://up.portal.example/sites/index.php"},
			{"App navigation", "http://up.portal.example/apps/index.php"}, {"History", HistoryManager.class}, {"Friends", FriendManager.class},
			{"Shares", ShareManager.class}, {"Snapshot", SnapshotManager.class}, {"File", FileManager.class}, {"Read later", LaterManager.class},
			{"Download", DownloadManager.class}, {"Tools", Tools.class}, {"Settings", SettingsManager.class}};
		for (Object[] item : items) {
			// Some taps collapse the menu, so it is pulled up again whenever its height has
			// dropped to 0.
			if (layout.getMenuHeight() == 0) Host.act("drag:160,450,160,150");
			assertTrue(layout.getMenuHeight() > 0);
			Host.act("tap:" + item[0]);
			if (item[1] instanceof String) {
				assertEquals(item[1], page());
			} else {
				assertShowing((Class<? extends Dialog>) item[1]);
				ShadowDialog.getLatestDialog().dismiss();
			}
		}
		if (layout.getMenuHeight() == 0) Host.act("drag:160,450,160,150");
		// With the browser items on screen, the slot at (0,0) is empty; the left fling to the app
		// pages fills it, and the right fling empties it again.
		assertTrue(layout.menu.getItemInCurrentView(0, 0) == null);
		Host.act("fling:280,300,40,300");
		assertTrue(layout.menu.getItemInCurrentView(0, 0) != null);
		Host.act("fling:40,300,280,300");
		assertTrue(layout.menu.getItemInCurrentView(0, 0) == null);
	}

	/** Settings: auto-login on skips the login at the next start and off brings it back; profile, shortcuts, clearing the cache, the upgrade page. */
	@Test
	public void settingsDoWhatTheySay() throws Exception {
		// Each tap leaves the settings screen, so every step reopens it through its VIEW intent.
		Host.act("intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:My profile");
		assertShowing(ProfileDialog.class);
		Host.act("back;intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:Shortcuts");
		assertShowing(ShortcutManager.class);
		// The cache path is a URI string for the user's id, so it is parsed and its path taken
		// before the file is created in it.
		final File cached = new File(Uri.parse(Storage.getCacheDir(layout.user.id)).getPath(), "page.html");
		assertTrue(cached.createNewFile());
		Host.act("back;intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:Clear cache");
		assertFalse(cached.exists());
		Host.act("intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:Check for updates");
		assertEquals("http://up.example/version/upgrade.php", page());

		Host.act("intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:Log in automatically");
		assertTrue(Host.find("check_on") != null);
		// With auto-login on, the restart must show no LoginDialog and must reach the home page
		// within 10 s.
		restart();
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(Host.waitFor(() -> StartTest.HOME.equals(page()), 10000));
		Host.act("intent:android.intent.action.VIEW|torsalor:upsettingsmanager;tap:Log in automatically");
		assertTrue(Host.find("check_off") != null);
		restart();
		assertShowing(LoginDialog.class);
	}

	/**
	 * Runs the activity through pause, stop and destroy, then starts a fresh one with a MAIN
	 * intent and takes its new layout. The 500 ms run lets startup dialogs or page loads be posted
	 * before the caller checks them.
	 */
	void restart() throws Exception {
		Host.app.pause().stop().destroy();
		layout = Host.start(new Intent(Intent.ACTION_MAIN)).get().layout;
		Host.run(500);
	}

	/**
	 * The URL last handed to the WebView, as Robolectric's shadow records it; it shows what was
	 * requested, not what was rendered.
	 */
	String page() {
		return shadowOf(layout.getBrowser()).getLastLoadedUrl();
	}

	/**
	 * Only the latest dialog is checked, so a dialog opened earlier and still showing does not
	 * satisfy it. On failure, the message is the visible screen text.
	 */
	static void assertShowing(Class<? extends Dialog> type) {
		final Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Host.text(), type.isInstance(d) && d.isShowing());
	}
}
