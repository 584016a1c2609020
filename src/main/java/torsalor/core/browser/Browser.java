package torsalor.core.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.browser.clazz.ErrorListeners;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.HistoryItem;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.browser.clazz.PageBeforeStartListeners;
import torsalor.core.browser.clazz.PageReadyListeners;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.browser.clazz.WindowCreateCloseListener;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.menu.PopMenu;
import torsalor.core.style.StyleSheet;
import torsalor.core.utilities.Utilities;
import torsalor.fileSelector.MediaStoreCache;

/**
 * The in-app web view. URLs go through the registered UrlListeners and ExtensionListeners before
 * the WebView loads them; the browser keeps its own history and exposes its services as fields.
 */
public class Browser extends WebView {

	/** Base URL of pages shown from an HTML string, so that they may use local files. */
	private static final String HTML_BASE = "file:///";
	/** URL of history entries that hold an HTML string. */
	private static final String HTML_URL = "about:blank";
	private static final String[] WEB_SCHEMES = { "http", "https", "file", "about", "data", "javascript", "content", "blob" };

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BrowserParent mBrowserParent;
	private WindowCreateCloseListener mWindowListener = null;
	// the page on screen was loaded from an HTML string
	private boolean mShowingHtml = false;
	// URL the browser loaded itself and that has not been committed yet (a redirect replaces it)
	private String mPendingUrl = null;
	private boolean mShowLoadingDialog = true;
	private boolean mRestoreCacheMode = false;
	private String mPageText = "";
	volatile String selection = "";

	public boolean allowErrorDialog = true;
	public Intent initIntent = null;
	/** HTML source of the last page that finished loading. */
	public String source = "";
	public final MediaStoreCache mediaStore = new MediaStoreCache();

	public final Application application = new Application();
	public final History history = new History();
	public final Function function = new Function();
	public final Progress progressDialog = new Progress();
	public final UrlListeners urlListeners = new UrlListeners();
	public final InterfaceList interfaceList = new InterfaceList();
	public final ActivityResult activityResult = new ActivityResult(getContext());
	public final LogListeners logListeners = new LogListeners();
	public final ErrorListeners errorListeners = new ErrorListeners();
	public final LoadingProgressListeners progressListeners = new LoadingProgressListeners();
	public final PageBeforeStartListeners pageBeforeStartListeners = new PageBeforeStartListeners();
	public final PageReadyListeners pageReadyListeners = new PageReadyListeners();
	public final LifecycleListeners pauseListeners = new LifecycleListeners(true);
	public final LifecycleListeners resumeListeners = new LifecycleListeners(false);
	public final EventList eventList = new EventList();
	public final GarbageCollector garbageCollector = new GarbageCollector();
	public final TouchEvent touchEvent = new TouchEvent();
	public final OptionsMenu menu = new OptionsMenu();
	public final ContainerDiv containerDiv = new ContainerDiv();

	/**
	 * parent: the browser this one is a child of (it inherits its JavaScript interfaces), or null.
	 * style: a style for setStyle, or null. browserParent: the host that closes this browser.
	 */
	public Browser(Context context, Browser parent, String style, BrowserParent browserParent) {
		super(context);
		mBrowserParent = browserParent;

		final WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		setWebViewClient(new Client());
		setWebChromeClient(new ChromeClient());

		// Default: a load error is shown in a dialog unless the host turned allowErrorDialog off
		errorListeners.add(new ErrorListeners.ErrorListener() {
			@Override
			public void run(Context context, Browser browser, int errorCode, String description, String failingUrl) {
				if (browser.allowErrorDialog) browser.application.error(TextUtils.htmlEncode(String.valueOf(description)) + "<br>" + TextUtils.htmlEncode(String.valueOf(failingUrl)));
			}
		});

		interfaceList.add(new TorsalorBrowser(this));
		if (parent != null) {
			for (JavascriptInterface item : parent.interfaceList.all()) {
				if (interfaceList.get(item.getInterfaceName()) == null) interfaceList.add(item.getInheritInterface(this));
			}
		}
		if (style != null) setStyle(style);
	}

