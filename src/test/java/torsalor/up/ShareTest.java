package torsalor.up;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import torsalor.up.sns.ShareList;

import static org.junit.Assert.assertTrue;

/** Chat and share: what one user sends goes over https to the backend stand-in, which keeps it for the other. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	File data;
	String bob;

	@Before
	public void setUp() throws Exception {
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

	/** Text: the chat with bob (upshare://), a message sent, kept by the backend for bob. */
	@Test
	public void sendsText() throws Exception {
		Host.act("intent:android.intent.action.VIEW|upshare://" + bob);
		assertTrue(Host.text(), Host.waitFor(() -> ShareList.dialog != null, 5000));
		Host.act("type:Hi bob;tap:Send");
		assertTrue(Host.text(), Host.waitFor(() -> shares().contains("Hi%20bob"), 10000));
	}

	/** What the backend keeps for bob, all his shares' files in one text. */
	String shares() {
		final StringBuilder sb = new StringBuilder();
		final File[] list = new File(data, "shares/" + bob).listFiles();
		if (list != null) for (File f : list) sb.append(SocialTest.read(f));
		return sb.toString();
	}
}
