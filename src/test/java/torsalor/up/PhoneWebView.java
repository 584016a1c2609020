package torsalor.up;

import android.graphics.Picture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** A phone's WebView as far as the app sees it: page events, titles and load errors, its size, hit tests, page JavaScript. */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

	/** The page's JavaScript bridge thread. */
	private static HandlerThread bridge;
	/** The window a finger is down on (null: none), when it went down, and where it is. */
	private static View root;
	private static long down;
	private static float fingerX, fingerY;

	/** The HTML of the last load if it was HTML data, and the title of the last page loaded. */
	private String html, pageTitle;
	/** The link and image under the last long press, for requestFocusNodeHref. */
	private String href, src;

	/** Does one step on the page; false if the step is not one of these. */
	static boolean step(String s) throws Exception {
		final String[] p = s.substring(s.indexOf(':') + 1).split(",", 4);
		if (s.startsWith("longpress:")) {
			if (root != null) send(MotionEvent.ACTION_UP, fingerX, fingerY);
			final PhoneWebView page = (PhoneWebView) shadowOf(page());
			final String type = p.length > 3 ? p[2].trim() : "";
			// "imagelink,LINK IMAGE": an image in a link; one URL serves for both
			final String[] urls = p.length > 3 ? p[3].trim().split(" +") : new String[1];
			final int hit = type.equals("link") ? WebView.HitTestResult.SRC_ANCHOR_TYPE : type.equals("image") ? WebView.HitTestResult.IMAGE_TYPE
				: type.equals("imagelink") ? WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE : WebView.HitTestResult.UNKNOWN_TYPE;
			page.href = type.endsWith("link") ? urls[0] : null;
			page.src = type.startsWith("image") ? urls[urls.length - 1] : null;
			page.setHitTestResult(createHitTestResult(hit, page.src != null ? page.src : page.href));
			// the finger stays down: a drag moves it on and lets go, as over the long-press menu
			press(Float.parseFloat(p[0]), Float.parseFloat(p[1]));
			Host.run(1000);
		} else if (s.startsWith("drag:") || s.startsWith("fling:")) {
			final boolean fling = s.startsWith("fling:");
			final float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]), x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
			if (root == null) press(x1, y1);
			for (int i = 1; i <= 10; i++) {
				idle(fling ? 5 : 30);
				send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			}
			// a slow move ends at rest, so no speed is left when the finger lifts
			if (!fling) {
				idle(250);
				send(MotionEvent.ACTION_MOVE, x2, y2);
			}
			send(MotionEvent.ACTION_UP, x2, y2);
		} else if (s.equals("pinch")) {
			final View front = Host.windows().get(Host.windows().size() - 1);
			if (root == null) press(front.getWidth() / 2f, front.getHeight() / 2f);
			final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			idle(50);
			send(MotionEvent.ACTION_POINTER_DOWN | second, fingerX, fingerY, fingerX + 60, fingerY + 60);
			// the second finger moves away from the first, as a pinch that zooms in does
			for (int i = 1; i <= 5; i++) {
				idle(20);
				send(MotionEvent.ACTION_MOVE, fingerX, fingerY, fingerX + 60 + i * 20, fingerY + 60 + i * 20);
			}
			send(MotionEvent.ACTION_POINTER_UP | second, fingerX, fingerY, fingerX + 160, fingerY + 160);
			idle(50);
			send(MotionEvent.ACTION_UP, fingerX, fingerY);
		} else if (s.startsWith("download:")) {
			final String[] d = s.substring(9).split("\\|");
			final WebView page = page();
			shadowOf(page).getDownloadListener().onDownloadStart(d[0], page.getSettings().getUserAgentString(), d.length > 3 ? d[3] : null,
				d.length > 1 ? d[1] : null, d.length > 2 ? Long.parseLong(d[2]) : -1);
		} else if (s.startsWith("js:")) {
			System.out.println(js(s.substring(3)));
		} else {
			return false;
		}
		return true;
	}

	/** Calls NAME.method(ARG,…) of the page's JavaScript interfaces on the bridge thread, as page JavaScript does. */
	static Object js(String call) throws Exception {
		final int dot = call.indexOf('.'), open = call.indexOf('(');
		final Object o = shadowOf(page()).getJavascriptInterface(call.substring(0, dot));
		final String inner = call.substring(open + 1, call.lastIndexOf(')')).trim();
		final String[] args = inner.isEmpty() ? new String[0] : inner.split(",", -1);
		for (Method m : o.getClass().getMethods()) {
			if (!m.getName().equals(call.substring(dot + 1, open).trim()) || m.getParameterCount() != args.length) continue;
			final Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				// as in a JavaScript string, \n is a new line
				final String a = args[i].trim().replaceAll("^(['\"])(.*)\\1$", "$2").replace("\\n", "\n");
				final Class<?> t = m.getParameterTypes()[i];
				values[i] = t == String.class || t == Object.class ? a : MethodType.methodType(t).wrap().returnType().getMethod("valueOf", String.class).invoke(null, a);
			}
			if (bridge == null) {
				bridge = new HandlerThread("JavaBridge");
				bridge.start();
			}
			final FutureTask<Object> task = new FutureTask<Object>(() -> m.invoke(o, values));
			new Handler(bridge.getLooper()).post(task);
			while (!task.isDone()) Host.run(100);
			// what the call posted to the main thread just before it returned runs too
			ShadowLooper.idleMainLooper();
			return task.get();
		}
		throw new IllegalArgumentException("no method " + call);
	}

	/** The front-most page: the last shown WebView of the front-most window that has one. */
	static WebView page() {
		final List<View> windows = Host.windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			final WebView w = last(windows.get(i));
			if (w != null) return w;
		}
		throw new IllegalStateException("no page on the screen");
	}

	private static WebView last(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				final WebView w = last(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** What the screen shows of the WebView: the text of HTML data, else the page's address. */
	static String text(WebView v) {
		final PhoneWebView w = (PhoneWebView) shadowOf(v);
		// what a page shows: no head or scripts, table cells apart and rows on lines of their own
		if (w.html != null) return Html.fromHtml(w.html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "").replaceAll("(?i)</t[dh]>", " ").replaceAll("(?i)</tr>", "<br>"), Html.FROM_HTML_MODE_LEGACY)
			.toString().replaceAll("\\s*\n\\s*", "\n").trim();
		return w.getLastLoadedUrl() == null ? null : "[page " + w.getLastLoadedUrl() + "]";
	}

	/** A finger goes down at the screen point on the front window. */
	private static void press(float x, float y) {
		root = Host.windows().get(Host.windows().size() - 1);
		down = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, x, y);
	}

	/** Sends the event with fingers at the screen points to the window the finger went down on, as the input system does. */
	private static void send(int action, float... xy) {
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		final MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, props.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// windows lie in the middle of the screen, as Host.screenshot draws them
		int w = 1, h = 1;
		for (View v : Host.windows()) {
			w = Math.max(w, v.getWidth());
			h = Math.max(h, v.getHeight());
		}
		e.offsetLocation(-Math.max(0, (w - root.getWidth()) / 2), -Math.max(0, (h - root.getHeight()) / 2));
		fingerX = xy[0];
		fingerY = xy[1];
		final View to = root;
		if (action == MotionEvent.ACTION_UP) root = null;
		Host.inWindow(to, () -> to.dispatchTouchEvent(e));
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		// a javascript: URL runs in the page that is there; it loads nothing
		if (url.regionMatches(true, 0, "javascript:", 0, 11)) {
			evaluateJavascript(url.substring(11), null);
			return;
		}
		html = null;
		// what a phone finds at the address: a page, or an error for a host it can't find or that refuses the connection
		String source = null;
		int error = 0;
		try (InputStream in = open(url)) {
			source = new String(in.readNBytes(1 << 16), StandardCharsets.UTF_8);
		} catch (UnknownHostException e) {
			error = WebViewClient.ERROR_HOST_LOOKUP;
		} catch (ConnectException e) {
			error = WebViewClient.ERROR_CONNECT;
		} catch (Exception e) {
			// a page that answers with an error, or an address the engine leaves to the app, still loads
		}
		titleOf(source);
		if (error == 0) performSuccessfulPageLoadClientCallbacks();
		else performNoPageLoadClientCallbacks();
		super.loadUrl(url, additionalHttpHeaders);
		if (error == 0) title();
		else fail(url, error);
	}

	/** The page at the address: an asset, a file, or what its server answers. */
	private static InputStream open(String url) throws Exception {
		if (url.startsWith("file:///android_asset/")) return RuntimeEnvironment.getApplication().getAssets().open(url.substring(22));
		final URLConnection c = new URL(Host.sdcard(url)).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c.getInputStream();
	}

	/** The page's title from its source, as getTitle answers it while the page loads (none: the address). */
	private void titleOf(String source) {
		final java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(source == null ? "" : source);
		pageTitle = m.find() ? Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim() : null;
	}

	@Implementation
	protected String getTitle() {
		return pageTitle != null ? pageTitle : super.getTitle();
	}

	/** Reports the page's title after its load, as a phone's WebView does for a page that has one. */
	private void title() {
		final WebChromeClient chrome = getWebChromeClient();
		final String title = pageTitle;
		if (title == null || chrome == null) return;
		new Handler(Looper.getMainLooper()).post(() -> chrome.onReceivedTitle((WebView) realView, title));
	}

	/** The events of a load that fails: it starts, the error, and it ends. */
	private void fail(String url, int error) {
		final WebViewClient client = getWebViewClient();
		final WebChromeClient chrome = getWebChromeClient();
		final WebView view = (WebView) realView;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (client != null) client.onPageStarted(view, url, null);
			if (client != null) client.onReceivedError(view, error, error == WebViewClient.ERROR_HOST_LOOKUP ? "net::ERR_NAME_NOT_RESOLVED" : "net::ERR_CONNECTION_REFUSED", url);
			if (chrome != null) chrome.onProgressChanged(view, 100);
			if (client != null) client.onPageFinished(view, url);
		});
	}

	/**
	 * Runs what a page script can give without a page engine: the script that asks for the document's outerHTML gets the page's
	 * source (the HTML loaded, else the file or web page at its address) and text, later, on the main thread, as a phone does.
	 */
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		if (callback == null || !script.contains("outerHTML")) return;
		final String data = html, url = getLastLoadedUrl();
		new Thread(() -> {
			String source = data;
			try (InputStream in = data != null || url == null ? null : open(url)) {
				if (in != null) source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				source = "";
			}
			final String value = JSONObject.quote(new JSONArray(Arrays.asList(source, Html.fromHtml(source == null ? "" : source, Html.FROM_HTML_MODE_LEGACY).toString())).toString());
			new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
		}).start();
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding) {
		html = data;
		titleOf(data);
		performSuccessfulPageLoadClientCallbacks();
		super.loadData(data, mimeType, encoding);
		title();
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		html = data;
		titleOf(data);
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		title();
	}

	/** As big as its parent lets it be. */
	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		reflector(Bounds.class, realView).setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}

	/** Takes the place its parent gives it. */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(Bounds.class, realView).setFrame(left, top, right, bottom);
	}

	/** View's own measuring and placing, which a phone's WebView leaves as they are. */
	@ForType(View.class)
	interface Bounds {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** A picture of the page, as big as the view (the page draws nothing here). */
	@Implementation
	protected Picture capturePicture() {
		final Picture picture = new Picture();
		picture.beginRecording(realView.getWidth(), realView.getHeight());
		picture.endRecording();
		return picture;
	}

	/** The page takes the touches on it. */
	@Implementation(methodName = "onTouchEvent")
	protected boolean takeTouch(MotionEvent event) {
		return true;
	}

	/** Reports the link and image under the last long press in the message's data, as a phone does. */
	@Implementation
	protected void requestFocusNodeHref(Message hrefMsg) {
		if (hrefMsg == null) return;
		hrefMsg.getData().putString("url", href);
		hrefMsg.getData().putString("title", "");
		hrefMsg.getData().putString("src", src);
		hrefMsg.sendToTarget();
	}
}
