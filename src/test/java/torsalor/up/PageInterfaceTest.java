/*
 * Checks what the shell and its pages can call around a page, driving the app in Robolectric
 * against a backend started per test in a fresh target folder. Each test registers its own user
 * and then works through intents, Host.act scripts and PhoneWebView.js, which runs torsalorUp or
 * torsalorBrowser calls in the current page. Results are read from return values, toasts, dialogs,
 * the shadows of system services, and files the app writes. The helpers assertShown, shows and
 * loaded inspect the resource list, drawn pixels and the car shop's previews.
 */
package torsalor.up;

import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import torsalor.core.utilities.Utilities;
import torsalor.up.apps.AppActivity;
import torsalor.up.apps.PermissionDialog;
import torsalor.up.progress.UpCar;
import torsalor.up.progress.UpCarSelector;
import torsalor.up.progress.UpProgress;
import torsalor.up.service.SequentialLaterService;
import torsalor.up.sns.FriendManager;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What pages and the shell offer round the page: its resources and source, the page interface, the car, web apps, Flash, the socket test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageInterfaceTest {

	/**
	 * The backend's data folder; only the web-app test writes into its files/.
	 */
	File data;

	@Before
	public void setUp() throws Exception {
		// nanoTime gives each test its own folder.
		data = new File("target/backend-" + System.nanoTime());
		Host.startBackend(data);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** torsalor:sockettest sends a line to a TCP server and shows its reply; a closed port shows the refusal. */
	@Test
	public void socketTestShowsTheReplyOrTheRefusal() throws Exception {
		// Port 0 lets the system pick a free port; one connection on the loopback address is all
		// the test needs.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Answers one connection with echo followed by the line it read, then closes the socket.
		final Thread echo = new Thread(() -> {
			try (Socket s = server.accept()) {
				final String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				// the test fails on the missing reply
			}
		});
		echo.start();
		Host.register("sam");
		// Fields 1 to 3 of the socket test page take the host, the port and the message.
		Host.act("intent:android.intent.action.VIEW|torsalor:sockettest;type:1:127.0.0.1;type:2:" + server.getLocalPort() + ";type:3:hello;tap:Send");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("echo hello"), 8000));
		// Once the server is closed, the second Send reaches a port with nothing listening.
		server.close();
		Host.act("back;tap:Send");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Connection refused"), 8000));
	}

	/** The page interface: each call as a page makes it; the portal-only calls refused elsewhere. */
	@Test
	public void pageInterfaceAnswersThePage() throws Exception {
		final UpActivity app = Host.register("pia");
		final Context context = RuntimeEnvironment.getApplication();
		// With no favorites, the call returns an empty JSON array as a string.
		assertEquals("[]", PhoneWebView.js("torsalorUp.getFavorites()"));
		new BrowserFavorite(app.layout.user, 0, 1, "News", "http://news.example/", "n.png").add();
		// Each favorite becomes an object with position, group, title, url and icon.
		assertEquals("[{\"position\":0,\"group\":1,\"title\":\"News\",\"url\":\"http://news.example/\",\"icon\":\"n.png\"}]", PhoneWebView.js("torsalorUp.getFavorites()"));
		// a quote or backslash in a favorite keeps the list readable
		new BrowserFavorite(app.layout.user, 1, 1, "Say \"hi\" \\o/", "http://news.example/q", "q.png").add();
		assertEquals("Say \"hi\" \\o/", new JSONArray((String) PhoneWebView.js("torsalorUp.getFavorites()")).getJSONObject(1).getString("title"));
		// A new user has auto-login off.
		assertEquals(false, PhoneWebView.js("torsalorUp.isAutoLogin()"));

		final String appUrl = "torsalor://up3.example/game.html";
		// Arguments are comma-separated, with the fifth one empty; from an ordinary page addApp is
		// refused with a toast and nothing is added.
		PhoneWebView.js("torsalorUp.addApp(1,0,0,Game,,"+ appUrl + ")");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Invalide host"));
		assertEquals(false, PhoneWebView.js("torsalorUp.isAppAdded(" + appUrl + ")"));
		// From the same page, sendSms sends nothing.
		PhoneWebView.js("torsalorUp.sendSms(13800000000,hi)");
		assertTrue(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams() == null);

		// The same two calls made from the portal page succeed.
		Host.act("intent:android.intent.action.VIEW|http://up3.upportal.example/apps.html");
		PhoneWebView.js("torsalorUp.addApp(1,0,0,Game,," + appUrl + ")");
		assertEquals(true, PhoneWebView.js("torsalorUp.isAppAdded(" + appUrl + ")"));
		PhoneWebView.js("torsalorUp.sendSms(13800000000,hi)");
		assertEquals("13800000000", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

		// copy puts its argument on the clipboard.
		PhoneWebView.js("torsalorUp.copy(copied text)");
		assertEquals("copied text", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		PhoneWebView.js("torsalorUp.openWiFiSettings()");
		// openWiFiSettings starts the Wi-Fi picker action.
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", Phone.opened.get(Phone.opened.size() - 1).getAction());

		final TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM, the page gets false and an empty operator, although the shadow has an
		// operator set.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(phone).setSimOperator("46000");
		assertEquals(false, PhoneWebView.js("torsalorUp.isSimReady()"));
		assertEquals("", PhoneWebView.js("torsalorUp.getSimOperator()"));
		// Once the SIM is ready, the country and operator set on the shadow pass through.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setSimCountryIso("cn");
		shadowOf(phone).setSimOperator("46000");
		assertEquals(true, PhoneWebView.js("torsalorUp.isSimReady()"));
		assertEquals("cn", PhoneWebView.js("torsalorUp.getSimCountryIso()"));
		assertEquals("46000", PhoneWebView.js("torsalorUp.getSimOperator()"));

		PhoneWebView.js("torsalorUp.log(http://up3.example/a.html,page says hi)");
		// The log file is named by today's date: java.sql.Date prints year-month-day with dashes,
		// which are removed before .txt is added, inside the user's log folder.
		final String log = Storage.getLogDir(app.layout.user.id) + "/" + new java.sql.Date(System.currentTimeMillis()).toString().replace("-", "") + ".txt";
		// Each line carries a Message tag and the page URL in brackets before the text.
		assertTrue(new String(Utilities.getContent(log)).contains("[Message][http://up3.example/a.html]page says hi"));

		// An ftp address is refused with a toast, while an http one is accepted and saved under
		// its title.
		Host.act("js:torsalorUp.saveLater(Later,ftp://up3.example/a.html)");
		assertEquals("This page cannot be read later", ShadowToast.getTextOfLatestToast());
		Host.act("js:torsalorUp.saveLater(Later,http://up3.example/a.html)");
		assertEquals("Saving: Later", ShadowToast.getTextOfLatestToast());

		// Sharing to one's own user name is refused.
		Host.act("js:torsalorUp.shareTo(pia)");
		assertEquals("Can not send message to yourself!", ShadowToast.getTextOfLatestToast());
		// shareLink with an empty last argument opens the friend list.
		Host.act("js:torsalorUp.shareLink(A page,http://up3.example/a.html,)");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FriendManager, 5000));
		Host.back();

		Host.act("js:torsalorUp.sync()");
		// sync refreshes with the backend and reports when it has finished.
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Refresh finished."), 5000));
	}

	/** The page's resources come from its script; the seven filters, opening one, saving the chosen pages for later; the page's source. */
	@Test
	public void pageResourcesFilterOpenAndSaveForLater() throws Exception {
		final UpActivity app = Host.register("rob");
		// The viewer's dropdown shows the page's own source, which contains the getFavorites call.
		Host.act("intent:android.intent.action.VIEW|torsalor:upresoucesviewer;tap:dropdown;tap:Source code");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("torsalorUp.getFavorites()"), 5000));
		Host.back();

		// Seven resources, one set per filter: two linked pages, a linked picture, linked media,
		// another link, an in-page picture and an in-page script.
		final String[] urls = {"http://up3.example/b.html", "http://up3.example/c.htm", "http://up3.example/p.png", "http://up3.example/s.mp3",
			"http://up3.example/d.pdf", "http://up3.example/i.png", "http://up3.example/x.js"};
		final String[] tags = {"a", "a", "a", "a", "a", "img", "script"};
		String resources = "";
		// Each line holds tag, url and title fields; the colon and space are sent as %3A and %20,
		// and the viewer shows them decoded, as the later URL checks and the tap on Item 1 rely
		// on.
		for (int i = 0; i < urls.length; i++) resources += "\ntag=" + tags[i] + ";url=" + urls[i].replace(":", "%3A") + ";title=Item%20" + i + ";";
		Host.act("intent:android.intent.action.VIEW|torsalor:upresoucesviewer");
		// callback feeds the list to the viewer in place of the page's script.
		PhoneWebView.js("torsalorBrowser.callback(" + resources + ")");
		Host.run(300);
		// The viewer opens on Linked pages, showing the .html and .htm links.
		assertShown(urls, 0, 1);
		final String[] filters = {"Linked pictures", "Linked media", "Other links", "Pictures in the page", "Other resources in the page", "All"};
		// Expected indexes for each filter, in the same order as filters.
		final int[][] shown = {{2}, {3}, {4}, {5}, {6}, {0, 1, 2, 3, 4, 5, 6}};
		String current = "Linked pages";
		for (int f = 0; f < filters.length; f++) {
			// A filter is chosen by tapping the current filter's name and then the new one.
			Host.act("tap:" + current + ";tap:" + filters[f]);
			assertShown(urls, shown[f]);
			current = filters[f];
		}
		// Back on Linked pages, tapping c.htm opens it in a new layer, so two layers exist.
		Host.act("tap:" + current + ";tap:Linked pages;tap:" + urls[1]);
		assertTrue(Host.text(), Host.waitFor(() -> urls[1].equals(shadowOf(app.layout.getBrowser()).getLastLoadedUrl()), 5000));
		assertEquals(2, app.layout.getLayerCount());

		// The batch-later dialog takes the same list.
		Host.act("intent:android.intent.action.VIEW|torsalor:batchlaterdialog");
		PhoneWebView.js("torsalorBrowser.callback(" + resources + ")");
		// Download with nothing ticked is refused.
		Host.act("tap:Download");
		assertTrue(Host.text(), Host.text().contains("Select something first"));
		// After ticking Item 1, Download broadcasts the chosen URLs for the sequential later
		// service.
		Host.act("back;tap:Item 1;tap:Download");
		Intent later = null;
		// The last broadcast carrying the URLs extra is kept.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (i.hasExtra(SequentialLaterService.EXTRA_SEQUENTIALSAVELATER_URLS)) later = i;
		}
		assertTrue(later != null);
		assertEquals(java.util.Arrays.asList(urls[1]), java.util.Arrays.asList(later.getStringArrayExtra(SequentialLaterService.EXTRA_SEQUENTIALSAVELATER_URLS)));
	}

	/** The front list shows exactly the resources at the given places. */
	static void assertShown(String[] urls, int... shown) {
		final ListView list = Host.first(Host.front(), ListView.class);
		assertEquals(Host.text(), shown.length, list.getAdapter().getCount());
		final String text = Host.text();
		// URLs are matched in the text only for up to four rows; for All's seven rows, the count
		// above is the only check.
		for (int i : shown) assertTrue(text, shown.length > 4 || text.contains(urls[i]));
	}

	/** The car runs while a page loads; tapping it opens the profile, whose car shop lists the backend's cars and sets the one picked; the news strip shows the backend's pictures. */
	@Test
	public void carRunsAndTheShopSetsIt() throws Exception {
		final UpActivity app = Host.register("cara");
		// The car strip that animates while a page loads.
		final UpProgress strip = app.layout.cartoonProgress;
		final WebView page = PhoneWebView.page();
		// Progress 40 starts the strip and 100 stops it; afterwards the colour rgb(250,200,0) must
		// be drawn in it.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertTrue(strip.isPlaying());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertFalse(strip.isPlaying());
		assertTrue(Host.waitFor(() -> shows(strip, Color.rgb(250, 200, 0)), 5000));

		// The red car's archive from the backend's www folder, compared later with the saved car.
		final byte[] red = Files.readAllBytes(new File("stubs/backend/www/car/imz/red.imz").toPath());
		final String[] picked = {"Red", "Blue"};
		final String uid = app.layout.user.id;
		// Red is picked first, then Blue; each round touches the car, opens Edit car and touches
		// one shop cell.
		for (String car : picked) {
			// The car's current rect gives the touch point.
			final Rect at = ((UpCar) ReflectionHelpers.getField(strip, "car")).getRect();
			Host.touch(strip, at.exactCenterX(), at.exactCenterY());
			assertTrue(Host.text(), Host.waitFor(() -> Host.find("Edit car") != null, 5000));
			Host.tap("Edit car");
			assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpCarSelector, 5000));
			final GridView grid = Host.first(Host.front(), GridView.class);
			// Both cells must hold their previews before one is touched.
			assertTrue(Host.waitFor(() -> grid.getChildCount() == 2 && loaded(grid), 5000));
			// Cells are Blue at 0 and Red at 1, the order loaded checks.
			final View cell = grid.getChildAt(car.equals("Blue") ? 0 : 1);
			Host.touch(cell, cell.getWidth() / 2f, cell.getHeight() / 2f);
			assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
			Host.back();
			// After Red is picked, the current car file has exactly the red archive's bytes.
			if (car.equals("Red")) assertArrayEquals(red, Utilities.getContent(UpCar.getCurrentPath(app, uid)));
		}
		// After Blue is picked, the current car is a plain car.png and no zip is left at the save
		// path.
		assertTrue(UpCar.getCurrentPath(app, uid), UpCar.getCurrentPath(app, uid).endsWith("/car.png"));
		assertFalse(new File(Uri.parse(UpCar.getSavePath(app, uid, UpCar.MODE_ZIP)).getPath()).exists());
	}

	static boolean shows(View v, int color) {
		// Draws the view into an ARGB bitmap and samples every fourth pixel each way, so an area
		// of the colour smaller than 4 by 4 pixels can be missed.
		final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x += 4) {
			for (int y = 0; y < b.getHeight(); y += 4) if (b.getPixel(x, y) == color) return true;
		}
		return false;
	}

	/** Whether the shop's cells show the previews, Blue's then Red's, and no longer the loading picture. */
	static boolean loaded(GridView grid) {
		final int[] colors = {Color.rgb(30, 30, 220), Color.rgb(220, 30, 30)};
		for (int i = 0; i < grid.getChildCount(); i++) {
			final ImageView image = Host.first(grid.getChildAt(i), ImageView.class);
			// Until a preview arrives the image is not a BitmapDrawable, so the grid counts as not
			// loaded.
			if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
			final Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
			// Only the centre pixel of each preview is compared.
			if (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != colors[i]) return false;
		}
		return true;
	}

	/** A long press on the right edge, then a drag round the centre, turns the screen to landscape, and again back. */
	@Test
	public void dragRoundTheCentreTurnsTheScreen() throws Exception {
		final UpActivity app = Host.register("rita");
		for (String way : new String[] {"landscape", "portrait"}) {
			final View page = PhoneWebView.page();
			final int w = page.getWidth(), h = page.getHeight();
			// A long press 5 px inside the right edge at mid height, then a drag to near the
			// bottom centre; on a 480 by 800 page that is (475,400) to (240,790).
			Host.act("longpress:" + (w - 5) + "," + (h / 2) + ";drag:" + (w - 5) + "," + (h / 2) + "," + (w / 2) + "," + (h - 10));
			// The layer's screen stores the orientation as text, and the activity's configuration
			// must match it.
			assertEquals(way, app.layout.getLayer(0).screen.screenOrientation);
			assertEquals(way.equals("landscape") ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT, app.getResources().getConfiguration().orientation);
		}
	}

	/** A web app's permission prompt lists the known groups; OK grants them, Cancel quits the web app; an app added runs at once; the pickers list the added and the installed apps. */
	@Test
	public void webAppsAskForPermissionsAndArePicked() throws Exception {
		Host.register("wen");
		// setUp does not create files/, so it is made here before app.html is written.
		new File(data, "files").mkdirs();
		Files.write(new File(data, "files/app.html").toPath(), "<html><title>Wen's app</title></html>".getBytes(StandardCharsets.UTF_8));
		// The list repeats storage, differs in case and includes an unknown name, yet the dialog
		// shows just two groups, Storage and Network.
		Host.act("intent:android.intent.action.VIEW|torsalor://up3.example/app.html?torsalorPermissions=storage,bogus,Network,storage");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PermissionDialog, 5000));
		final ListView asked = Host.first(Host.front(), ListView.class);
		assertEquals(2, asked.getAdapter().getCount());
		assertTrue(Host.text(), Host.text().contains("Storage") && Host.text().contains("Network") && !Host.text().contains("unknown"));
		Host.act("tap:OK");
		assertTrue(Host.waitFor(() -> "http://up3.example/app.html?torsalorPermissions=storage,bogus,Network,storage".equals(shadowOf(PhoneWebView.page()).getLastLoadedUrl()), 5000));
		// the web app's title bar shows its page's title
		assertTrue(Host.text(), Host.waitFor(() -> Host.texts().contains("Wen's app"), 5000));
		// The granted page has torsalorFile and torsalorWiFi, but not torsalorContacts, which it
		// did not ask for.
		assertTrue(shadowOf(PhoneWebView.page()).getJavascriptInterface("torsalorFile") != null);
		assertTrue(shadowOf(PhoneWebView.page()).getJavascriptInterface("torsalorWiFi") != null);
		assertTrue(shadowOf(PhoneWebView.page()).getJavascriptInterface("torsalorContacts") == null);

		// This app asks for content and is refused.
		Host.act("intent:android.intent.action.VIEW|torsalor://up3.example/contacts.html?torsalorPermissions=content");
		assertTrue(Host.text(), Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PermissionDialog, 5000));
		Host.act("tap:Cancel");
		// Cancel quits the web app: its screen goes without loading the page, and the shell's shows again
		assertTrue(Host.waitFor(() -> !(PhoneWebView.page().getContext() instanceof AppActivity), 5000));
		assertFalse(String.valueOf(shadowOf(PhoneWebView.page()).getLastLoadedUrl()).contains("contacts.html"));

		Host.act("intent:android.intent.action.VIEW|http://up3.upportal.example/apps.html");
		// Adding an app from the portal asks for its permissions at once; after OK, opening it
		// loads without a prompt and with torsalorContacts.
		PhoneWebView.js("torsalorUp.addApp(1,0,0,Notes,,torsalor://up3.example/notes.html?torsalorPermissions=content)");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
		Host.act("tap:OK");
		Host.act("intent:android.intent.action.VIEW|torsalor://up3.example/notes.html?torsalorPermissions=content");
		assertTrue(Host.text(), Host.waitFor(() -> String.valueOf(shadowOf(PhoneWebView.page()).getLastLoadedUrl()).startsWith("http://up3.example/notes.html"), 5000));
		assertFalse(ShadowDialog.getLatestDialog() instanceof PermissionDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(PhoneWebView.page()).getJavascriptInterface("torsalorContacts") != null);

		// The add-favorite page lists the added apps under one choice and installed packages under
		// another.
		Host.act("intent:android.intent.action.VIEW|torsalor:upaddfavoite;tap:From my apps");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("Notes"), 5000));
		// install: makes a package known to the phone, so From installed apps lists it.
		Host.act("back;install:com.example.notes;intent:android.intent.action.VIEW|torsalor:upaddfavoite;tap:From installed apps");
		assertTrue(Host.text(), Host.waitFor(() -> Host.find("com.example.notes") != null, 5000));
	}

	/** A .swf page asks for a Flash player while the phone has none; with one installed, the page shows the movie's embed. */
	@Test
	public void flashAsksForAPlayerOrEmbedsTheMovie() throws Exception {
		final UpActivity app = Host.register("flo");
		// Without a Flash player the .swf page asks for one; OK loads the download page.
		Host.act("intent:android.intent.action.VIEW|http://up3.example/game.swf");
		assertTrue(Host.text(), Host.text().contains("A Flash player is needed for this page"));
		Host.act("tap:OK");
		assertEquals("http://downloads.example/game/flashplayer/download.php", shadowOf(app.layout.getBrowser()).getLastLoadedUrl());
		// With the player package installed, the page's HTML, read from the shadow's html field,
		// embeds the movie.
		Host.act("install:com.adobe.flashplayer;intent:android.intent.action.VIEW|http://up3.example/game.swf");
		assertTrue(Host.waitFor(() -> String.valueOf((Object) ReflectionHelpers.getField(shadowOf(app.layout.getBrowser()), "html")).contains("<embed src='http://up3.example/game.swf'"), 5000));
	}
}
