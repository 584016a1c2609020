/*
 * Drives the media-card features through the running app in Robolectric. Before each test, setUp
 * starts a backend, registers one user and copies the three sample media onto the emulated SD
 * card, and tearDown stops the backend afterwards. Three of the four tests first build a card
 * through make, then open it as a user would. Their checks cover the zip written under the user's
 * card folder, the viewer's text and dialogs, and the audio player, which is reached by reflection
 * through player. The streaming test instead reads the localhost URL handed to another app and
 * compares its byte ranges with the file on disk.
 */
package torsalor.up;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import torsalor.up.apps.ebook.EboViewer;
import torsalor.up.apps.mdc.MdcMaker;
import torsalor.up.apps.mdc.MdcViewer;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media cards as a user reaches them: the maker, the viewer and its player, a local file streamed to another app, and the
 * cards' password gates. The media in src/test/resources/media: a 3.168 s MP3, a 2 s MP4 and an e-book the app's ebomaker made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MdcTest {

	/**
	 * Emulated external storage; setUp copies the media here so the pickers in make and the
	 * streaming test find them by name.
	 */
	File sd;
	/**
	 * Local path of the user's card folder, where the maker writes NAME.mdc and its saved history
	 * NAME.mdm.
	 */
	File root;
	/**
	 * The registered user's activity; its layout supplies the user id and the browser that load
	 * drives.
	 */
	UpActivity up;

	@Before
	public void setUp() throws Exception {
		// The backend is started before register, and tearDown stops it again after each test.
		Host.startBackend();
		up = Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
		// Files.copy without REPLACE_EXISTING throws if a file of that name is already on the
		// card, so setUp expects a card without these names.
		for (String name : new String[] {"tune.mp3", "clip.mp4", "book.ebo"}) Files.copy(new File("src/test/resources/media", name).toPath(), new File(sd, name).toPath());
		// getMdcRoot gives a URI string; parsing it and taking its path yields a File usable with
		// ZipFile and exists().
		root = new File(Uri.parse(Storage.getMdcRoot(up.layout.user.id)).getPath());
	}

	@After
	public void tearDown() throws Exception {
		// JUnit runs this even after a failing test, so each test's backend is stopped before the
		// next setUp starts one.
		Host.stopBackend();
	}

	@Test
	public void makerMakesACardSavesItsStatusAndReopensItFromHistory() throws Exception {
		make("trip", null);
		try (ZipFile zip = new ZipFile(new File(root, "trip.mdc"))) {
			// The archive must hold exactly four entries for the three picked media; changing what
			// the maker packs changes this count.
			assertEquals(4, zip.size());
		}
		// Saving the history writes trip.mdm next to trip.mdc in root.
		Host.act("tap:dropdown;tap:Save history;tap:close");
		assertTrue(new File(root, "trip.mdm").exists());
		// Clearing empties the maker's list, which the missing clip.mp4 confirms before the
		// history is reopened.
		Host.act("tap:dropdown;tap:Clear");
		assertNull(Host.find("clip.mp4"));
		// Reopening the saved history restores the edited title Tune and the other two items by
		// file name.
		Host.tap("trip.mdm");
		assertTrue(Host.text(), Host.find("Tune") != null && Host.find("clip.mp4") != null && Host.find("book.ebo") != null);
		// The card's name comes back in an editable field, not as a plain label.
		assertTrue(Host.find("trip") instanceof EditText);
		// an item with no picture comes back with none
		Host.act("tap:Generate;tap:confirm");
		// Generating again from the reopened history must still finish within ten seconds.
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The card is ready"), 10000));
	}

	@Test
	public void viewerShowsTheItemsPlaysPausesStopsAndOpensTheBook() throws Exception {
		make("trip", null);
		Host.tap("trip.mdc");
		// The viewer opens asynchronously, so the test polls up to five seconds for it to become
		// the latest dialog.
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MdcViewer, 5000));
		final MdcViewer viewer = (MdcViewer) ShadowDialog.getLatestDialog();
		final String text = Host.text();
		// Items appear in order: the tune's typed title, description and length, the clip's
		// scanned resolution and length, then the book.
		assertTrue(text, text.contains("Tune\nA short tune\nLength\n0:03\nclip\nResolution: 32x32\nLength\n2 s\nbook"));
		Host.tap("Tune");
		// player is null until the viewer has created its MediaPlayer, so the null check must come
		// before isPlaying.
		assertTrue(Host.waitFor(() -> player(viewer) != null && player(viewer).isPlaying(), 5000));
		// the phone's player read the decrypted MP3 from the app's local server
		assertEquals(3168, player(viewer).getDuration());
		Host.tap("Pause");
		// Pause is checked on the shadow's state because isPlaying alone cannot tell paused from
		// stopped.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(viewer)).getState());
		Host.tap("Resume");
		assertTrue(player(viewer).isPlaying());
		Host.tap("Stop");
		// Stop drops the player entirely and removes both the Pause and the Resume button.
		assertTrue(player(viewer) == null && Host.find("Resume") == null && Host.find("Pause") == null);
		Host.tap("book");
		// The book item opens the e-book viewer rather than the audio player.
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EboViewer, 10000));
	}

	@Test
	public void pageStreamsAPickedFileWholeAndInRangesAndRefusesAGoneFile() throws Exception {
		// startHttpMedia is called as a page would; the picker then selects tune.mp3, and OK hands
		// a localhost URL to another app, which Phone.opened records.
		Host.act("js:torsalorUp.startHttpMedia();tap:tune.mp3;tap:OK");
		final String url = Phone.opened.get(Phone.opened.size() - 1).getDataString();
		assertTrue(url, url.startsWith("http://localhost:") && url.endsWith("/tune.mp3"));
		final byte[] tune = Files.readAllBytes(new File(sd, "tune.mp3").toPath());
		final HttpURLConnection range = (HttpURLConnection) new URL(url).openConnection();
		// An inclusive range of 100-199 is 100 bytes; it is answered with 206 and equals
		// copyOfRange from 100 to 200.
		range.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, range.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(tune, 100, 200), range.getInputStream().readAllBytes());
		final HttpURLConnection last = (HttpURLConnection) new URL(url).openConnection();
		// A suffix range: the last 100 bytes of the file.
		last.setRequestProperty("Range", "bytes=-100");
		assertArrayEquals(Arrays.copyOfRange(tune, tune.length - 100, tune.length), last.getInputStream().readAllBytes());
		final HttpURLConnection pastEnd = (HttpURLConnection) new URL(url).openConnection();
		// An end past the file is cut to the last byte, so the body runs from 100 to the end.
		pastEnd.setRequestProperty("Range", "bytes=100-" + (tune.length + 1000));
		assertArrayEquals(Arrays.copyOfRange(tune, 100, tune.length), pastEnd.getInputStream().readAllBytes());
		assertArrayEquals(tune, new URL(url).openStream().readAllBytes());
		// each answered request closes its file
		final String tunePath = new File(sd, "tune.mp3").getCanonicalPath();
		// /proc/self/fd lists this process's open descriptors as links; the check passes once none
		// of them resolves to the tune.
		assertTrue(Host.waitFor(() -> {
			for (File fd : new File("/proc/self/fd").listFiles()) {
				// A descriptor can close between listing and resolving, which makes
				// getCanonicalPath throw; that entry is skipped.
				try {
					if (tunePath.equals(fd.getCanonicalPath())) return false;
				} catch (IOException gone) {
				}
			}
			return true;
		}, 5000));

		final int opened = Phone.opened.size();
		Host.act("js:torsalorUp.startHttpMedia();tap:clip.mp4");
		// The clip is deleted after it is picked but before OK, so the served file is gone when OK
		// is tapped.
		new File(sd, "clip.mp4").delete();
		Host.act("tap:OK");
		assertEquals("Illegal file or file does not exist.", ShadowToast.getTextOfLatestToast());
		// The count is unchanged, so no intent went out for the missing file.
		assertEquals(opened, Phone.opened.size());
	}

	@Test
	public void passwordCardsAskAndOpenOnlyOnTheStaticPassword() throws Exception {
		make("locked", "secret");
		Host.tap("locked.mdc");
		// Runs the app for a second so the password prompt is on screen.
		Host.run(1000);
		assertTrue(Host.text(), Host.text().contains("Type the password"));
		EbookGalleryTest.enter("wrong");
		Host.tap("OK");
		assertTrue(Host.text(), Host.text().contains("Wrong password") && !(ShadowDialog.getLatestDialog() instanceof MdcViewer));
		EbookGalleryTest.enter("secret");
		Host.tap("OK");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MdcViewer, 5000));
		final MdcViewer viewer = (MdcViewer) ShadowDialog.getLatestDialog();
		// the password is part of the media's key
		Host.tap("Tune");
		assertTrue(Host.waitFor(() -> player(viewer) != null && player(viewer).isPlaying(), 5000));
		// The same 3168 ms as the card without a password.
		assertEquals(3168, player(viewer).getDuration());
		Host.back();
		Host.back();

		// A dynamic password card asks for a code from its author rather than a fixed word.
		make("gated", "dynamic");
		Host.tap("gated.mdc");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Ask the author for today's password"), 5000));
		EbookGalleryTest.enter("123456");
		Host.tap("OK");
		assertTrue(Host.text(), Host.text().contains("Wrong password"));
		// OK dismisses the error and Cancel closes the prompt; after a second neither the prompt
		// nor a viewer remains.
		Host.tap("OK");
		Host.tap("Cancel");
		Host.run(1000);
		assertFalse(Host.text(), Host.text().contains("Ask the author"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof MdcViewer);
	}

	/**
	 * Makes NAME.mdc of the SD card's tune, clip and book in the maker, the tune's title, length and description edited,
	 * with no password, the dynamic one or the given static one; the maker stays open on its history.
	 */
	void make(String name, String password) throws Exception {
		load("torsalor:mdcmaker");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof MdcMaker);
		// A close button is present when the maker opens on its history, as after an earlier make;
		// tapping it reaches the form.
		if (Host.find("close") != null) Host.tap("close");
		Host.act("tap:Select file;tap:tune.mp3;tap:clip.mp4;tap:book.ebo;tap:OK");
		// the phone's media scanner gave the lengths and the clip's size
		assertTrue(Host.text(), Host.text().contains("tune.mp3\nTitle\ntune\nLength\n3 s") && Host.text().contains("clip.mp4\nTitle\nclip\nLength\n2 s\nDescription\nResolution: 32x32"));
		// Opens the tune's editor; its visible fields are, in order, title, length and
		// description.
		Host.tap("tune");
		final List<EditText> fields = new ArrayList<EditText>();
		Host.all(Host.front(), EditText.class, fields);
		// Hidden EditTexts are dropped so that indexes 0 to 2 name only the fields on screen.
		fields.removeIf(f -> !f.isShown());
		fields.get(0).setText("Tune");
		fields.get(1).setText("0:03");
		fields.get(2).setText("A short tune");
		// confirm keeps the tune's edits; Settings opens the form for the card's name and
		// password.
		Host.act("tap:confirm;tap:Settings");
		EbookGalleryTest.set("New card", name);
		// null keeps No password, "dynamic" selects the dynamic kind, and any other value is typed
		// and confirmed as the static password.
		if ("dynamic".equals(password)) Host.act("tap:No password;tap:Dynamic password");
		else if (password != null) {
			Host.act("tap:No password;tap:Static password");
			EbookGalleryTest.enter(password);
			Host.tap("confirm");
		}
		// Back leaves the settings; Generate may take several seconds, hence the ten-second wait.
		Host.act("back;tap:Generate");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("The card is ready"), 10000));
		Host.tap("close");
	}

	/** The viewer's audio player, while it has one. */
	static MediaPlayer player(MdcViewer viewer) {
		// Reads the viewer's audioPlayer field, then that object's player field, by reflection.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "audioPlayer"), "player");
	}

	void load(String url) throws Exception {
		// Loads the address in the user's browser through its function object, then runs the app a
		// second so the result appears.
		up.layout.getBrowser().function.load(url);
		Host.run(1000);
	}
}
