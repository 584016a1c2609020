package torsalor.up;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.up.sns.ShareList;
import torsalor.up.sns.ShareManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The share manager and receiving in the background: bob's phone gets what is sent to him (by alice, or by the team). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareReceiveTest {

	File data;
	String bob;

	@Before
	public void setUp() throws Exception {
		data = new File("target/backend-receive-" + System.nanoTime());
		Host.startBackend(data);
		Host.register("bob");
		bob = Host.app.get().layout.user.id;
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** Share manager: alice's conversations with their last share; one opens the chat, and her reply becomes the last. */
	@Test
	public void managerOpensAndReplies() throws Exception {
		aliceSendsHi();
		Host.act("intent:android.intent.action.VIEW|upshare://");
		assertTrue(Host.text(), Host.waitFor(() -> ShareManager.dialog != null && Host.text().contains("Hi bob"), 5000));
		Host.act("tap:bob");
		assertTrue(Host.text(), Host.waitFor(() -> ShareList.dialog != null, 5000));
		Host.act("type:Again;tap:Send;wait:3;back");
		assertTrue(Host.text(), ShareList.dialog == null && Host.text().contains("Again") && !Host.text().contains("Hi bob"));
	}

	/** Bob's phone polls when he logs in: the share is stored and done, alice becomes a contact, and her notification opens the chat. */
	@Test
	public void receivesAndNotificationOpensChat() throws Exception {
		final String alice = aliceSendsHi();
		Host.app.pause().stop().destroy();
		Host.start(new Intent(Intent.ACTION_MAIN));
		Host.act("type:bob;pattern:0,1,2,5,8;tap:Log in");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("[notification New share received: 1 new share(s) from alice]"), 10000));
		assertTrue(SocialTest.read(new File(data, "friends/" + bob + "/" + alice + ".properties")).contains("groupname=contact"));
		assertTrue(SocialTest.read(new File(data, "shares/" + bob).listFiles()[0]).contains("toDate="));
		Host.act("notification:from alice");
		assertTrue(Host.text(), Host.waitFor(() -> ShareList.dialog != null && Host.text().contains("Hi bob"), 5000));
		assertFalse(Host.text(), Host.text().contains("from alice]"));
	}

	/** BOOT_COMPLETED polls at once; from a friend (the team, a contact since the welcome) the count goes up; [NO_NOTIFY] stores without notifying, [SILENT_NOTIFY] notifies without sound. */
	@Test
	public void bootPollsAndPrefixes() throws Exception {
		final File quiet = incoming("[NO_NOTIFY]quiet");
		Host.act("broadcast:android.intent.action.BOOT_COMPLETED");
		assertTrue(Host.waitFor(() -> SocialTest.read(quiet).contains("toDate="), 5000));
		Host.run(1000);
		assertTrue(Host.text(), Host.text().contains("1 new share(s) from Up team"));
		incoming("[SILENT_NOTIFY]hush");
		Host.act("broadcast:android.intent.action.BOOT_COMPLETED");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("3 new share(s) from Up team"), 5000));
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification n = manager.getActiveNotifications()[0].getNotification();
		assertEquals("torsalor_silent", n.getChannelId());
	}

	/** TIME_TICK polls only once ten minutes have passed since the last poll; a clock set (TIME_SET) polls at once, and two shares of one poll keep their links. */
	@Test
	public void tickWaitsClockSetPolls() throws Exception {
		final File hello = incoming("hello", "type=0;path=http%3A//a.example/;title=a;");
		incoming("world", "type=0;path=http%3A//b.example/;title=b;");
		Host.act("broadcast:android.intent.action.TIME_TICK;wait:2");
		assertFalse(SocialTest.read(hello).contains("toDate="));
		Host.act("broadcast:android.intent.action.TIME_SET");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("3 new share(s) from Up team"), 5000));
		try (Cursor c = Host.app.get().layout.user.getDatabase().rawQuery("SELECT _id FROM shareAttachments", null)) {
			assertEquals(2, c.getCount());
		}
	}

	/** An unknown sender is added as a contact first: the team (a name with a space), deleted from the friends, comes back with its notice. */
	@Test
	public void unknownSenderBecomesContact() throws Exception {
		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends;wait:2");
		Host.hold("Up team");
		Host.act("tap:Delete;tap:confirm;wait:2;back");
		final File team = new File(data, "friends/" + bob + "/100.properties");
		assertFalse(team.exists());
		incoming("welcome back");
		Host.act("broadcast:android.intent.action.BOOT_COMPLETED");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("2 new share(s) from Up team"), 5000));
		assertTrue(SocialTest.read(team).contains("groupname=contact"));
	}

	/** A failing poll: with the backend down the manager shows the weak network over the conversations it keeps; its retry polls again. */
	@Test
	public void failingPollRetries() throws Exception {
		Host.stopBackend();
		incoming("again");
		Host.act("intent:android.intent.action.VIEW|upshare://");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains(TorsalorLanguage.MESSAGE_WEAK_NETWORK) && Host.text().contains("Welcome to Up"), 10000));
		Host.startBackend(data);
		Host.act("tap:" + TorsalorLanguage.MESSAGE_WEAK_NETWORK);
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("2 new share(s) from Up team") && Host.text().contains("again"), 10000));
	}

	/** On the same phone, alice registers, adds bob and sends him "Hi bob" in the chat; her id. */
	String aliceSendsHi() throws Exception {
		Host.app.pause().stop().destroy();
		Host.register("alice");
		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends;tap:newwindow;tap:Add by name;type:bob;tap:confirm;wait:2;back");
		Host.act("intent:android.intent.action.VIEW|upshare://" + bob);
		assertTrue(Host.text(), Host.waitFor(() -> ShareList.dialog != null, 5000));
		Host.act("type:Hi bob;tap:Send;wait:3;back");
		return Host.app.get().layout.user.id;
	}

	/** A share the backend keeps for bob from the team (id 100), as its notices come, with the attachment lines; the stand-in's file for it. */
	File incoming(String message, String... attachments) throws Exception {
		final long id = System.nanoTime();
		final Properties share = new Properties();
		for (String[] kv : new String[][] {{"serverId", "" + id}, {"serverPath", "http://up2.host.example/shares/" + id}, {"clientId", "100_" + id + "_0"},
			{"sessionId", ""}, {"fromId", "100"}, {"fromName", "Up team"}, {"fromDate", "" + System.currentTimeMillis()}, {"message", message},
			{"attachments", Escape.escape(String.join("\r\n", attachments))}}) share.setProperty(kv[0], kv[1]);
		final File f = new File(data, "shares/" + bob + "/" + id + ".properties");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			share.store(out, null);
		}
		return f;
	}
}
