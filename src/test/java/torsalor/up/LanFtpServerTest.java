package torsalor.up;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import torsalor.core.utilities.Escape;
import torsalor.up.apps.lanshare.LanDiscovery;
import torsalor.up.apps.lanshare.LanReceiver;
import torsalor.up.service.FTPServerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The FTP server and LAN share as a user reaches them, with clients and a second phone on 127.0.0.x. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanFtpServerTest {

	/**
	 * No closing bracket, so it matches the notification whatever text follows; each test uses it
	 * both to see the server start and to see it gone after the stop.
	 */
	static final String NOTIFICATION = "[notification FTP server started";

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
	}

	@After
	public void tearDown() throws Exception {
		// isStarted is static, so a test that fails before its own stop would otherwise leave the
		// service running into the next test.
		if (FTPServerService.isStarted) Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver_stop;wait:1");
		Host.stopBackend();
	}

	/** Started with a user and password: log in (a wrong password refused), list, fetch, store, folders (by absolute path too), rename, delete, no way out nor removing the root; then stopped. */
	@Test
	public void ftpServerWithPasswordServesTheSdCardUntilStopped() throws Exception {
		Host.register("alice");
		final File sd = Environment.getExternalStorageDirectory();
		Files.write(new File(sd, "a.txt").toPath(), "hello".getBytes());
		// Fields 1 to 3 get the port, user and password before Start; the three-second wait gives
		// the service time to bind the port.
		Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver;type:1:2121;type:2:bob;type:3:secret;tap:Start;wait:3");
		assertTrue(Host.text(), FTPServerService.isStarted && Host.text().contains(NOTIFICATION));

		final FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 2121);
		// The user and the password must both match: a wrong password and a wrong user with the
		// right password are each refused before the correct pair succeeds.
		assertFalse(ftp.login("bob", "wrong"));
		assertFalse(ftp.login("eve", "secret"));
		assertTrue(ftp.login("bob", "secret"));
		// Binary type keeps the 13, 10 bytes stored below unchanged, and passive mode makes the
		// client open the data connection to the server.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		assertTrue(names(ftp.listFiles()).contains("a.txt"));
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("a.txt", got));
		assertEquals("hello", got.toString());
		assertTrue(ftp.makeDirectory("d"));
		assertTrue(ftp.changeWorkingDirectory("d"));
		assertTrue(ftp.storeFile("b.bin", new ByteArrayInputStream(new byte[] {0, 13, 10, 1})));
		// Reading the file back from disk shows the CR LF pair inside the payload arrived as sent.
		assertArrayEquals(new byte[] {0, 13, 10, 1}, Files.readAllBytes(new File(sd, "d/b.bin").toPath()));
		assertTrue(ftp.rename("b.bin", "c.bin"));
		assertTrue(new File(sd, "d/c.bin").isFile() && !new File(sd, "d/b.bin").exists());
		assertTrue(ftp.deleteFile("c.bin"));
		assertFalse(new File(sd, "d/c.bin").exists());
		// A leading slash resolves against the SD card, so "/f" appears as sd/f and not at the
		// device root.
		assertTrue(ftp.makeDirectory("/f") && new File(sd, "f").isDirectory());
		assertFalse(ftp.removeDirectory("/"));
		assertTrue(new File(sd, "a.txt").isFile());
		// The working directory is still d, so one step up reaches the root and a second step must
		// fail.
		assertTrue(ftp.changeToParentDirectory());
		assertFalse(ftp.changeToParentDirectory());
		assertFalse(ftp.changeWorkingDirectory("/.."));
		// This path climbs above the SD card, so the retrieval must be refused.
		assertFalse(ftp.retrieveFile("../" + sd.getParentFile().getName() + "/x", new ByteArrayOutputStream()));
		// d is empty once c.bin is deleted, so removing it succeeds.
		assertTrue(ftp.removeDirectory("d"));
		assertFalse(new File(sd, "d").exists());
		ftp.logout();
		ftp.disconnect();

		Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver_stop;wait:2");
		assertFalse(FTPServerService.isStarted);
		assertFalse(Host.text(), Host.text().contains(NOTIFICATION));
		final FTPClient after = new FTPClient();
		// Only a ConnectException counts as stopped; a successful connect fails the test, and any
		// other exception propagates.
		try {
			after.connect("127.0.0.1", 2121);
			throw new AssertionError("the server still answers");
		} catch (java.net.ConnectException e) {
			// stopped
		}

		// With no user and no password the server takes anonymous logins; tapping the toggle turns
		// writing off, as the "Read only" check shows.
		Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver;type:1:2121;type:2:;type:3:;tap:Read and write;tap:Start;wait:3");
		assertTrue(Host.text(), FTPServerService.isStarted && Host.text().contains("Read only"));
		final FTPClient anonymous = new FTPClient();
		anonymous.connect("127.0.0.1", 2121);
		assertTrue(anonymous.login("anonymous", "x"));
		anonymous.enterLocalPassiveMode();
		final ByteArrayOutputStream read = new ByteArrayOutputStream();
		assertTrue(anonymous.retrieveFile("/a.txt", read));
		assertEquals("hello", read.toString());
		assertFalse(anonymous.storeFile("b.txt", new ByteArrayInputStream(new byte[] {1})));
		assertFalse(anonymous.makeDirectory("e"));
		assertFalse(anonymous.rename("a.txt", "z.txt"));
		assertFalse(anonymous.deleteFile("a.txt"));
		// The disk is checked directly, so a refusal that still wrote something would be caught.
		assertTrue(new File(sd, "a.txt").isFile() && !new File(sd, "b.txt").exists() && !new File(sd, "e").exists());
		anonymous.disconnect();
	}

	/** lan://: Refresh finds bob at 127.0.0.2 (not without Wi-Fi) and bob's finds alice; a file, a photo and an app go to him; carol's file comes with her name in the history and a notification. */
	@Test
	public void lanShareFindsANeighbourSendsToItAndReceivesFromIt() throws Exception {
		Host.register("alice");
		final File sd = Environment.getExternalStorageDirectory();
		Files.write(new File(sd, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(sd, "p.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		// bob.at is the one neighbour address given to the empty LAN; both resources are closed
		// when the block ends.
		try (Neighbour bob = new Neighbour(); java.io.Closeable lan = Phone.emptyLan(LanDiscovery.DISCOVERY_MONITOR_PORT, bob.at)) {
			Host.act("intent:android.intent.action.VIEW|lan://");
			assertTrue(Host.text(), Host.text().contains("Devices on this Wi-Fi that run Up"));
			// The message is prefix, id, slash and name; waitFor polls up to 5000 ms for the app's
			// reply carrying alice's user id.
			bob.send(LanDiscovery.BROARCAST_PREFIX + "7/bob");
			assertTrue(Host.waitFor(() -> bob.replies.contains(LanDiscovery.REPLY_PREFIX + Host.app.get().layout.user.id + "/alice"), 5000));
			// The Refresh broadcast reaches bob's discovery thread, which answers as bob; six
			// seconds give the list time to fill.
			Host.act("back;tap:Refresh;wait:6");
			assertTrue(Host.text() + log(), Host.text().contains("bob"));
			Host.act("tap:bob;tap:Share file;tap:a.txt;tap:OK");
			assertTrue(Host.text(), Host.waitFor(() -> bob.files.containsKey("a.txt"), 10000));
			assertEquals("hello", new String(bob.files.get("a.txt")));
			// serve records each USER argument, so the first sender is the name the app logged in
			// with.
			assertEquals("alice", bob.senders.get(0));
			assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Shared"), 5000));
			Host.act("back;tap:View;tap:bob;tap:Share a photo;result:p.png");
			assertTrue(Host.text(), Host.waitFor(() -> bob.files.containsKey("p.png"), 10000));
			Host.act("wait:1;back;tap:View;tap:bob;tap:Share an installed app;wait:1;tap:Up Browser");
			// a.txt, p.png and the app's package make three entries in files.
			assertTrue(Host.text() + log(), Host.waitFor(() -> bob.files.size() == 3, 10000));

			final FTPClient from = new FTPClient();
			from.connect(InetAddress.getByName("127.0.0.1"), LanReceiver.SERVER_PORT, bob.at, 0);
			assertTrue(from.login("carol", "carol"));
			assertTrue(from.storeFile("hi.txt", new ByteArrayInputStream("hi".getBytes())));
			// A name that climbs out of the share folder must be refused.
			assertFalse(from.storeFile("../out.txt", new ByteArrayInputStream("x".getBytes())));
			from.disconnect();
			assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("[notification New share received: 1 new share(s) from carol]"), 5000));
			Host.act("intent:android.intent.action.VIEW|torsalor:lansharehistory");
			assertTrue(Host.text(), Host.text().contains("carol") && Host.text().contains("hi.txt"));

			((android.net.wifi.WifiManager) Host.app.get().getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
			// Wi-Fi was turned off just above, so Refresh must show the connect prompt and not
			// search.
			Host.act("tap:Refresh");
			assertTrue(Host.text(), Host.text().contains("Connect to Wi-Fi to share on the LAN"));
		}
	}

	/** A second phone at 127.0.0.2: it answers the discovery as bob and takes files as LanReceiver does. */
	static class Neighbour implements AutoCloseable {

		/**
		 * Every Neighbour socket binds here, so the app sees a peer apart from its own 127.0.0.1.
		 */
		final InetAddress at = InetAddress.getByName("127.0.0.2");
		/**
		 * Created unbound because address reuse can only be set before bind.
		 */
		final DatagramSocket discovery = new DatagramSocket(null);
		final ServerSocket receiver = new ServerSocket(LanReceiver.SERVER_PORT, 5, at);
		/**
		 * Keyed by the STOR argument; concurrent because the accept thread writes it while the
		 * test thread polls it.
		 */
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		final List<String> senders = new CopyOnWriteArrayList<String>();
		final List<String> replies = new CopyOnWriteArrayList<String>();

		Neighbour() throws Exception {
			discovery.setReuseAddress(true);
			discovery.bind(new InetSocketAddress(at, LanDiscovery.DISCOVERY_MONITOR_PORT));
			// Each datagram is unescaped; replies are kept for the test, and broadcasts are
			// answered as bob (id 7) at the sender's address on the monitor port. The loop ends
			// when close makes receive throw.
			new Thread(() -> {
				try {
					while (true) {
						// A fresh 2048-byte buffer each time; a longer datagram would be cut at
						// 2048 bytes.
						final DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
						discovery.receive(p);
						final String message = Escape.unescape(new String(p.getData(), 0, p.getLength()));
						if (message.startsWith(LanDiscovery.REPLY_PREFIX)) replies.add(message);
						if (!message.startsWith(LanDiscovery.BROARCAST_PREFIX)) continue;
						final byte[] reply = Escape.escape(LanDiscovery.REPLY_PREFIX + "7/bob").getBytes();
						discovery.send(new DatagramPacket(reply, reply.length, p.getAddress(), LanDiscovery.DISCOVERY_MONITOR_PORT));
					}
				} catch (Exception e) {
					// closed
				}
			}).start();
			// Connections are served one at a time; close makes accept throw and ends the thread.
			new Thread(() -> {
				try {
					while (true) {
						try (Socket c = receiver.accept()) {
							serve(c);
						}
					}
				} catch (Exception e) {
					// closed
				}
			}).start();
		}

		/** Sends a discovery message to the app's monitor port, as bob's Refresh does. */
		void send(String message) throws Exception {
			// Escaped as the app's own messages are, and sent from bob's socket so the source is
			// 127.0.0.2.
			final byte[] data = Escape.escape(message).getBytes();
			discovery.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), LanDiscovery.DISCOVERY_MONITOR_PORT));
		}

		/**
		 * Acts as the app's receiver in active mode: it reads control lines, connects out for each
		 * STOR and sends one reply per line.
		 */
		void serve(Socket c) throws Exception {
			final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
			final Writer out = new OutputStreamWriter(c.getOutputStream(), "ISO-8859-1");
			InetSocketAddress data = null;
			out.write("200 Welcome\r\n");
			out.flush();
			for (String line; (line = in.readLine()) != null;) {
				// Math.min keeps substring in range for a bare verb: "QUIT" has length 4 and verb
				// length + 1 is 5, so arg is "".
				final String verb = line.split(" ")[0].toUpperCase(), arg = line.substring(Math.min(line.length(), verb.length() + 1));
				if (verb.equals("USER")) senders.add(Escape.unescape(arg));
				if (verb.equals("PORT")) {
					final String[] n = arg.split(",");
					data = new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3], Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
				}
				if (verb.equals("STOR")) {
					// The 150 reply goes first so the client starts waiting on its PORT socket;
					// readAllBytes then reads until the client closes the data connection.
					out.write("150 Data socket ready\r\n");
					out.flush();
					try (Socket d = new Socket()) {
						d.bind(new InetSocketAddress(at, 0));
						d.connect(data);
						files.put(arg, d.getInputStream().readAllBytes());
					}
				}
				// USER and PASS both get 230, so any login is accepted; unknown verbs get 502 and
				// the loop carries on.
				out.write(verb.equals("USER") || verb.equals("PASS") ? "230 Access granted\r\n" : verb.equals("CWD") ? "250 CWD successful\r\n"
					: verb.equals("PORT") ? "200 PORT OK\r\n" : verb.equals("STOR") ? "226 Transmission complete\r\n"
					: verb.equals("QUIT") ? "221 Goodbye\r\n" : "502 Command not recognized\r\n");
				out.flush();
				// Returning lets the caller's try-with-resources close the control socket.
				if (verb.equals("QUIT")) return;
			}
		}

		@Override
		public void close() throws Exception {
			// Closing the sockets makes the blocked receive and accept throw, which ends both
			// threads.
			discovery.close();
			receiver.close();
		}
	}

	/** The app's log on the SD card, to tell why a step failed. */
	static String log() throws Exception {
		final StringBuilder text = new StringBuilder("\n--- log ---\n");
		// The log folder comes as a URI and is turned into a file path; listFiles gives null if
		// the folder is missing, and then only the header is returned.
		final File[] files = new File(android.net.Uri.parse(torsalor.up.storage.Storage.getLogDir(Host.app.get().layout.user.id)).getPath()).listFiles();
		if (files != null) for (File f : files) text.append(new String(Files.readAllBytes(f.toPath())));
		return text.toString();
	}

	/**
	 * Turns a listing into its entry names so a membership check can run on them.
	 */
	static java.util.List<String> names(FTPFile[] files) {
		final java.util.List<String> names = new java.util.ArrayList<String>();
		for (FTPFile f : files) names.add(f.getName());
		return names;
	}
}
