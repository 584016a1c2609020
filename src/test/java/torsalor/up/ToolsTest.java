/*
 * Registers a user against a backend that serves a fresh data folder for each test, then drives
 * the browser's built-in pages as a user would. These are the tools list, the day-by-day log
 * viewer, downloads and their manager, and the read-later saver and manager. Internal pages are
 * opened through load, which routes the address through Host.sdcard and then calls Host.run.
 * Results are checked in two places: the screen text and toasts, and the files the app writes into
 * the user's folders that Storage names. Pages and downloads are served by writing them into the
 * data folder's files/ before they are requested.
 */
package torsalor.up;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.up.apps.barcode.BarcodeManager;
import torsalor.up.apps.ebook.EboMaker;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.apps.jcifs.JcifsDialog;
import torsalor.up.apps.jftp.JftpDialog;
import torsalor.up.apps.jftp.JftpServerDialog;
import torsalor.up.apps.lanshare.LanShareManager;
import torsalor.up.apps.mdc.MdcMaker;
import torsalor.up.browser.apps.LaterManager;
import torsalor.up.browser.apps.LogManager;
import torsalor.up.sns.FriendManager;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tools and its log viewer, downloads, read later and local pages, as a user reaches them from the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

	/** The backend's data folder; files/ in it is served as plain files. */
	File data;
	/**
	 * The registered user's activity. Its layout supplies the user id that every Storage path here
	 * is built from, and the browser that load drives.
	 */
	UpActivity up;

	@Before
	public void setUp() throws Exception {
		// nanoTime gives each test its own folder, so files written by one test are never served
		// to another.
		data = new File("target/backend-tools-" + System.nanoTime());
		// Created up front so that the tests can write pages and downloads straight into it.
		new File(data, "files").mkdirs();
		Host.startBackend(data);
		up = Host.register("alice");
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void toolsOpenTheirTargets() throws Exception {
		// Each row pairs a label with its expected result. A String row is the URL the browser
		// must end on, and a Class row is the dialog type that must be the latest dialog and
		// showing.
		final Object[][] entries = {
			{"Developer guide", "http://docs.example/help/index.php"}, {"System data", "file:///android_asset/systemcontent.html"},
			{"Shared folders", JcifsDialog.class}, {"LAN neighbors", LanShareManager.class}, {"FTP client", JftpDialog.class},
			{"FTP server", JftpServerDialog.class}, {"Barcode", BarcodeManager.class}, {"E-book maker", EboMaker.class},
			{"Gallery maker", GalMaker.class}, {"Card maker", MdcMaker.class}, {"Log", LogManager.class}};
		for (Object[] entry : entries) {
			// The tools page is reloaded every round because a tap may leave it for another page
			// or cover it with a dialog.
			load("torsalor:uptools");
			Host.tap((String) entry[0]);
			Host.run(1000);
			// The label and the screen text start the failure message, so a failing row names
			// itself.
			if (entry[1] instanceof String) assertEquals(entry[0] + "\n" + Host.text(), entry[1], page());
			else assertTrue(entry[0] + "\n" + Host.text(), ((Class<?>) entry[1]).isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void logsListByDayOpenCopyDeleteClear() throws Exception {
		// Storage hands back a URI, and its path is the folder that the log viewer lists.
		final File logs = new File(Uri.parse(Storage.getLogDir(up.layout.user.id)).getPath());
		logs.mkdirs();
		// The first day has a leading blank line, two well-formed entries, a line opened by a
		// bracket that never closes, and an entry whose text runs onto a second line. The second
		// day has one entry.
		Files.write(new File(logs, "20240102.txt").toPath(), "\n[10:00:00][Error][http://a.example/]first went wrong\n[broken entry\n[11:30:00][Message][b.html]second\nline"
			.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logs, "20240315.txt").toPath(), "\n[09:00:00][Exception][x]third".getBytes(StandardCharsets.UTF_8));
		load("torsalor:uplog");
		// Each file name of year, month and day digits becomes a date label, with the leading
		// zeros of month and day dropped.
		assertTrue(Host.text(), Host.text().contains("Date: 2024-1-2") && Host.text().contains("Date: 2024-3-15"));
		Host.tap("Date: 2024-1-2");
		final String day = Host.text();
		assertTrue(day, day.contains("Error") && day.contains("10:00:00") && day.contains("http://a.example/") && day.contains("first went wrong"));
		// The second entry keeps its continuation line, the malformed line is dropped, and entries
		// from the other day do not appear.
		assertTrue(day, day.contains("Message") && day.contains("second\nline") && !day.contains("broken entry") && !day.contains("third"));
		final List<ListView> lists = new ArrayList<ListView>();
		// Host.all fills lists with the ListViews under the front view, and only the last of them
		// is counted.
		Host.all(Host.front(), ListView.class, lists);
		// the day's two good entries, no row for the broken one
		assertEquals(2, lists.get(lists.size() - 1).getCount());
		Host.tap("first went wrong");
		// Tapping an entry's text must put exactly that text on the clipboard.
		assertEquals("first went wrong", ((ClipboardManager) up.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		Host.back();
		// Holding a day and choosing Delete must remove both its file and its row.
		Host.hold("Date: 2024-1-2");
		Host.tap("Delete");
		assertFalse(new File(logs, "20240102.txt").exists());
		assertFalse(Host.text(), Host.text().contains("Date: 2024-1-2"));
		// Clear, confirmed from the dropdown, must empty the list and delete the remaining file
		// once the queued work has run.
		Host.tap("dropdown");
		Host.tap("Clear");
		Host.tap("confirm");
		Host.run(1000);
		assertFalse(Host.text(), Host.text().contains("Date: 2024-3-15"));
		assertFalse(new File(logs, "20240315.txt").exists());
	}

	@Test
	public void downloadsFetchOpenShareSaveRefreshDeleteClear() throws Exception {
		// Written under files/ so the backend serves them at the same paths on any host name.
		Files.write(new File(data, "files/notes.txt").toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "files/get.bin").toPath(), "a report".getBytes(StandardCharsets.UTF_8));
		final File dir = new File(Uri.parse(Storage.getDownloadDir(up.layout.user.id)).getPath());

		// Each act string is a series of steps split at ';'. The download step's '|' fields are
		// URL, type and a number that matches the body's byte count ("some notes" is 10 bytes). An
		// ftp URL is refused with a toast.
		Host.act("download:ftp://downloads.example/x.txt|text/plain|3;tap:Download");
		assertEquals("This file cannot be downloaded", ShadowToast.getTextOfLatestToast());
		Host.act("download:http://downloads.example/notes.txt|text/plain|10;tap:Download");
		assertEquals("Saving: notes.txt", ShadowToast.getTextOfLatestToast());
		// the header's ";" would end a step, so the page's download link is followed here in one step
		PhoneWebView.step("download:http://downloads.example/get.bin|application/octet-stream|8|attachment; filename=\"report.txt\"");
		Host.act("tap:Download");
		// missing.txt is not under files/, so this download fails; the only file that must appear
		// for it is missing.txt.cfg.
		Host.act("download:http://downloads.example/missing.txt|text/plain|3;tap:Download");
		// report.txt is expected rather than get.bin, so the file name given in the
		// Content-Disposition header wins over the one in the URL.
		assertTrue(Host.waitFor(() -> new File(dir, "notes.txt").exists() && new File(dir, "report.txt").exists() && new File(dir, "missing.txt.cfg").exists(), 10000));
		Host.run(1000);
		assertEquals("some notes", new String(Files.readAllBytes(new File(dir, "notes.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("a report", new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8));

		// For audio the test taps Play online, which must start a VIEW intent with the same MIME
		// type.
		PhoneWebView.step("download:http://downloads.example/song.mp3|audio/mpeg|100");
		Host.tap("Play online");
		final Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/mpeg", play.getType());

		load("torsalor:downloadmanager");
		final String list = Host.text();
		// Both finished and failed items must be listed, each shown by its source URL.
		assertTrue(list, list.contains("http://downloads.example/notes.txt") && list.contains("http://downloads.example/get.bin") && list.contains("Download failed") && list.contains("Download finished"));
		Host.tap("missing.txt");
		// A failed item is answered with a message instead of being opened.
		assertTrue(Host.text(), Host.text().contains("Only a finished item can be opened"));
		Host.back();
		Host.hold("notes.txt");
		Host.tap("Share");
		// Share must hand the item over to FriendManager.
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FriendManager);
		Host.back();
		Host.hold("notes.txt");
		Host.tap("Save as");
		Host.tap("OK");
		// Save as, confirmed with OK, must put a copy at the external storage root. The test waits
		// for it for up to five seconds.
		assertTrue(Host.text(), Host.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "notes.txt").exists(), 5000));
		Host.back();
		Host.hold("notes.txt");
		Host.tap("Refresh");
		// Refresh must send the browser back to the item's source URL.
		assertEquals("http://downloads.example/notes.txt", page());
		load("torsalor:downloadmanager");
		Host.hold("report.txt");
		Host.tap("Delete");
		// Deleting report.txt must remove the file and the row listed under its get.bin URL.
		assertFalse(new File(dir, "report.txt").exists());
		assertFalse(Host.text(), Host.text().contains("http://downloads.example/get.bin"));
		// Opening a finished text item shows its content, and Back must close that view again.
		Host.tap("notes.txt");
		assertTrue(Host.text(), Host.text().contains("some notes"));
		Host.back();
		assertFalse(Host.text(), Host.text().contains("some notes"));
		Host.tap("dropdown");
		Host.tap("Clear");
		Host.tap("confirm");
		Host.run(1000);
		// After Clear, no item row is left and the download folder itself is gone, not only the
		// files in it.
		assertFalse(Host.text(), Host.text().contains("Download finished") || Host.text().contains("Download failed"));
		assertFalse(dir.exists());
	}

	@Test
	public void readLaterSavesPageWithItsFilesOpensRequeuesDeletesClears() throws Exception {
		// The page links a stylesheet, a script and an image, all served beside it, so saving it
		// must fetch each one.
		Files.write(new File(data, "files/page.html").toPath(), ("<html><head><title>Page</title><link rel=\"stylesheet\" href=\"style.css\">"
			+ "<script src=\"app.js\"></script></head><body><img src=\"pic.png\">Saved words</body></html>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "files/style.css").toPath(), "body{color:red}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "files/app.js").toPath(), "var a=1;".getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("stubs/backend/www/password.png").toPath(), new File(data, "files/pic.png").toPath());
		final String url = "http://up.example/page.html";

		// Only http addresses are taken: an ftp address gets this toast.
		Host.act("js:torsalorUp.saveLater(Page,ftp://up.example/page.html)");
		assertEquals("This page cannot be read later", ShadowToast.getTextOfLatestToast());
		Host.act("js:torsalorUp.saveLater(Page," + url + ")");
		assertEquals("Saving: Page", ShadowToast.getTextOfLatestToast());
		// Both paths come from the URL and the user id, so they can be built before saving has
		// finished.
		final File html = new File(Uri.parse(Storage.getLaterHtml(url, up.layout.user.id)).getPath());
		final File files = new File(Uri.parse(Storage.getLaterFilesDir(url, up.layout.user.id)).getPath());
		// The wait is on notification text appearing on screen. After it, the HTML and the linked
		// files must be on disk.
		assertTrue(Host.waitFor(() -> Host.text().contains("[notification"), 10000));
		assertTrue(html.exists());
		final String[] saved = files.list();
		// Only the extensions are checked, so the saved file names can be anything.
		assertTrue(String.join(",", saved), String.join(",", saved).contains(".css") && String.join(",", saved).contains(".js") && String.join(",", saved).contains(".png"));

		// a page the server doesn't have fails; tapping it tells so, and the manager stays
		Host.act("js:torsalorUp.saveLater(Gone,http://up.example/gone.html)");
		load("torsalor:readlatermanager");
		// The backend answers 404 for a path missing from files/, so this item ends as failed.
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Download failed"), 15000));
		Host.tap("Gone");
		// The manager must stay showing after the refusal, with the good page still listed as
		// finished.
		assertTrue(Host.text(), Host.text().contains("Only a finished item can be opened") && ShadowDialog.getLatestDialog() instanceof LaterManager && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.text(), Host.text().contains("Page") && Host.text().contains("Download finished"));
		Host.back();
		Host.tap("Page");
		Host.run(1000);
		// A finished item opens its saved local HTML file, not the source URL.
		assertEquals("file://" + html.getAbsolutePath(), page());
		load("torsalor:readlatermanager");
		Host.hold("Page");
		Host.tap("Refresh");
		// Refresh saves the page again and shows the same toast as the first save.
		assertEquals("Saving: Page", ShadowToast.getTextOfLatestToast());
		Host.run(3000);
		Host.hold("Page");
		Host.tap("Delete");
		// Delete must remove the saved HTML and the row that shows the URL.
		assertFalse(html.exists());
		assertFalse(Host.text(), Host.text().contains(url));
		// The page is saved again so that Clear has a finished item to remove.
		Host.act("js:torsalorUp.saveLater(Page," + url + ")");
		assertTrue(Host.waitFor(() -> html.exists(), 10000));
		Host.run(1000);
		Host.tap("dropdown");
		Host.tap("Clear");
		Host.tap("confirm");
		Host.run(1000);
		assertFalse(html.exists());
	}

	/**
	 * Every internal address goes through Host.sdcard before the browser loads it, and Host.run
	 * then gives the page time to load.
	 */
	void load(String url) throws Exception {
		up.layout.getBrowser().function.load(Host.sdcard(url));
		Host.run(1000);
	}

	/**
	 * Unlike StartTest's page(), this one asks PhoneWebView.page() for the view whose last URL is
	 * read.
	 */
	String page() {
		return shadowOf(PhoneWebView.page()).getLastLoadedUrl();
	}
}