	// ------------------------------------------------------------------ public methods

	/**
	 * Style keys: scrollbar (horizontal vertical: auto|visible|hidden), background-color,
	 * browser-progress-dialog (visible|hidden: busy dialog while a page loads), browser-zoom-button (visible|hidden).
	 */
	public void setStyle(String style) {
		final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
		final String scrollbar = s.get("scrollbar");
		if (scrollbar != null && scrollbar.trim().length() > 0) {
			final String[] v = scrollbar.trim().split("\\s+");
			setHorizontalScrollBarEnabled(!v[0].equalsIgnoreCase("hidden"));
			setVerticalScrollBarEnabled(!v[v.length - 1].equalsIgnoreCase("hidden"));
		}
		if (s.get("background-color") != null) setBackgroundColor(s.getColor("background-color", Color.WHITE));
		final String dialog = s.get("browser-progress-dialog");
		if (dialog != null) mShowLoadingDialog = !dialog.equalsIgnoreCase("hidden");
		final String zoom = s.get("browser-zoom-button");
		if (zoom != null) {
			final boolean visible = !zoom.equalsIgnoreCase("hidden");
			getSettings().setBuiltInZoomControls(visible);
			getSettings().setDisplayZoomControls(visible);
		}
	}

	/** An error inside a JavaScript interface or an app: logged (type 1), and shown if error dialogs are allowed. */
	public void exception(String name, String message) {
		final String text = name + ": " + message;
		logListeners.run(getContext(), this, 1, text);
		if (allowErrorDialog) application.error(text);
	}

