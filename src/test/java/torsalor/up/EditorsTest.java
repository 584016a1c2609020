/*
 * Drives the app in Robolectric the way a user would, through Host's tap, type, hold and act
 * helpers, to check the text editor and viewer, the barcode scanner, and the image and GIF
 * viewers. Each test registers a user against a backend process that setUp starts and tearDown
 * stops. It writes its fixtures to the emulated SD card, then opens an app by loading a torsalor:
 * or file: address in the browser and letting the app run for a second. The helpers at the end
 * build pictures, barcode frames and a two-frame GIF, and read back what the front window shows.
 */
package torsalor.up;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.barcode.BarcodeCaptureDialog;
import torsalor.core.utilities.Escape;
import torsalor.gif.GifView;
import torsalor.up.apps.barcode.BarcodeManager;
import torsalor.up.apps.editor.TextEditor;
import torsalor.up.apps.editor.TextViewer;
import torsalor.up.apps.gallery.GifViewer;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.sns.FriendManager;
import torsalor.up.storage.Storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text editor and viewer, the barcode scanner and the image and GIF viewers, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorsTest {

	/**
	 * The activity that registration returns; its layout supplies the user id for storage paths
	 * and the browser that load drives.
	 */
	UpActivity up;
	/**
	 * The emulated external storage folder; fixtures are written here, and /sdcard/ addresses are
	 * rewritten to point here.
	 */
	File sd;

	/**
	 * The backend is started before register; sd is read only after register has mounted the card.
	 */
	@Before
	public void setUp() throws Exception {
		Host.startBackend();
		up = Host.register("alice");
		sd = Environment.getExternalStorageDirectory();
	}

	/**
	 * Ends the backend process, so the next test starts one with a fresh data folder.
	 */
	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void textEditorSavesFindsPreviewsAndReadsEncodings() throws Exception {
		load("torsalor:upnotepad");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof TextEditor);
		// Only the Encoding prompt shown before any save is checked and closed here; the actual
		// encoding switch is tested later on the GBK file.
		Host.act("tap:dropdown;tap:Encoding");
		assertTrue(Host.text(), Host.text().contains("Save with this encoding?"));
		Host.tap("close");
		// Field 1 of the front window is the text area; the same index is then the name field,
		// because the save dialog has become the front window.
		Host.type(1, "Hello a1b22 <b>bold</b>");
		Host.tap("Save");
		Host.type(1, "note.txt");
		Host.tap("OK");
		// The notepad folder comes back as a URI string, so it is parsed and its path is used to
		// build the file.
		final File note = new File(Uri.parse(Storage.getNotepadPath(up.layout.user.id)).getPath(), "note.txt");
		assertEquals("Hello a1b22 <b>bold</b>", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.text(), Host.text().contains("file://" + note.getAbsolutePath()));
		// saved once, Save writes to the same file without asking
		Host.type(1, "Hello a1b22 <b>bold</b>!");
		Host.tap("Save");
		assertEquals("Hello a1b22 <b>bold</b>!", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));

		// note.exe must be refused and never written; only the start of the allowed-extension list
		// in the message is checked.
		Host.act("tap:dropdown;tap:Save as;type:1:note.exe;tap:OK");
		assertTrue(Host.text(), Host.text().contains("That file name is not allowed. Use valid characters and one of the allowed extensions html,htm,xml,txt,"));
		assertFalse(new File(note.getParent(), "note.exe").exists());
		Host.tap("OK");

		// Find takes a regular expression in field 2; \d+ on "Hello a1b22 <b>bold</b>!" matches
		// "1" and "22", each marked with a BackgroundColorSpan that the next line collects.
		Host.act("tap:dropdown;tap:Find;type:2:\\d+;tap:confirm");
		final Spanned found = (Spanned) editor().getText();
		final List<String> marked = new ArrayList<String>();
		for (BackgroundColorSpan s : found.getSpans(0, found.length(), BackgroundColorSpan.class)) marked.add(found.subSequence(found.getSpanStart(s), found.getSpanEnd(s)).toString());
		assertEquals("[1, 22]", marked.toString());
		// A lone "(" is not a valid pattern, so the regex parser's error appears in a dialog that
		// has to be closed before the test goes on.
		Host.act("tap:dropdown;tap:Find;type:2:(;tap:confirm");
		assertTrue(Host.text(), Host.text().contains("Unclosed group"));
		Host.tap("close");

		// The preview renders the text as HTML, so the tags drop out and the page text is "Hello
		// a1b22 bold!".
		Host.act("tap:dropdown;tap:Preview as HTML");
		assertEquals("Hello a1b22 bold!", PhoneWebView.text(PhoneWebView.page()));
		Host.back();

		// a GBK file edited from the file manager: read as UTF-8 first, then as GBK, and saved back in GBK
		final Charset gbk = Charset.forName("GBK");
		// The GBK bytes of the Chinese characters are not valid UTF-8 for the same text, so the
		// editor's first UTF-8 read cannot match the original.
		Files.write(new File(sd, "gbk.txt").toPath(), "中文 text".getBytes(gbk));
		load("torsalor:filemanager");
		Host.hold("gbk.txt");
		Host.tap("Edit");
		assertTrue(ShadowDialog.getLatestDialog() instanceof TextEditor);
		assertNotEquals("中文 text", editor().getText().toString());
		// Choosing GBK rereads the file's bytes with that charset.
		Host.act("tap:dropdown;tap:Encoding;tap:GBK");
		assertEquals("中文 text", editor().getText().toString());
		Host.type(1, "中文 more");
		Host.tap("Save");
		// The saved file is compared against GBK bytes, which shows the save uses the chosen
		// encoding rather than UTF-8.
		assertArrayEquals("中文 more".getBytes(gbk), Files.readAllBytes(new File(sd, "gbk.txt").toPath()));
		// Dismissed directly, so the next load starts with the editor out of the way.
		ShadowDialog.getLatestDialog().dismiss();

		// the viewer, from a tap in the file manager: shows the file, refuses an extension, hands the file to the editor
		Files.write(new File(sd, "read.log").toPath(), "line one\nline two".getBytes(StandardCharsets.UTF_8));
		load("torsalor:filemanager");
		// A plain tap opens a .log file in the read-only viewer; the editor opens only through a
		// long press and Edit.
		Host.tap("read.log");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof TextViewer && Host.text().contains("line one\nline two"));
		Host.act("tap:dropdown;tap:Save as;type:1:read.exe;tap:OK");
		assertTrue(Host.text(), Host.text().contains("That file name is not allowed. Use valid characters and one of the allowed extensions html,htm,"));
		Host.tap("OK");
		// Edit carries both the content and the file's absolute path over to the editor.
		Host.tap("Edit");
		assertTrue(ShadowDialog.getLatestDialog() instanceof TextEditor);
		assertEquals("line one\nline two", editor().getText().toString());
		assertTrue(Host.text(), Host.text().contains(new File(sd, "read.log").getAbsolutePath()));
	}

	@Test
	public void barcodeScansListsOpensSharesCopiesDeletes() throws Exception {
		// Each code is drawn centred on a white portrait frame; none.png comes from an empty
		// matrix, so it holds no code.
		image("url.png", new QRCodeWriter().encode("http://up.example/a.html", BarcodeFormat.QR_CODE, 300, 300));
		image("text.png", new QRCodeWriter().encode("hello barcode", BarcodeFormat.QR_CODE, 300, 300));
		image("ean.png", new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 150));
		image("none.png", new BitMatrix(300, 300));
		load("torsalor:barcodescan");
		final BarcodeManager manager = (BarcodeManager) ShadowDialog.getLatestDialog();
		// The scans run in the order url, text, ean; the list checked below shows them newest
		// first.
		for (String code : new String[] {"url.png", "text.png", "ean.png"}) {
			Host.act("tap:Scan;wait:1");
			final BarcodeCaptureDialog capture = (BarcodeCaptureDialog) ShadowDialog.getLatestDialog();
			if (code.equals("url.png")) {
				// Before the first scan succeeds, a blank frame is fed for two seconds, and the
				// capture dialog must stay open because nothing decodes.
				Host.act("frame:none.png;wait:2");
				assertTrue(capture.isShowing());
			}
			Host.act("frame:" + code);
			// The capture dialog closing is the sign that a code was read; up to 10 seconds are
			// allowed while the looper and the app's threads are driven.
			assertTrue(code, Host.waitFor(() -> !capture.isShowing(), 10000));
		}
		Host.run(500);
		final String list = Host.text();
		assertTrue(list, list.contains("QR_CODE/URI") && list.contains("QR_CODE/TEXT") && list.contains("EAN_13/PRODUCT"));
		// Newest first: the EAN (scanned last) comes before the text, and the text comes before
		// the URL (scanned first).
		assertTrue(list, list.indexOf("4006381333931") < list.indexOf("hello barcode") && list.indexOf("hello barcode") < list.indexOf("http://up.example/a.html"));
		// Metadata must appear as readable key=value text, not a byte array's default toString
		// ("[B@"), and without HTML line breaks.
		assertTrue(list, list.contains("ERROR_CORRECTION_LEVEL=") && !list.contains("[B@") && !list.contains("<br>"));
		// each stored line keeps the metadata the list shows
		final File log = new File(Uri.parse(Storage.getCacheDir(up.layout.user.id) + "/barcode.log").getPath());
		final String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
		assertEquals(3, lines.length);
		for (String line : lines) {
			// Each line's metaData parameter is pulled out with a regex and unescaped, and the
			// list must show that same text.
			final String meta = Escape.unescape(line.replaceAll(".*&metaData=([^&]*).*", "$1"));
			assertTrue(line, meta.length() > 0 && list.contains(meta));
		}

		// Plain text is not an address, so tapping it reports that it cannot be opened.
		Host.tap("hello barcode");
		assertTrue(Host.text(), Host.text().contains("Cannot open this"));
		Host.tap("close");
		Host.hold("hello barcode");
		Host.tap("Copy");
		assertEquals("hello barcode", ((ClipboardManager) up.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		Host.hold("http://up.example/a.html");
		Host.tap("Share");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FriendManager);
		Host.back();
		Host.hold("hello barcode");
		Host.tap("Delete");
		// gone from the list (the toast of its copy still says it)
		assertTrue(Host.text(), Host.find("hello barcode") == null);
		assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("hello"));

		// The layer count is taken before the tap, so the test can check that opening the address
		// adds exactly one browser layer and closes the manager.
		final int layers = up.layout.getLayerCount();
		Host.tap("http://up.example/a.html");
		Host.run(1000);
		assertFalse(manager.isShowing());
		assertEquals(layers + 1, up.layout.getLayerCount());
		assertEquals("http://up.example/a.html", shadowOf(PhoneWebView.page()).getLastLoadedUrl());
	}

	@Test
	public void imageAndGifViewersShowZoomInformSaveShareAndSetWallpaper() throws Exception {
		// A solid red 300x200 PNG, so the viewer's bitmap width and the Info resolution are known
		// in advance.
		final Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(sd, "x.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		load("file:///sdcard/x.png");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewer);
		final ImageView shown = shown();
		assertEquals(300, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		// The horizontal scale of the image matrix; the pinch must raise it by more than 20%.
		final float before = scale(shown);
		Host.act("pinch");
		assertTrue(before + " " + scale(shown), scale(shown) > before * 1.2f);

		Host.tap("Info");
		assertTrue(Host.text(), Host.text().contains("Resolution: 300x200"));
		Host.tap("OK");
		// y.gif is refused, because this viewer's allowed extensions begin jpg,jpeg,png.
		Host.act("tap:Save as;type:1:y.gif;tap:OK");
		assertTrue(Host.text(), Host.text().contains("That file name is not allowed. Use valid characters and one of the allowed extensions jpg,jpeg,png"));
		Host.tap("OK");
		Host.act("tap:Save as;type:1:y.png;tap:OK");
		assertTrue(Host.waitFor(() -> Host.text().contains("Saved"), 5000));
		// The copy must equal the source byte for byte, not be a re-encoded picture.
		assertArrayEquals(Files.readAllBytes(new File(sd, "x.png").toPath()), Files.readAllBytes(new File(sd, "y.png").toPath()));
		Host.tap("OK");
		Host.tap("Share");
		assertTrue(Host.text(), ShadowDialog.getLatestDialog() instanceof FriendManager);
		Host.back();
		Host.act("tap:Wallpaper;result:x.png");
		assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
		// Phone.Wallpaper.picture holds the picture that was set; a width of 300 means the whole
		// picture was used.
		assertEquals(300, Phone.Wallpaper.picture.getWidth());
		ShadowDialog.getLatestDialog().dismiss();

		// A text file named .jpg: the viewer still opens and stays showing, but it has no bitmap,
		// so shown() returns null.
		Files.write(new File(sd, "bad.jpg").toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		load("file:///sdcard/bad.jpg");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewer && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shown());
		ShadowDialog.getLatestDialog().dismiss();

		// a GIF of a red frame and a blue one, each shown for 200 ms
		Files.write(new File(sd, "a.gif").toPath(), gif(3, 2, 20));
		load("file:///sdcard/a.gif");
		assertTrue(ShadowDialog.getLatestDialog() instanceof GifViewer);
		final GifView gif = Host.first(Host.front(), GifView.class);
		final List<Integer> seen = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++) {
			final int c = middle(gif);
			// A colour is recorded only when it differs from the last entry, so seen lists the
			// changes; the boxed entry unboxes and is compared by value with the int c.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != c) seen.add(c);
			Host.run(100);
		}
		// Three or more changes means the animation went red, blue and back (or the other way
		// round), not just showing one frame.
		assertTrue(seen.toString(), seen.size() >= 3 && seen.contains(Color.RED) && seen.contains(Color.BLUE));
		Host.tap("Info");
		assertTrue(Host.text(), Host.text().contains("Resolution: 3x2"));
		Host.tap("OK");
		ShadowDialog.getLatestDialog().dismiss();

		// A file cut short right after its opening bytes; the newest GifView must draw nothing, so
		// its middle pixel is 0.
		Files.write(new File(sd, "bad.gif").toPath(), "GIF89a\3\0\2\0".getBytes(StandardCharsets.ISO_8859_1));
		load("file:///sdcard/bad.gif");
		final List<GifView> views = new ArrayList<GifView>();
		// Every window's GifViews are gathered, and the last one is taken, because windows() lists
		// the windows back to front.
		for (View w : Host.windows()) Host.all(w, GifView.class, views);
		assertEquals(Host.text(), 0, middle(views.get(views.size() - 1)));
	}

	/**
	 * Host.sdcard rewrites a /sdcard/ address to the real SD folder (torsalor: addresses pass
	 * through unchanged), and the second of running lets the app's dialog open.
	 */
	void load(String url) throws Exception {
		up.layout.getBrowser().function.load(Host.sdcard(url));
		Host.run(1000);
	}

	/** The front window's text field the editor types in. */
	static EditText editor() {
		// The first EditText in view order; in the editor this is the text area that the find and
		// encoding checks read.
		return Host.first(Host.front(), EditText.class);
	}

	/** The picture the image viewer shows, or null. */
	static ImageView shown() {
		// ImageViews whose drawable is not a BitmapDrawable are skipped, so the first view that
		// actually shows a bitmap is returned.
		final List<ImageView> views = new ArrayList<ImageView>();
		Host.all(Host.front(), ImageView.class, views);
		for (ImageView v : views) if (v.getDrawable() instanceof BitmapDrawable) return v;
		return null;
	}

	static float scale(ImageView v) {
		// getValues fills all 9 cells of the 3x3 matrix; MSCALE_X is the horizontal zoom factor.
		final float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** The colour the view shows in its middle. */
	static int middle(View v) {
		// Draws the whole view into a new bitmap and samples its centre; the view needs a non-zero
		// width and height, or createBitmap throws.
		final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	/** The matrix as a black-on-white picture in the middle of a portrait camera's view, as a PNG on the SD card. */
	void image(String name, BitMatrix code) throws Exception {
		final Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		// For a 300x300 QR code, left = (480-300)/2 = 90 and top = (640-300)/2 = 170; the 400x150
		// EAN gives left 40 and top 245.
		final int left = (480 - code.getWidth()) / 2, top = (640 - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			// Only the set bits of the matrix are painted black; the rest keeps the white
			// background.
			for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) b.setPixel(left + x, top + y, Color.BLACK);
		}
		try (FileOutputStream out = new FileOutputStream(new File(sd, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A w x h GIF of a red frame then a blue one, each for the delay in hundredths of a second. */
	static byte[] gif(int w, int h, int delay) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(new byte[] {(byte) w, 0, (byte) h, 0, (byte) 0x80, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255});
		for (int colour = 0; colour < 2; colour++) {
			// One control block per frame carries that frame's delay; the cast keeps only the low
			// byte, so the delay must stay within 255.
			out.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delay, 0, 0, 0});
			// Each frame covers the whole w x h picture.
			out.writeBytes(new byte[] {0x2C, 0, 0, 0, 0, (byte) w, 0, (byte) h, 0, 0, 2});
			// LZW with 3-bit codes: a clear code (4) before each pixel keeps the table empty, then the end code (5)
			long bits = 0;
			int count = 0;
			// The red frame has colour 0, so only its clear codes set bits; the blue frame adds a
			// 1 at the 3 bits after each clear code.
			for (int i = 0; i < w * h; i++) {
				bits |= 4L << count;
				bits |= (long) colour << (count + 3);
				count += 6;
			}
			bits |= 5L << count;
			count += 3;
			// Rounds up to whole bytes; for 39 bits this gives (39+7)/8 = 5.
			final int bytes = (count + 7) / 8;
			// The frame's data goes out as one sub-block: its length byte, then the bytes lowest
			// bits first, then a zero-length block that ends the frame.
			out.write(bytes);
			for (int i = 0; i < bytes; i++) out.write((int) (bits >>> (i * 8)) & 0xFF);
			out.write(0);
		}
		// The trailer byte that ends the GIF.
		out.write(0x3B);
		return out.toByteArray();
	}
}
