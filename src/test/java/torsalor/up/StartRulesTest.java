/*
 * Checks two refusals that come before any account exists. With external storage reported as
 * removed, the activity shows only an error alert and finishes once OK is clicked. With storage
 * mounted, the login dialog turns away an empty name and a short pattern. No backend is started in
 * this class, so both refusals must come from the dialog's own checks.
 */
package torsalor.up;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import torsalor.up.user.LoginDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the start rests on: the SD card check and the login dialog's own checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRulesTest {

	@Test
	public void withoutSdCardOnlyAnErrorShowsAndOkQuits() {
		// This is set before the activity is built because the storage check has already run by
		// the time setup() returns. A null layout afterwards shows that no main screen was built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final UpActivity activity = Robolectric.buildActivity(UpActivity.class).setup().get();
		final AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_sdcard_notfound), shadowOf(alert).getMessage().toString());
		assertNull(activity.layout);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handling goes through the main looper, so idling it runs that work before
		// isFinishing is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginDialogRefusesAnEmptyNameAndAShortPatternWithoutAsking() throws Exception {
		Host.mountSdCard();
		Robolectric.buildActivity(UpActivity.class).setup().visible();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		Host.pattern(0, 1, 2, 5);
		Host.tap("Log in");
		assertTrue(Host.text(), Host.text().contains("That name is too short"));
		Host.back();
		// A name is given this time, so the refusal that follows is due to the pattern of three
		// points.
		Host.type("bob");
		Host.pattern(0, 1, 2);
		Host.tap("Log in");
		assertTrue(Host.text(), Host.text().contains("That pattern is too simple"));
	}
}
