/*
 * Tests browsing shared folders over SMB and FTP against local servers that Servers starts in a
 * new directory for each test. Each test seeds files on the server side and drives the app through
 * Host. It then checks both what the listing shows and the bytes that land on the other side.
 * Downloads go to the external storage directory, and uploads come from it. Every network result
 * is awaited with Host.waitFor, because transfers and listings finish asynchronously.
 */
package torsalor.up;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shared folders (SMB) and the FTP client against Samba and vsftpd on 127.0.0.1: listing, errors and every file operation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmbFtpTest {

	/**
	 * External storage directory where downloads land and uploads are taken from; it is read only
	 * after register.
	 */
	File sd;
	/**
	 * 1500 bytes from a Random seeded with 1, so every run compares the same content, and the size
	 * is large enough for listings to show a k unit.
	 */
	byte[] big;

	@Before
	public void setUp() throws Exception {
		Host.startBackend();
		// A nanoTime-named directory keeps each test's server files apart from earlier runs.
		assertTrue(Servers.start(new File("target/servers-" + System.nanoTime())));
		big = new byte[1500];
		new Random(1).nextBytes(big);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
		Servers.stop();
	}

	@Test
	public void smbListsDownloadsAndChangesAShare() throws Exception {
		Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
		final File docs = new File(Servers.share, "docs");
		new File(docs, "sub").mkdirs();
		Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(docs, "b.bin").toPath(), big);

		Host.open("smb://");
		Host.act("type:127.0.0.1;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("+ share/"), 10000));
		Host.open("smb://127.0.0.1/share/docs/");
		// Listings show a leading + for folders and - for files, followed by the size: the
		// 1500-byte file is expected as 2k and the 5-byte file as a plain 5.
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("- b.bin 2k"), 10000));
		assertTrue(Host.text(), Host.text().contains("+ sub/") && Host.text().contains("- a.txt 5"));
		Host.open("smb://127.0.0.1/share/docs/nope.txt");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("File not found on the shared folder"), 10000));
		Host.back();

		Host.open("smb://127.0.0.1/share/docs/b.bin");
		// The two OK taps confirm the download and its destination before the finish notice is
		// awaited.
		Host.act("tap:OK;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Download finished, tap to open"), 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(sd, "b.bin").toPath()));
		Host.back();
		// Removed so the later multi-file wait, which checks b.bin's length, can only pass after a
		// fresh download.
		new File(sd, "b.bin").delete();
		// A listing opened as the first page of an automatic login keeps its menu, though the home page loads behind it.
		Host.app.pause().stop().destroy();
		Host.start(new Intent(Intent.ACTION_MAIN));
		// Logs in with a pattern and auto-login ticked, so the next start skips the login dialog.
		Host.act("pattern:0,1,2,5,8;tap:Log in automatically;tap:Log in;wait:2");
		Host.app.pause().stop().destroy();
		Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("smb://127.0.0.1/share/docs/")));
		// Passes only once no dialog is showing and the listing is drawn, which proves the listing
		// kept its place over the home page.
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing())
			&& Host.text().contains("- b.bin 2k"), 10000));
		// The empty first argument opens the menu without a link, so the action applies to the
		// listing as a whole; Rename below passes a link instead.
		Host.choose("", "Download");
		Host.act("tap:a.txt;tap:b.bin;tap:OK;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(sd, "a.txt").exists() && new File(sd, "b.bin").length() == big.length, 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(sd, "b.bin").toPath()));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(sd, "a.txt").toPath()));
		Host.back();

		// The share's own root takes uploads and new folders; a read-only share refuses them.
		Files.write(new File(sd, "u1.txt").toPath(), "one".getBytes());
		Files.write(new File(sd, "u2.bin").toPath(), big);
		Host.open("smb://127.0.0.1/share/");
		Host.choose("", "Upload");
		Host.act("tap:u1.txt;tap:u2.bin;tap:OK");
		// The upload is awaited by file length, because the file exists before all 1500 bytes have
		// arrived.
		assertTrue(Host.text(), Host.waitFor(() -> new File(Servers.share, "u2.bin").length() == big.length, 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(Servers.share, "u2.bin").toPath()));
		assertArrayEquals("one".getBytes(), Files.readAllBytes(new File(Servers.share, "u1.txt").toPath()));
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("- u1.txt 3"), 10000));
		Host.choose("", "New folder");
		Host.act("type:made;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(Servers.share, "made").isDirectory() && Host.text().contains("+ made/"), 10000));
		// Rename targets one entry by long-pressing its link.
		Host.choose("link,smb://127.0.0.1/share/u1.txt", "Rename");
		Host.act("type:renamed.txt;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(Servers.share, "renamed.txt").isFile() && Host.text().contains("- renamed.txt 3"), 10000));
		assertFalse(new File(Servers.share, "u1.txt").exists());
		Host.choose("", "Delete");
		// The selection mixes a folder and files; the a.txt check afterwards shows that the delete
		// stayed inside the share root.
		Host.act("tap:made;tap:renamed.txt;tap:u2.bin;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> !new File(Servers.share, "made").exists() && !new File(Servers.share, "u2.bin").exists()
			&& !new File(Servers.share, "renamed.txt").exists() && !Host.text().contains("made/"), 10000));
		assertTrue(new File(docs, "a.txt").exists());

		Host.open("smb://127.0.0.1/readonly/");
		Host.choose("", "New folder");
		Host.act("type:nope;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Permission denied by the shared folder"), 10000));
		// A refused create must leave nothing on disk as well as show the error.
		assertFalse(new File(Servers.share, "nope").exists());
	}

	@Test
	public void ftpListsDownloadsAndChangesAFolder() throws Exception {
		Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
		final File pub = new File(Servers.ftp, "pub");
		new File(pub, "sub").mkdirs();
		Files.write(new File(pub, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(pub, "b.bin").toPath(), big);
		// vsftpd runs on a port chosen by Servers, so every FTP URL carries it.
		final String at = "ftp://127.0.0.1:" + Servers.ftpPort;

		Host.open("ftp://");
		Host.act("type:127.0.0.1;type:2:" + Servers.ftpPort + ";tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("+ pub/"), 10000));
		Host.open(at + "/pub/");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("- b.bin 2k"), 10000));
		assertTrue(Host.text(), Host.text().contains("+ sub/") && Host.text().contains("- a.txt 5"));
		Host.open(at + "/pub/nope.txt");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("File not found on the FTP server"), 10000));
		Host.back();

		Host.open(at + "/pub/b.bin");
		Host.act("tap:OK;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Download finished, tap to open"), 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(sd, "b.bin").toPath()));
		Host.back();
		// Deleted for the same reason as in the SMB test: the later length check must wait for a
		// new copy.
		new File(sd, "b.bin").delete();
		Host.open(at + "/pub/");
		Host.choose("", "Download");
		Host.act("tap:a.txt;tap:b.bin;tap:OK;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(sd, "a.txt").exists() && new File(sd, "b.bin").length() == big.length, 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(sd, "b.bin").toPath()));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(sd, "a.txt").toPath()));
		Host.back();

		Files.write(new File(sd, "u1.txt").toPath(), "one".getBytes());
		Files.write(new File(sd, "u2.bin").toPath(), big);
		// There is no open call here: the upload goes to the listing still showing after BACK,
		// which the checks expect to be /pub/.
		Host.choose("", "Upload");
		Host.act("tap:u1.txt;tap:u2.bin;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(pub, "u2.bin").length() == big.length && Host.text().contains("- u1.txt 3"), 10000));
		assertArrayEquals(big, Files.readAllBytes(new File(pub, "u2.bin").toPath()));
		Host.choose("", "New folder");
		Host.act("type:made;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(pub, "made").isDirectory() && Host.text().contains("+ made/"), 10000));
		Host.choose("link," + at + "/pub/u1.txt", "Rename");
		Host.act("type:renamed.txt;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> new File(pub, "renamed.txt").isFile() && Host.text().contains("- renamed.txt 3"), 10000));
		assertFalse(new File(pub, "u1.txt").exists());
		Host.choose("", "Delete");
		Host.act("tap:made;tap:renamed.txt;tap:u2.bin;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> !new File(pub, "made").exists() && !new File(pub, "u2.bin").exists()
			&& !new File(pub, "renamed.txt").exists() && !Host.text().contains("made/"), 10000));
		assertTrue(new File(pub, "a.txt").exists());

		// The FTP root refuses new folders, unlike pub, so this checks the permission error path.
		Host.open(at + "/");
		Host.choose("", "New folder");
		Host.act("type:nope;tap:OK");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Permission denied by the FTP server"), 10000));
		assertFalse(new File(Servers.ftp, "nope").exists());
	}
}
