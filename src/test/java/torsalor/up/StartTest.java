/*
 * Walks one account through the whole start against a backend that is started before the test and
 * stopped after it. The account is first refused for its name and then registered. The test passes
 * the SexAndAge and UpHelp dialogs, waits for the UpStart splash to close and for the home page,
 * then rebuilds the activity twice. The second run must log in with the pattern, and the third
 * reaches home with no input at all. Each step waits with a timeout on the dialog or page it
 * expects, and a failing check prints the screen text.
 */
package torsalor.up;

import android.app.Dialog;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torsalor.up.storage.Storage;
import torsalor.up.user.LoginDialog;
import torsalor.up.user.SexAndAge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as a user goes through it: login dialog, registration, welcome, splash and home; then logging in again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * The page the browser must last have loaded before the start counts as finished.
	 */
	static final String HOME = "file:///android_asset/index.html";

	/**
	 * Replaced by a new controller for each of the three runs, and page() always reads the current
	 * one.
	 */
	ActivityController<UpActivity> app;

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
		Host.mountSdCard();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void registersLogsInAndStartsAtHome() throws Exception {
		app = Robolectric.buildActivity(UpActivity.class).setup().visible();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);

		// The dot in the name is what gets it refused. Back then returns to the dialog for a valid
		// try.
		Host.type("bad.name");
		Host.pattern(0, 1, 2, 5);
		Host.tap("Register");
		assertTrue(Host.text(), Host.text().contains("That name is not allowed"));
		Host.back();

		Host.type("alice");
		Host.pattern(0, 1, 2, 5, 8);
		Host.tap("Register");
		// Waits up to ten seconds for registration to bring up SexAndAge.
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SexAndAge, 10000));
		Host.tap("OK");
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpHelp, 5000));
		Host.back();
		assertTrue(Host.text(), Host.waitFor(() -> HOME.equals(page()), 10000));
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpStart);
		// The splash must close by itself. After that, the cartoon progress, the first menu item
		// and a stored start-up picture for the new user id must all exist.
		assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertTrue(app.get().layout.cartoonProgress.isShown());
		assertTrue(app.get().layout.menu.getItemInCurrentView(0, 0) != null);
		assertTrue(Storage.getStartUpPic(app.get().layout.user.id) != null);
		Host.screenshot(new File("target/start-home.png"));
		// Ends the first run; the backend keeps running, so the account is still there for the
		// next run.
		app.pause().stop().destroy();

		app = Robolectric.buildActivity(UpActivity.class).setup().visible();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		// No name is typed, and a pattern other than the registered one must end in the backend's
		// wrong-name-or-password reply.
		Host.pattern(0, 3, 6, 7);
		Host.tap("Log in");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Wrong name or password."), 10000));
		Host.back();
		Host.pattern(0, 1, 2, 5, 8);
		// Ticking automatic login here is what lets the third run reach home without the dialog.
		Host.tap("Log in automatically");
		Host.tap("Log in");
		assertTrue(Host.text(), Host.waitFor(() -> HOME.equals(page()), 10000));
		app.pause().stop().destroy();

		// Kept so that the third run's UpStart can be told apart from a dialog left over from the
		// second run.
		final Dialog before = ShadowDialog.getLatestDialog();
		app = Robolectric.buildActivity(UpActivity.class).setup().visible();
		assertTrue(Host.waitFor(() -> HOME.equals(page()), 10000));
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof UpStart);
		assertEquals("alice", app.get().layout.user.name);
	}

	/**
	 * Gives null while no browser exists yet, so the waitFor conditions can poll this before the
	 * page appears.
	 */
	String page() {
		return app.get().layout.getBrowser() == null ? null : shadowOf(app.get().layout.getBrowser()).getLastLoadedUrl();
	}
}
