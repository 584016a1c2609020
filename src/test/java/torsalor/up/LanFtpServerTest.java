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

	static final String NOTIFICATION = "[notification FTP server started";

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
	}

	@After
	public void tearDown() throws Exception {
		if (FTPServerService.isStarted) Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver_stop;wait:1");
		Host.stopBackend();
	}

	/** Started with a user and password: log in (a wrong password refused), list, fetch, store, folders, rename, delete, no way out; then stopped. */
	@Test
	public void ftpServerWithPasswordServesTheSdCardUntilStopped() throws Exception {
		Host.register("alice");
		final File sd = Environment.getExternalStorageDirectory();
		Files.write(new File(sd, "a.txt").toPath(), "hello".getBytes());
		Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver;type:1:2121;type:2:bob;type:3:secret;tap:Start;wait:3");
		assertTrue(Host.text(), FTPServerService.isStarted && Host.text().contains(NOTIFICATION));

		final FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 2121);
		assertFalse(ftp.login("bob", "wrong"));
		assertFalse(ftp.login("eve", "secret"));
		assertTrue(ftp.login("bob", "secret"));
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		assertTrue(names(ftp.listFiles()).contains("a.txt"));
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("a.txt", got));
		assertEquals("hello", got.toString());
		assertTrue(ftp.makeDirectory("d"));
		assertTrue(ftp.changeWorkingDirectory("d"));
		assertTrue(ftp.storeFile("b.bin", new ByteArrayInputStream(new byte[] {0, 13, 10, 1})));
		assertArrayEquals(new byte[] {0, 13, 10, 1}, Files.readAllBytes(new File(sd, "d/b.bin").toPath()));
		assertTrue(ftp.rename("b.bin", "c.bin"));
		assertTrue(new File(sd, "d/c.bin").isFile() && !new File(sd, "d/b.bin").exists());
		assertTrue(ftp.deleteFile("c.bin"));
		assertFalse(new File(sd, "d/c.bin").exists());
		assertTrue(ftp.changeToParentDirectory());
		assertFalse(ftp.changeToParentDirectory());
		assertFalse(ftp.changeWorkingDirectory("/.."));
		assertFalse(ftp.retrieveFile("../" + sd.getParentFile().getName() + "/x", new ByteArrayOutputStream()));
		assertTrue(ftp.removeDirectory("d"));
		assertFalse(new File(sd, "d").exists());
		ftp.logout();
		ftp.disconnect();

		Host.act("intent:android.intent.action.VIEW|torsalor:ftpserver_stop;wait:2");
		assertFalse(FTPServerService.isStarted);
		assertFalse(Host.text(), Host.text().contains(NOTIFICATION));
		final FTPClient after = new FTPClient();
		try {
			after.connect("127.0.0.1", 2121);
			throw new AssertionError("the server still answers");
		} catch (java.net.ConnectException e) {
			// stopped
		}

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
		assertTrue(new File(sd, "a.txt").isFile() && !new File(sd, "b.txt").exists() && !new File(sd, "e").exists());
		anonymous.disconnect();
	}

	static java.util.List<String> names(FTPFile[] files) {
		final java.util.List<String> names = new java.util.ArrayList<String>();
		for (FTPFile f : files) names.add(f.getName());
		return names;
	}
}
