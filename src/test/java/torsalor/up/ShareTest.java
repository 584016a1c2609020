package torsalor.up;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import torsalor.core.utilities.Utilities;
import torsalor.up.sns.AudioPlayerDialog;
import torsalor.up.sns.FingerDrawingView;
import torsalor.up.sns.ShareList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat and share: what alice sends goes over https to the backend stand-in, which keeps it for her friend bob. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	File data;
	String bob;

	@Before
	public void setUp() throws Exception {
		// a new process: no chat open from the last test
		ShareList.dialog = null;
		data = new File("target/backend-share-" + System.nanoTime());
		Host.startBackend(data);
		Host.register("bob");
		bob = Host.app.get().layout.user.id;
		Host.app.pause().stop().destroy();
		Host.register("alice");
		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends;tap:newwindow;tap:Add by name;type:bob;tap:confirm;wait:2;back");
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** Text: the chat with bob (upshare://), a message with a smiley, kept by the backend for bob. */
	@Test
	public void sendsTextWithSmiley() throws Exception {
		chat();
		Host.act("type:Hi bob;tap:smiley01;tap:smiley05;tap:Send");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("Hi%20bob") && shares().contains("smiley05"), 10000));
	}

	/** A link from a page's script, an app and a message from other apps' SHARE intents (the last through the friend picker). */
	@Test
	public void sendsFromPagesAndOtherApps() throws Exception {
		Host.act("js:torsalorUp.shareLink(Up news,http://up.example/news.html,,bob);wait:1;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("type%3D0%3Bpath%3Dhttp%253A//up.example/news.html"), 10000));
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=3,shareto=" + bob + ",sharelink=torsalor://up3.example/app.html,sharetitle=Up app");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("type%3D6%3Bpath%3Dtorsalor%253A//up3.example/app.html"), 10000));
		Host.act("intent:torsalor.up.apps.SHARE||sharemode=1,sharemessage=hello;wait:1;tap:bob;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("message=hello"), 10000));
	}

	/**
	 * Files: two in one share (one form, closed after the last), a photo from the album and an installed app's
	 * package; bob's phone then gets them when he opens the chat with alice, the pictures downloaded, and the backend
	 * lists them no more.
	 */
	@Test
	public void sendsFilesThatBobReceives() throws Exception {
		final String alice = Host.app.get().layout.user.id;
		final File sdcard = Environment.getExternalStorageDirectory();
		Files.write(new File(sdcard, "a.txt").toPath(), "hello".getBytes());
		Files.copy(new File("stubs/backend/www/password.png").toPath(), new File(sdcard, "x.png").toPath());
		Files.copy(new File("stubs/backend/www/password.png").toPath(), new File(sdcard, "y.png").toPath());
		chat();
		Host.act("install:com.example.notes;tap:File;tap:File;tap:a.txt;tap:x.png;tap:OK;wait:2;tap:File;tap:Album;result:y.png;wait:2");
		Host.act("tap:File;tap:Share an installed app;wait:2;tap:com.example.notes;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("base.apk"), 10000));
		final File x = new File(data, "files/shares/" + serverId("x.png") + "/" + Utilities.md5("x.png", true) + ".png");
		assertEquals(new File(sdcard, "x.png").length(), x.length());
		assertEquals("hello", SocialTest.read(new File(x.getParentFile(), Utilities.md5("a.txt", true) + ".txt")));

		Host.app.pause().stop().destroy();
		Host.start(new Intent(Intent.ACTION_MAIN));
		Host.act("type:bob;pattern:0,1,2,5,8;tap:Log in;wait:3;intent:android.intent.action.VIEW|upshare://" + alice + ";wait:5");
		assertTrue(Host.text(), Host.text().contains("[notification New share received: 3 new share(s) from alice]"));
		assertTrue(shares(), Host.waitFor(() -> shares().split("toDate=").length == 4, 5000));
		assertTrue(find(new File(sdcard, ".UpBrowser/" + bob + "/share"), Utilities.md5("y.png", true) + ".png"));
	}

	/** Audio, a quick photo and a quick video held on their buttons (the phone's microphone and camera), a finger drawing. */
	@Test
	public void sendsAudioPhotoVideoAndDrawing() throws Exception {
		chat();
		Host.act("tap:Audio");
		Host.hold("sent you a sound");
		// the sound sent plays in the chat: the phone's player knows the recorder's AMR
		Host.run(2000);
		Host.tap("voice");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof AudioPlayerDialog
			&& ((MediaPlayer) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "player")).isPlaying());
		Host.back();
		Host.act("tap:Quick photo");
		Host.hold("sent you a photo");
		Host.act("wait:1;tap:confirm;tap:Quick video");
		Host.hold("sent you a video");
		Host.act("wait:1;tap:confirm;tap:Finger drawing");
		Host.touch(Host.first(Host.front(), FingerDrawingView.class), 20, 20, 100, 100, 150, 60);
		Host.act("tap:Send");
		assertTrue(Host.text(), Host.waitFor(() -> new File(data, "files/shares").list().length == 4, 10000));
		for (String type : new String[] {"2", "3", "4", "5"}) assertTrue(shares(), shares().contains("type%3D" + type));
		for (String ext : new String[] {".amr", ".jpg", ".mp4"}) assertTrue(find(new File(data, "files/shares"), ext));
	}

	/** A share the backend refuses shows its reply, one that can't reach it the app's error; a page can't share with its user. */
	@Test
	public void refusedShares() throws Exception {
		final File user = new File(data, "users/" + Host.app.get().layout.user.id + ".properties");
		Files.write(user.toPath(), SocialTest.read(user).replace("password=01258", "password=99999").getBytes("UTF-8"));
		chat();
		Host.act("type:Hi bob;tap:Send;wait:3");
		assertTrue(Host.text(), Host.text().contains("Wrong name or password.") && Host.text().contains("X\u00a0"));
		assertEquals("", shares());
		Host.stopBackend();
		Host.act("tap:close;type:Hi again;tap:Send;wait:3");
		assertTrue(Host.text(), Host.text().contains("Something went wrong"));
		Host.act("back;back;js:torsalorUp.shareMessage(Hi me,alice)");
		assertTrue(Host.waitFor(() -> "Can not send message to yourself!".equals(ShadowToast.getTextOfLatestToast()), 3000));
	}

	void chat() throws Exception {
		Host.act("intent:android.intent.action.VIEW|upshare://" + bob);
		assertTrue(Host.text(), Host.waitFor(() -> ShareList.dialog != null, 5000));
	}

	/** What the backend keeps for bob: all his shares' files in one text. */
	String shares() {
		final StringBuilder sb = new StringBuilder();
		final File[] list = new File(data, "shares/" + bob).listFiles();
		if (list != null) for (File f : list) sb.append(SocialTest.read(f));
		return sb.toString();
	}

	/** The backend's id of the share with the file. */
	String serverId(String name) {
		for (File f : new File(data, "shares/" + bob).listFiles()) if (SocialTest.read(f).contains(name)) return f.getName().replace(".properties", "");
		return null;
	}

	/** Whether a file under the folder has a name that ends so. */
	static boolean find(File folder, String end) {
		final File[] files = folder.listFiles();
		if (files != null) for (File f : files) if (f.getName().endsWith(end) || find(f, end)) return true;
		return false;
	}
}