	public void exception(String name, Exception e) {
		exception(name, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
	}

	/** Highlights every match of text in the page and returns how many the page text holds. */
	public int findAndHighlight(String text) {
		if (text == null || text.length() == 0) return 0;
		findAllAsync(text);
		final String page = mPageText.toLowerCase();
		final String word = text.toLowerCase();
		int count = 0;
		for (int i = page.indexOf(word); i >= 0; i = page.indexOf(word, i + word.length())) count++;
		return count;
	}

	public void findNext() {
		findNext(true);
	}

	public void findPrevious() {
		findNext(false);
	}

	public void clearFind() {
		clearMatches();
	}

	/** Lets the user select text; the selection is followed until disableSelectionMode. */
	public void enableSelectionMode() {
		selection = "";
		final String name = application.resources.prefix + "Browser";
		evaluate("(function(){var b=window." + name + ";if(!b||window.__torsalorSelection)return;"
			+ "window.__torsalorSelection=function(){b.setSelection(String(window.getSelection()));};"
			+ "document.addEventListener('selectionchange',window.__torsalorSelection);"
			+ "if(document.body)document.body.style.webkitUserSelect='text';})();");
	}

	/** Ends selection mode and returns the text that was selected. */
	public String disableSelectionMode() {
		final String text = selection;
		selection = "";
		evaluate("(function(){if(window.__torsalorSelection){document.removeEventListener('selectionchange',window.__torsalorSelection);"
			+ "window.__torsalorSelection=null;}var s=window.getSelection();if(s)s.removeAllRanges();})();");
		return text;
	}

	public void setTouchListener(View.OnTouchListener listener) {
		setOnTouchListener(listener);
	}

	/** Without a listener, links to new windows open in this browser. */
	public void setWindowCreateCloseListener(WindowCreateCloseListener listener) {
		mWindowListener = listener;
		getSettings().setSupportMultipleWindows(listener != null);
	}

	/** Releases the browser: takes it out of its parent view and destroys it. */
	public void onDestroy() {
		if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
		destroy();
	}

	@Override
	public void destroy() {
		garbageCollector.setAutoCollectorCycle(0);
		progressDialog.hide();
		super.destroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// BACK and MENU are left to the Activity; it calls onKeyDown when the browser is to handle them
		final int key = event.getKeyCode();
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) return false;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			function.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && getContext() instanceof Activity) {
			if (menu.isOptionsMenuOpen) ((Activity) getContext()).closeOptionsMenu();
			else ((Activity) getContext()).openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// while the host follows a drag (touchEvent.listenToTouchMove) the page does not scroll
		if (touchEvent.listening && event.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
		return super.onTouchEvent(event);
	}

	// ------------------------------------------------------------------ loading

	private void ui(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
		else mHandler.post(runnable);
	}

	private boolean isFinishing() {
		return (getContext() instanceof Activity) && ((Activity) getContext()).isFinishing();
	}

	private void evaluate(final String script) {
		ui(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}

	private static boolean isLocal(String url) {
		return url.startsWith("/") || url.regionMatches(true, 0, "file:", 0, 5);
	}

	private static boolean isWebUrl(String url) {
		final int colon = url.indexOf(':');
		if (colon <= 0) return true;
		final String scheme = url.substring(0, colon).toLowerCase(Locale.US);
		for (String web : WEB_SCHEMES) {
			if (web.equals(scheme)) return true;
		}
		return !scheme.matches("[a-z][a-z0-9+.-]*");
	}

	/** Hands url to its UrlListener, else to its ExtensionListener; false when neither takes it. */
	private boolean runListener(String url, boolean record) {
		final Context context = getContext();
		final UrlListener listener = urlListeners.find(url);
		if (listener != null) {
			if (record && listener.shouldAddToHistory(context, this, url)) history.add(url);
			listener.run(context, this, url);
			return true;
		}
		final ExtensionListener extension = TorsalorUrl.getExtensionByUrl(this, url);
		if (extension != null && (isLocal(url) ? extension.shouldProcessLocal() : extension.shouldProcessOnline())) {
			if (record && extension.shouldAddToHistory(url)) history.add(url);
			extension.run(context, this, url);
			return true;
		}
		return false;
	}

	private void open(String url, boolean record) {
		if (url.regionMatches(true, 0, "javascript:", 0, 11)) {
			evaluateJavascript(url.substring(11), null);
			return;
		}
		if (runListener(url, record)) return;
		if (!isWebUrl(url)) {
			openExternally(url);
			return;
		}
		if (record) history.add(url);
		loadUrl(url);
	}

	@Override
	public void loadUrl(String url) {
		if (!url.regionMatches(true, 0, "javascript:", 0, 11)) {
			mShowingHtml = false;
			mPendingUrl = url;
		}
		super.loadUrl(url);
	}

	private void open(HistoryItem item) {
		if (item.getHtml() != null) showHtml(item.getHtml());
		else open(item.getUrl(), false);
	}

	private void showHtml(String html) {
		mShowingHtml = true;
		mPendingUrl = null;
		loadDataWithBaseURL(HTML_BASE, html, "text/html", "utf-8", null);
	}

	/** URLs of other schemes (tel:, mailto:, market: ...) go to the app that handles them. */
	private void openExternally(String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} catch (Exception e) {
			errorListeners.run(getContext(), this, WebViewClient.ERROR_UNSUPPORTED_SCHEME, e.toString(), url);
		}
	}

	private String readContent(String url, String encoding, String userAgent) throws IOException {
		final InputStream in;
		HttpURLConnection connection = null;
		final String lower = url.toLowerCase(Locale.US);
		if (lower.startsWith("file:///android_asset/")) {
			in = getContext().getAssets().open(Uri.decode(url.substring(22)));
		} else if (lower.startsWith("file://")) {
			in = new FileInputStream(Uri.parse(url).getPath());
		} else if (url.startsWith("/")) {
			in = new FileInputStream(url);
		} else {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
			final String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) connection.setRequestProperty("Cookie", cookie);
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				connection.disconnect();
				throw e;
			}
		}
		try {
			return new String(Utilities.readAll(in), (encoding == null || encoding.trim().length() == 0) ? "UTF-8" : encoding.trim());
		} finally {
			in.close();
			if (connection != null) connection.disconnect();
		}
	}

	private class Client extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return override(url, false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (!request.isForMainFrame()) return false;
			return override(request.getUrl().toString(), request.isRedirect());
		}

		// links and scripts of the page: listener URLs and other apps' schemes are taken over
		private boolean override(String url, boolean isRedirect) {
			if (runListener(url, true)) return true;
			if (!isWebUrl(url)) {
				openExternally(url);
				return true;
			}
			if (!isRedirect) {
				mShowingHtml = false;
				mPendingUrl = null;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mShowingHtml) return;
			pageBeforeStartListeners.run(Browser.this, url);
			if (mShowLoadingDialog) progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			if (isReload || mShowingHtml || url == null || url.startsWith("data:") || url.equals(HTML_URL)) return;
			// a page loaded with loadUrl is already the current entry; a redirect replaces it
			if (mPendingUrl != null && history.getCurrentItem().getUrl().equals(mPendingUrl)) history.replaceCurrent(url);
			else history.add(url);
			mPendingUrl = null;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mShowLoadingDialog) progressDialog.hide();
			if (mRestoreCacheMode) {
				mRestoreCacheMode = false;
				getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
			evaluateJavascript("(function(){var d=document.documentElement;"
				+ "return JSON.stringify([d?d.outerHTML:'',document.body?document.body.innerText:'']);})()", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					try {
						final JSONArray page = new JSONArray((String) new JSONTokener(value).nextValue());
						source = page.getString(0);
						mPageText = page.getString(1);
					} catch (Exception e) {
						source = "";
						mPageText = "";
					}
				}
			});
			pageReadyListeners.run(getContext(), Browser.this, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// called for the main frame only
			progressDialog.hide();
			errorListeners.run(getContext(), Browser.this, errorCode, description, failingUrl);
		}
	}

	private class ChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			progressListeners.run(getContext(), Browser.this, progress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// a page without <title> reports its URL, which is not taken as title
			if (title == null || title.contains("://") || title.startsWith("data:") || title.startsWith("about:")) return;
			history.setCurrentTitle(title);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			if (mWindowListener == null) return false;
			final HitTestResult hit = getHitTestResult();
			final boolean isLink = hit != null
				&& (hit.getType() == HitTestResult.SRC_ANCHOR_TYPE || hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
			final Browser browser = mWindowListener.getNewBrowser(Browser.this, isDialog, isUserGesture, isLink);
			if (browser == null) return false;
			for (JavascriptInterface item : interfaceList.all()) {
				if (browser.interfaceList.get(item.getInterfaceName()) == null) browser.interfaceList.add(item.getNewInterface(browser));
			}
			((WebView.WebViewTransport) resultMsg.obj).setWebView(browser);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			if (mWindowListener != null) mWindowListener.closeWindow(Browser.this);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			logListeners.run(getContext(), Browser.this, message.messageLevel() == ConsoleMessage.MessageLevel.ERROR ? 1 : 2,
				message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
			return false;
		}

		@Override
		public void onShowCustomView(View view, final CustomViewCallback callback) {
			final FrameLayout cover = containerDiv.coverLayout;
			if (cover == null) {
				callback.onCustomViewHidden();
				return;
			}
			cover.removeAllViews();
			cover.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			cover.setBackgroundColor(Color.BLACK);
			// UpLayout.clearCustomView runs the tag to leave the custom view
			cover.setTag(new Runnable() {
				@Override
				public void run() {
					callback.onCustomViewHidden();
				}
			});
			cover.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			final FrameLayout cover = containerDiv.coverLayout;
			if (cover == null || cover.getChildCount() == 0) return;
			cover.setVisibility(View.GONE);
			cover.removeAllViews();
			cover.setTag(null);
			cover.setBackgroundColor(0);
		}
	}

	// ------------------------------------------------------------------ helper objects

	/** Navigation. Every method may be called from any thread. */
	public class Function {

		/** Whether going back from the first page asks before quitting (else it quits at once). */
		public boolean confirmOnQuit = true;
		TorsalorBrowser.OnJavascriptCallback callback = null;

		/** Opens url through the URL listeners; "javascript:" URLs run in the page. */
		public void load(final String url) {
			if (url == null || url.trim().length() == 0) return;
			ui(new Runnable() {
				@Override
				public void run() {
					open(url.trim(), true);
				}
			});
		}

		public void go(String url) {
			load(url);
		}

		/** Loads url from the cache when it is there, else from the network. */
		public void loadFromCache(final String url) {
			ui(new Runnable() {
				@Override
				public void run() {
					getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					mRestoreCacheMode = true;
					load(url);
				}
			});
		}

		/** Shows an HTML string as a page with its own history entry. */
		public void loadHTML(final String html) {
			ui(new Runnable() {
				@Override
				public void run() {
					history.addHtml(html);
					showHtml(html);
				}
			});
		}

		/** Shows an HTML string; the history keeps its current entry. */
		public void loadHTMLWithoutHistory(final String html) {
			ui(new Runnable() {
				@Override
				public void run() {
					showHtml(html);
				}
			});
		}

		/** Shows a message page: title as heading, html below it. */
		public void show(String title, String html) {
			loadHTMLWithoutHistory("<html><head><title>" + TextUtils.htmlEncode(title) + "</title></head><body>"
				+ "<h3>" + TextUtils.htmlEncode(title) + "</h3><div>" + html + "</div></body></html>");
		}

		/** Opens the current history entry again. */
		public void reload() {
			ui(new Runnable() {
				@Override
				public void run() {
					if (history.getSize() == 0) Browser.this.reload();
					else open(history.getCurrentItem());
				}
			});
		}

		public void stop() {
			ui(new Runnable() {
				@Override
				public void run() {
					stopLoading();
					progressDialog.hide();
				}
			});
		}

		/** One entry back; on the first entry the host closes the browser, or the app quits. */
		public void goBack() {
			ui(new Runnable() {
				@Override
				public void run() {
					if (history.getCurrentIndex() > 0) {
						goBackOrForward(-1);
					} else if (mBrowserParent != null && mBrowserParent.isCancelable()) {
						mBrowserParent.doCancel();
					} else if (confirmOnQuit) {
						application.confirmQuit();
					} else {
						application.quit();
					}
				}
			});
		}

		public void goForward() {
			goBackOrForward(1);
		}

		/** Moves steps entries in history (negative: back); nothing happens outside the history. */
		public void goBackOrForward(final int steps) {
			ui(new Runnable() {
				@Override
				public void run() {
					final HistoryItem item = history.move(steps);
					if (item != null) open(item);
				}
			});
		}

		public void setCallback(TorsalorBrowser.OnJavascriptCallback callback) {
			this.callback = callback;
		}
	}

	/** The browser's own history. */
	public class History {

		private final ArrayList<HistoryItem> mItems = new ArrayList<HistoryItem>();
		private int mIndex = -1;

		/** Makes url the current entry (dropping the entries after the current one) unless it already is. */
		public synchronized void add(String url) {
			if (url == null) return;
			if (mIndex >= 0 && mItems.get(mIndex).getHtml() == null && mItems.get(mIndex).getUrl().equals(url)) return;
			push(new HistoryItem(url, "", null));
		}

		synchronized void addHtml(String html) {
			push(new HistoryItem(HTML_URL, "", html));
		}

		private void push(HistoryItem item) {
			while (mItems.size() > mIndex + 1) mItems.remove(mItems.size() - 1);
			mItems.add(item);
			mIndex = mItems.size() - 1;
		}

		public synchronized int getSize() {
			return mItems.size();
		}

		/** Index of the current entry, -1 while the history is empty. */
		public synchronized int getCurrentIndex() {
			return mIndex;
		}

		/** The current entry; an entry with an empty url while the history is empty. */
		public synchronized HistoryItem getCurrentItem() {
			return getItemAtIndex(mIndex);
		}

		public synchronized HistoryItem getItemAtIndex(int index) {
			return (index >= 0 && index < mItems.size()) ? mItems.get(index) : new HistoryItem("", "", null);
		}

		synchronized HistoryItem move(int steps) {
			final int index = mIndex + steps;
			if (steps == 0 || index < 0 || index >= mItems.size()) return null;
			mIndex = index;
			return mItems.get(index);
		}

		synchronized void setCurrentTitle(String title) {
			if (mIndex >= 0) mItems.get(mIndex).setTitle(title);
		}

		synchronized void replaceCurrent(String url) {
			if (mIndex >= 0 && !mItems.get(mIndex).getUrl().equals(url)) mItems.set(mIndex, new HistoryItem(url, "", null));
		}
	}

	/** App identity, screen, and the dialogs the browser shows. Every method may be called from any thread. */
	public class Application {

		public final AppResources resources = new AppResources();
		public final String language = Locale.getDefault().getLanguage();
		public final String country = Locale.getDefault().getCountry();
		public final int screenWidth;
		public final int screenHeight;
		public final float screenDensity;
		public final Drawable icon;
		public final String label;

		Application() {
			final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			screenDensity = metrics.density;
			final ApplicationInfo info = getContext().getApplicationInfo();
			final PackageManager pm = getContext().getPackageManager();
			icon = info.loadIcon(pm);
			label = info.loadLabel(pm).toString();
		}

		/** The package name. */
		public String getName() {
			return getContext().getPackageName();
		}

		public String getVersionName() {
			final PackageInfo info = getPackageInfo();
			return info == null ? "" : info.versionName;
		}

		@SuppressWarnings("deprecation")
		public int getVersionCode() {
			final PackageInfo info = getPackageInfo();
			return info == null ? 0 : info.versionCode;
		}

		private PackageInfo getPackageInfo() {
			try {
				return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		public void toast(final String message) {
			ui(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void toast(final int resId) {
			toast(getContext().getString(resId));
		}

		public void alert(String message) {
			dialog(android.R.drawable.ic_dialog_info, TorsalorLanguage.TITLE_ALERT, Html.fromHtml(message), null, false);
		}

		/** A dialog with a title and an HTML message. */
		public void alert(String title, String html) {
			dialog(android.R.drawable.ic_dialog_info, title, Html.fromHtml(html), null, false);
		}

		public void error(String message) {
			dialog(android.R.drawable.ic_dialog_alert, TorsalorLanguage.TITLE_ERROR, Html.fromHtml(message), null, false);
		}

		/** Asks the user; onOk runs on OK. */
		public void confirm(String title, String message, Runnable onOk) {
			dialog(android.R.drawable.ic_dialog_info, title, message, onOk, true);
		}

		/** Asks, then closes the Activity. */
		public void confirmQuit() {
			dialog(0, label, TorsalorLanguage.TITLE_CONFIRM, new Runnable() {
				@Override
				public void run() {
					quit();
				}
			}, true);
		}

		/** Asks, then closes the Activity and ends the process. */
		public void confirmExit() {
			dialog(0, label, TorsalorLanguage.TITLE_CONFIRM, new Runnable() {
				@Override
				public void run() {
					quit();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							System.exit(0);
						}
					}, 500);
				}
			}, true);
		}

		public void quit() {
			ui(new Runnable() {
				@Override
				public void run() {
					if (getContext() instanceof Activity) ((Activity) getContext()).finish();
				}
			});
		}

		// iconRes 0: the app icon
		private void dialog(final int iconRes, final String title, final CharSequence message, final Runnable onOk, final boolean ask) {
			ui(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message);
					if (iconRes == 0) builder.setIcon(icon);
					else builder.setIcon(iconRes);
					builder.setPositiveButton(android.R.string.ok, onOk == null ? null : new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onOk.run();
						}
					});
					if (ask) builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
			});
		}

		public class AppResources {
			/** Prefix of the JavaScript interface names (prefix + "Browser" ...) and of reserved private paths. */
			public String prefix = "torsalor";
			/** Whether the Baidu statistics SDK is configured (BaiduMobAd_STAT_ID in the manifest). */
			public boolean baiduStatistic = false;

			AppResources() {
				try {
					final Bundle meta = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
						PackageManager.GET_META_DATA).metaData;
					baiduStatistic = meta != null && meta.containsKey("BaiduMobAd_STAT_ID");
				} catch (PackageManager.NameNotFoundException e) {
					baiduStatistic = false;
				}
			}
		}
	}

	/** The busy dialog. Every method may be called from any thread. */
	public class Progress {

		private android.app.ProgressDialog mDialog = null;

		public void show(String message) {
			showWithRunnable(message, null);
		}

		/** Shows the dialog; if onCancel is given the user may cancel it, which runs onCancel. */
		public void showWithRunnable(final String message, final Runnable onCancel) {
			ui(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					if (isFinishing()) return;
					if (mDialog == null) {
						mDialog = new android.app.ProgressDialog(getContext());
						mDialog.setIndeterminate(true);
						mDialog.setCanceledOnTouchOutside(false);
					}
					mDialog.setMessage(message);
					mDialog.setCancelable(onCancel != null);
					mDialog.setOnCancelListener(onCancel == null ? null : new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							onCancel.run();
						}
					});
					if (!mDialog.isShowing()) mDialog.show();
				}
			});
		}

		public void hide() {
			ui(new Runnable() {
				@Override
				public void run() {
					if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
				}
			});
		}
	}

	/** The URL and extension listeners, and plain fetching of URLs. */
	public class UrlListeners {

		private final CopyOnWriteArrayList<UrlListener> mListeners = new CopyOnWriteArrayList<UrlListener>();
		final CopyOnWriteArrayList<ExtensionListener> extensionListeners = new CopyOnWriteArrayList<ExtensionListener>();

		public void add(UrlListener listener) {
			if (listener != null) mListeners.add(listener);
		}

		public void addExtension(ExtensionListener listener) {
			if (listener != null) extensionListeners.add(listener);
		}

		/** The listener with the longest matching prefix; of equal ones the one added last. */
		UrlListener find(String url) {
			UrlListener found = null;
			for (UrlListener listener : mListeners) {
				if (listener.isListeningTo(url) && (found == null || listener.getListenedUrl().length() >= found.getListenedUrl().length())) found = listener;
			}
			return found;
		}

		/** url resolved against the current page's URL. */
		public String getAbsoluteUrl(String url) {
			if (url == null) return null;
			try {
				final String absolute = new URL(new URL(history.getCurrentItem().getUrl()), url.trim()).toString();
				// java.net.URL writes file:///a as file:/a; local addresses keep the file:// form
				return absolute.startsWith("file:/") && !absolute.startsWith("file://") ? "file://" + absolute.substring(5) : absolute;
			} catch (Exception e) {
				return url;
			}
		}

		/**
		 * The text at url (http(s), file://, file:///android_asset/ or a path) decoded with encoding
		 * (UTF-8 if none); null on failure. On the UI thread the request runs on a worker thread that is waited for.
		 */
		public String getContentWithEncoding(final String url, final String encoding) {
			if (url == null) return null;
			final String userAgent = TorsalorApplication.getUserAgent(getContext());
			final Callable<String> read = new Callable<String>() {
				@Override
				public String call() throws Exception {
					return readContent(url, encoding, userAgent);
				}
			};
			try {
				if (Looper.myLooper() != Looper.getMainLooper()) return read.call();
				final FutureTask<String> task = new FutureTask<String>(read);
				new Thread(task).start();
				return task.get();
			} catch (Exception e) {
				logListeners.run(getContext(), Browser.this, 1, "getContentWithEncoding " + url + ": " + e);
				return null;
			}
		}
	}

	/** The objects exposed to page JavaScript, by name. */
	public class InterfaceList {

		private final LinkedHashMap<String, JavascriptInterface> mInterfaces = new LinkedHashMap<String, JavascriptInterface>();

		/** Exposes item to the page under item.getInterfaceName(), replacing one of the same name (from the next page on). */
		public void add(final JavascriptInterface item) {
			if (item == null) return;
			final String name = item.getInterfaceName();
			synchronized (mInterfaces) {
				mInterfaces.put(name, item);
			}
			ui(new Runnable() {
				@Override
				public void run() {
					addJavascriptInterface(item, name);
				}
			});
		}

		public Object get(String name) {
			synchronized (mInterfaces) {
				return mInterfaces.get(name);
			}
		}

		ArrayList<JavascriptInterface> all() {
			synchronized (mInterfaces) {
				return new ArrayList<JavascriptInterface>(mInterfaces.values());
			}
		}
	}

	/** Run by the Activity's onPause (pause) or onResume: pauses or resumes the page, then runs what was added. */
	public class LifecycleListeners {

		private final boolean mPause;
		private final CopyOnWriteArrayList<Runnable> mRunnables = new CopyOnWriteArrayList<Runnable>();

		LifecycleListeners(boolean pause) {
			mPause = pause;
		}

		public void add(Runnable runnable) {
			if (runnable != null) mRunnables.add(runnable);
		}

		public void run() {
			if (mPause) onPause();
			else onResume();
			for (Runnable runnable : mRunnables) runnable.run();
		}
	}

	/** Events for page JavaScript. */
	public class EventList {

		/** Calls the page's global function named event, if it has one, with args as strings. */
		public void run(String event, String[] args) {
			final StringBuilder script = new StringBuilder("(function(){var f=window[").append(JSONObject.quote(event))
				.append("];if(typeof f=='function')f(");
			for (int i = 0; args != null && i < args.length; i++) {
				if (i > 0) script.append(',');
				script.append(JSONObject.quote(args[i]));
			}
			evaluate(script.append(");})();").toString());
		}
	}

	/** Frees the page caches now or every cycle. */
	public class GarbageCollector {

		private int mCycle = 0;
		private final Runnable mCollect = new Runnable() {
			@Override
			public void run() {
				freeMemory();
				if (mCycle > 0) mHandler.postDelayed(this, mCycle);
			}
		};

		/** Period in ms; 0 stops the automatic collection. */
		public void setAutoCollectorCycle(int cycle) {
			mHandler.removeCallbacks(mCollect);
			mCycle = cycle;
			if (cycle > 0) mHandler.postDelayed(mCollect, cycle);
		}

		public void freeMemory() {
			ui(new Runnable() {
				@Override
				public void run() {
					clearCache(false);
					System.gc();
				}
			});
		}
	}

	public class TouchEvent {

		boolean listening = false;

		/** true while the host follows a drag itself: moves then do not scroll the page. */
		public void listenToTouchMove(boolean listen) {
			listening = listen;
		}
	}

	/** The Activity's options menu (back, forward) and popup menus. */
	public class OptionsMenu {

		private static final int ITEM_BACK = 1;
		private static final int ITEM_FORWARD = 2;
		public boolean isOptionsMenuOpen = false;

		public void composeOptionsMenu(Menu optionsMenu) {
			optionsMenu.clear();
			optionsMenu.add(Menu.NONE, ITEM_BACK, 0, TorsalorLanguage.ACTION_BACK);
			optionsMenu.add(Menu.NONE, ITEM_FORWARD, 1, TorsalorLanguage.ACTION_FORWARD)
				.setEnabled(history.getCurrentIndex() < history.getSize() - 1);
			isOptionsMenuOpen = true;
		}

		public void clickOptionsMenu(MenuItem item) {
			isOptionsMenuOpen = false;
			if (item.getItemId() == ITEM_BACK) function.goBack();
			else if (item.getItemId() == ITEM_FORWARD) function.goForward();
		}

		public void open(final PopMenu popMenu) {
			ui(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) popMenu.show();
				}
			});
		}
	}

	public class ContainerDiv {
		/** Overlay above the page for full-screen custom views; its tag is the Runnable that leaves the view. Set by BrowserDiv. */
		public FrameLayout coverLayout = null;
	}
}
