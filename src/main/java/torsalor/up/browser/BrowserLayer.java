/*
 * Hosts one web browser inside a full-screen frame, with named top, bottom, left, right, middle
 * and browser slots that other code fills through addChild and removeChild. The constructor builds
 * the user agent and an error page, and wires listeners for page start, progress, history saving,
 * new and closed windows, logging and downloads. Touches reach processTouchEvent first and then a
 * gesture detector. The long-press fields are shared between the two: a long press on the right
 * edge followed by a drag rotates the whole layout, while a long press elsewhere drives the action
 * cover.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import torsalor.activity.TorsalorActivityInit;
import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.Browser;
import torsalor.core.browser.BrowserDiv;
import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.browser.clazz.ErrorListeners;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.browser.clazz.PageBeforeStartListeners;
import torsalor.core.browser.clazz.PageReadyListeners;
import torsalor.core.browser.clazz.RootViewInterface;
import torsalor.core.browser.clazz.WindowCreateCloseListener;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.StyleSheet;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Escape;
import torsalor.device.TorsalorScreen;
import torsalor.device.TorsalorSpecialKey;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.jcifs.Jcifs;
import torsalor.up.apps.jftp.Jftp;
import torsalor.up.browser.apps.ShortcutManager;
import torsalor.up.service.DownloadService;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.Storage;

public class BrowserLayer extends FrameLayout implements RootViewInterface{
	
	/**
	 * Owning container; it supplies the user, the shared action cover, the rotation matrix and the
	 * ability to add or remove layers.
	 */
	private final UpLayout mUpLayout;
	/**
	 * Handler bound to the constructing thread; it runs the delayed history save after each
	 * finished load.
	 */
	private final Handler mHistoryHandler;
	private final GestureDetector mGestureDetector;
	
	/**
	 * Overlay stacked inside the browser div's inner layout; it holds the thin progress bar.
	 */
	private final RelativeLayout upCover;
	
	//Top
	private final LinearLayout layout = new LinearLayout(getContext());
	/**
	 * The three rows of the vertical layout. Only middle stretches; top and bottom wrap their
	 * content.
	 */
	private final LinearLayout top = new LinearLayout(getContext());
	private final LinearLayout bottom = new LinearLayout(getContext());
	private final LinearLayout middle = new LinearLayout(getContext());
	
	/**
	 * Columns of the middle row. Only center, which holds the browser, takes the spare width.
	 */
	private final FrameLayout left = new FrameLayout(getContext());
	private final FrameLayout center = new FrameLayout(getContext());
	private final FrameLayout right = new FrameLayout(getContext());
	
	public final Browser browser;
	private final BrowserDiv mBrowserDiv;
	public final String userAgent;
	
	/**
	 * View id for the progress bar inside the overlay's RelativeLayout.
	 */
	private final int transparentProgressId = 1001;
	private final BrowserProgress transparentProgress;
	
	/**
	 * Width in pixels of the edge strips used to detect touches near the right, left and bottom
	 * edges.
	 */
	public static final int X_MARGIN = (int)UpActivity.scale(50);
	
	/**
	 * Keeps the hit test result of the last long press so that the action cover can act on it when
	 * the finger is lifted.
	 */
	private final HitHandler hitHandler = new HitHandler(this);
	
	public BrowserLayer(final UpLayout upLayout, final BrowserParent parent) {
		super(upLayout.getContext());
		
		mUpLayout = upLayout;
		mHistoryHandler = new Handler();
		
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.TRANSPARENT);
		
		top.setOrientation(LinearLayout.VERTICAL);
		top.setTag("top");
		
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setTag("bottom");
		
		middle.setOrientation(LinearLayout.HORIZONTAL);
		middle.setTag("middle");
		
		left.setTag("left");
		center.setTag("center");
		right.setTag("right");
		
		middle.addView(left, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Weight 1 with the side columns wrapping their content lets the browser fill whatever
		// width the left and right slots leave.
		middle.addView(center, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		middle.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		layout.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Weight 1 makes the middle row take all height not used by the top and bottom rows.
		layout.addView(middle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		layout.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		addView(layout);
		
		mGestureDetector = new GestureDetector(new BrowserDivGestureListener());
		// processTouchEvent always returns false, so the gesture detector also sees every
		// intercepted event, and the detector's result alone decides whether the div intercepts.
		mBrowserDiv = new BrowserDiv(upLayout.getContext(), null, parent) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return processTouchEvent(ev) || mGestureDetector.onTouchEvent(ev);
			}
		};
		mBrowserDiv.setClickable(true);
		browser = mBrowserDiv.browser;
		browser.setStyle("scrollbar:auto auto;background-color:#ffffff;browser-progress-dialog:hidden;");
		center.addView(mBrowserDiv);
		
		// Init user agent
		WebSettings websettings = browser.getSettings();
		// Everything from an existing " torsalor:" marker on is dropped before the segment is
		// appended, so rebuilding never stacks two markers. The shape is "<base>
		// torsalor:UpBrowser/<lang>-<country>/<w>x<h>x<density>/<name>/<versionName>/<versionCode>/<userId>/<escaped
		// name>".
		userAgent = websettings.getUserAgentString().split(" torsalor:")[0]
			+ " torsalor:UpBrowser/"
			+ browser.application.language + "-" + browser.application.country + "/"
			+ browser.application.screenWidth + "x" + browser.application.screenHeight + "x" + browser.application.screenDensity + "/"
			+ browser.application.getName() + "/" 
			+ browser.application.getVersionName() + "/"
			+ browser.application.getVersionCode() + "/"
			+ mUpLayout.user.id + "/"
			+ Escape.escape(mUpLayout.user.name);
		// The same string is set on the web settings and registered application-wide, so that
		// requests made outside the web view can send it too.
		websettings.setUserAgentString(userAgent);
		TorsalorApplication.setUserAgent(getContext(), userAgent);
		websettings.setLoadWithOverviewMode(true);
		
        // Set garbage collector
        browser.garbageCollector.setAutoCollectorCycle(30 * 1000);
		
		// Init basic function
		TorsalorActivityInit.initBasicUrlListener(browser);
		TorsalorActivityInit.initContentUrlListener(browser);
		TorsalorActivityInit.initPredefinedJavaScriptInterface(browser);
		TorsalorSpecialKey.disableAll(browser);
		
		// Over write default error listeners
		browser.errorListeners.clear();
		// Replaces the cleared default listeners. Failures show a generated page instead of an
		// error dialog.
		browser.errorListeners.add(new ErrorListeners.ErrorListener(){
			@Override
			public void run(Context context, Browser browser,int errorCode, String description, String failingUrl) {
				// The URL and description are HTML-escaped before insertion. The title and
				// weak-network message are inserted as they are.
				final String html = 
					"<html><head><title>" + TorsalorLanguage.TITLE_ERROR + "</title></head><body>"
					+ "<div style='border:1px solid #7f9db5;padding:10px;color:#389642;'>"
					+ "<div  style='font-size:24px;font-weight:bold;'>" + TorsalorLanguage.TITLE_ERROR + "</div>"
					+ "<hr>"
					+ "<div  style='font-size:16px;'>" + escapeHtml(failingUrl) + "</div>"
					+ "<div  style='font-size:16px;'>" + escapeHtml(description) + "</div>"
					+ "<hr>"
					+ "<div  style='font-size:16px;'>" + TorsalorLanguage.MESSAGE_WEAK_NETWORK + "</div>"
					+ "</div></body></html>";
				// The failing URL is recorded in history while the error page itself is loaded
				// without a history entry, so back and forward navigation lands on the URL that
				// failed rather than on the error HTML.
				browser.history.add(failingUrl);
				browser.function.loadHTMLWithoutHistory(html);
			}
		});
		
		upCover = new RelativeLayout(getContext());
		
		// Progress bar 5 pixels high, pinned to the bottom of the overlay. At 100 percent the
		// progress listener sets it back to 0.
		transparentProgress = new BrowserProgress(getContext(), Color.parseColor("#E3831D"), 128);
		transparentProgress.setId(transparentProgressId);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 5);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		upCover.addView(transparentProgress, lp1);
		
		mBrowserDiv.innerLayout.addView(upCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// Add listeners
		browser.pageBeforeStartListeners.add(new PageBeforeStartListeners.PageBeforeStartListener() {
			@Override
			public void run(final Browser browser, final String url) {
				// Every navigation clears any custom view, marks the layer loading, collapses the
				// menu and leaves find mode.
				upLayout.clearCustomView();
				isLoading = true;
				mUpLayout.setMenuHeight(0);
				mUpLayout.disableFindMode();
				if (!url.toLowerCase().startsWith("ftp://")) Jftp.cache.clear();
				if (!url.toLowerCase().startsWith("smb://")) Jcifs.cache.clear();
			}
		});
		browser.progressListeners.add(new LoadingProgressListeners.LoadingProgressListener(){
			@Override
			public void run(Context context, final Browser browser, int progress) {
				// A load has finished: the bar is reset, history is saved, next-page links are
				// preloaded and a collection is requested.
				if (progress == 100) {
					transparentProgress.setProgress(0);
					// The current history item and the snapshot are read when the task runs one
					// second later. If another navigation happens within that second, the later
					// page is the one saved.
					mHistoryHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							new BrowserHistory(mUpLayout.user).save(
								browser.history.getCurrentItem().getUrl(),
								browser.history.getCurrentItem().getTitle(),
								getSnapshot()
							);
						}
					}, 1000);
					preloadNextPage(browser);
					System.gc();
				} else {
					// Any progress below 100 marks the layer as loading again. isLoading is
					// cleared only by the page-ready listener.
					isLoading = true;
					transparentProgress.setProgress(progress);
				}
			}
		});
		browser.pageReadyListeners.add(new PageReadyListeners.PageReadyListener(){
			@Override
			public void run(Context context, Browser browser, String url) {
				isLoading = false;
			}
		});
		
		browser.setTouchListener(null);
		browser.setWindowCreateCloseListener(new WindowCreateCloseListener() {
			@Override
			public Browser getNewBrowser(Browser browser, boolean isDialog, boolean isUserGesture, boolean isLink) {
				// A popup or new window always opens in a new layer of the container. All the
				// flags are ignored.
				return mUpLayout.addLayer().browser;
			}
			@Override
			public void closeWindow(Browser browser) {
				// When a page closes its window, this whole layer is removed.
				mUpLayout.removeLayer(BrowserLayer.this, true);
			}
		});
		browser.allowErrorDialog = false;
		browser.logListeners.add(new LogListeners.LogListener(){
			@Override
			public void run(Context context, Browser browser, int type, String message) {
				// Console messages are stored together with the current page URL and the user id.
				Storage.log(browser.history.getCurrentItem().getUrl(), type, message, mUpLayout.user.id);
			}
		});
		browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads go through the shared dialog, using this view's context.
				downloadFile(getContext(), url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
		
		// A failure while adding the extra listeners is shown as a toast rather than aborting
		// construction of the layer.
		try {
			torsalor.up.browser.BrowserListeners.add(mUpLayout, BrowserLayer.this, browser);
		} catch (Exception e) {
			browser.application.toast(e.getLocalizedMessage());
		}
		
		browser.requestFocus();
		
	}

	// Escapes text before it is placed into the generated error page.
	private static String escapeHtml(String text) {
		// A null value becomes the text "null", as string concatenation would print it. Otherwise
		// each of the five HTML-special characters is replaced, so "a<b&c" becomes "a&lt;b&amp;c".
		if (text == null) return "null";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void downloadFile(final Context context, final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		final boolean online;
		final String purlname = PageSaver.getCleanedUrl(url.toLowerCase().trim());
		// The online-play choice appears only for an mp3 or mp4 URL whose MIME type is known. The
		// same URL with a null MIME type offers download and cancel only.
		if ((purlname.endsWith(".mp3") || purlname.endsWith(".mp4")) && mimetype != null) {
			online = true;
		} else {
			online = false;
		}
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(online ? R.string.multimediafile : R.string.downloadfile);
		dialog.setMessage(context.getString(online ? R.string.help_multimedia : R.string.help_download));
		dialog.setCancelable(true);
		if (online) {
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_multimedia_onlineplay), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Intent i = new Intent();  
					// The context may not be an Activity, so the new-task flag is needed to start
					// the viewer from it.
					i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The URL and the reported MIME type go to whichever app handles viewing that
					// type.
					i.setAction("android.intent.action.VIEW");    
					Uri murl = Uri.parse(url);
					i.setDataAndType(murl, mimetype);
					context.startActivity(i);
		        }
		    });
		}
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.download), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The download service receives every header value reported by the browser,
				// unchanged.
				DownloadService.download(context, url, userAgent, contentDisposition, mimetype, contentLength);
	        }
	    });
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
	        }
	    });
		dialog.show();
	}

	public UpLayout getUpLayout() {
		return mUpLayout;
	}
	
	/**
	 * Exceptions are swallowed. The bar is reset only if the stop call returns normally.
	 */
	public void stopLoading() {
		try {
			browser.function.stop();
			transparentProgress.setProgress(0);
		} catch (Exception e) {
		}
	}
	
	//------------------------ Methods of RootViewInterface
	@Override
	public View getView() {
		return this;
	}
	@Override
	public Browser getBrowser() {
		return browser;
	}
	@Override
	public Rect getRect() {
		// Returns the part of the window not covered by system decorations, not this view's own
		// bounds.
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		return rect;
	}
	@Override
	  public void addChild(String position, int index, View child) {
		if (position.equalsIgnoreCase("bottom")) {
			if (index >= 0) bottom.addView(child, index);
			else bottom.addView(child);
		} else if (position.equalsIgnoreCase("top")) {
			if (index >= 0) top.addView(child, index);
			else top.addView(child);
		} else if (position.equalsIgnoreCase("middle")) {
			if (index >= 0) middle.addView(child, index);
			else middle.addView(child);
		} else if (position.equalsIgnoreCase("left")) {
			left.addView(child);
		} else if (position.equalsIgnoreCase("browser")) {
			center.addView(child);
		} else if (position.equalsIgnoreCase("right")) {
			right.addView(child);
		} else if (position.equalsIgnoreCase("layout")) {
			addView(child);
		}
	  }
	@Override
	public void removeChild(String position, View child) {
		// Mirrors addChild's position names. Each removal is followed by an invalidate of the
		// container it came from.
		if (position.equalsIgnoreCase("bottom")) {
    		bottom.removeView(child);
    		bottom.invalidate();
    	} else if (position.equalsIgnoreCase("top")) {
    		top.removeView(child);
    		top.invalidate();
    	} else if (position.equalsIgnoreCase("middle")) {
    		middle.removeView(child);
    		middle.invalidate();
    	} else if (position.equalsIgnoreCase("left")) {
    		left.removeView(child);
    		left.invalidate();
    	} else if (position.equalsIgnoreCase("browser")) {
    		center.removeView(child);
    		center.invalidate();
    	} else if (position.equalsIgnoreCase("right")) {
    		right.removeView(child);
    		right.invalidate();
    	} else if (position.equalsIgnoreCase("layout")) {
    		removeView(child);
    		invalidate();
		}
	}
	/**
	 * Animations are accepted but ignored by this layer.
	 */
	@Override
	public void startAnimation(final String animation) {}
	@Override
	public void stopAnimation() {}
	
	/**
	 * Captures what is currently on screen, including bars and overlays, at view size.
	 */
	public Bitmap getSnapshot() {

		Bitmap bitmap;
		
		try {
			
			// Cache the view.
			destroyDrawingCache();
			// The drawing cache is rebuilt fresh and copied, and the cache bitmap is then recycled
			// and destroyed. Only the copy outlives the call.
			buildDrawingCache();
			Bitmap tmp = getDrawingCache();
			bitmap = Bitmap.createBitmap(tmp);
			tmp.recycle();
			destroyDrawingCache();
			
		} catch(Exception e) {
			// If anything fails, an empty bitmap of the view's size is returned instead.
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}
	    
		return bitmap;
	    
	}
	
	/**
	 * Draws the browser's whole captured content, which can be larger than the view. Returns null
	 * when nothing can be captured, and an empty view-sized bitmap on an exception.
	 */
	public Bitmap getPage() {
		try {
			final Picture picture = browser.capturePicture();
			if (picture == null) return null;
		    final Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		    final Canvas canvas = new Canvas(bitmap);
		    picture.draw(canvas);
			return bitmap;
		} catch(Exception e) {
			return Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}
	}
	
	@Override
	public void setStyle(String style) {
		mBrowserDiv.setStyle(style);
	}
	@Override
	public String getStyle(String key) {
		return mBrowserDiv.getStyle(key);
	}
	@Override
	public StyleSheet getStyleSheet() {
		return mBrowserDiv.styleSheet;
	}
	
	/**
	 * Where the current long press began. It holds view coordinates for an edge press and raw
	 * screen coordinates otherwise. It is null when no long press is active.
	 */
	private PointF longPress = null;
	private boolean longPressOnSide = false;
	/**
	 * Rotation in degrees of the current edge drag, relative to the angle at which the press
	 * started.
	 */
	private int rotation = 0;
	/**
	 * Receives the orientation name written by toggleScreenOrientation.
	 */
	public TorsalorScreen screen = null;
	
	/**
	 * Angle of a point around the browser div's centre, from -180 to 180, with y pointing down. A
	 * point straight right of centre gives 0 and one straight below gives 90.
	 */
	private int getDegree(float ex, float ey) {
		final float x = ex - mBrowserDiv.getWidth() / 2;
		final float y = ey - mBrowserDiv.getHeight() / 2;
		return (int)Math.round(Math.atan2(y, x) * 180/Math.PI);
	}
	
	public boolean isLoading = false;
	
	/**
	 * Edge tests use the container's current browser size. For example, with a 480-pixel width and
	 * a 75-pixel margin, only x greater than 405 counts as the right side.
	 */
	private boolean touchOnSide(MotionEvent event) {return event.getX() > mUpLayout.getBrowser().getWidth() - X_MARGIN;}
	private boolean touchOnLeftSide(MotionEvent event) {return event.getX() < X_MARGIN;}
	private boolean touchOnBottom(MotionEvent event) {return event.getY() > mUpLayout.getBrowser().getHeight() - X_MARGIN;}
	
	/**
	 * Only fling and long press act. Every other callback reports the event as unhandled.
	 */
	public class BrowserDivGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// Flings are ignored while cutting or selecting text.
        	if (mUpLayout.isCutMode() || mUpLayout.isSelectionMode()) return false;
			// A mostly horizontal fling that starts in a side strip opens one of four shortcut
			// sets, chosen by side and by which half of the height it started in.
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (touchOnSide(e1)) {
	        		mUpLayout.disableFindMode();
	        		if (e1.getY() > mUpLayout.getBrowser().getHeight() / 2) ShortcutManager.show(mUpLayout, "ShortcutFlingRightBottom");
	        		else ShortcutManager.show(mUpLayout, "ShortcutFlingRightTop");
				} else if (touchOnLeftSide(e1)) {
					mUpLayout.disableFindMode();
	        		if (e1.getY() > mUpLayout.getBrowser().getHeight() / 2) ShortcutManager.show(mUpLayout, "ShortcutFlingLeftBottom");
	        		else ShortcutManager.show(mUpLayout, "ShortcutFlingLeftTop");
				}
            } else {
            	// A mostly vertical fling that starts in the bottom strip shows the progress view
            	// if it is not already shown.
            	if (touchOnBottom(e1) && !mUpLayout.isUpPregressShown()) mUpLayout.showUpProgress();
            }
            return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			if (mUpLayout.isCutMode() || mUpLayout.isSelectionMode()) return;
			mUpLayout.disableFindMode();
			// A 50 ms vibration confirms that the long press was recognised.
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);
			// View coordinates are kept here because getDegree measures against the div's own
			// centre.
			if (touchOnSide(e)) {
				longPressOnSide = true;
				longPress = new PointF();
				longPress.x = e.getX();
				longPress.y = e.getY();
			} else {
				longPressOnSide = false;
				longPress = new PointF();
				// Raw coordinates go to the hit handler together with the browser's hit test
				// result, for the action cover to use.
				longPress.x = e.getRawX();
				longPress.y = e.getRawY();
				hitHandler.setHitResult(browser.getHitTestResult(), (int)longPress.x, (int)longPress.y);
			}
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	private boolean processTouchEvent(MotionEvent event) {
		// Masking the action makes secondary-finger down and up events match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting a finger ends move tracking. A pending non-edge long press then runs the
			// action cover on the stored hit.
			browser.touchEvent.listenToTouchMove(false);
			if (longPress != null) {
				longPress = null;
				if (!longPressOnSide) mUpLayout.actionCover.run(hitHandler.actionUnit);
			}
			// A rotation drag that ends near a right angle toggles the screen orientation
			if (mUpLayout.matrix != null) {
				while (rotation > 360) rotation = rotation - 360;
				while (rotation < 0) rotation = rotation + 360;
				// For example, a drag ending at -80 degrees normalises to 280 and toggles the
				// orientation, while 30 or 170 leave it unchanged. Either way the rotation preview
				// is cleared.
				if ((rotation > 45 && rotation < 135)
					|| (rotation > 225 && rotation < 315)) toggleScreenOrientation(mUpLayout);
				rotation = 0;
				mUpLayout.matrix = null;
				mUpLayout.postInvalidate();
			}
			// Zoom controls stay on only while a second finger is down.
			getBrowser().getSettings().setBuiltInZoomControls(false);
			getBrowser().setTouchListener(null);
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger cancels any long press and clears the action cover.
			longPress = null;
			mUpLayout.actionCover.run(null);
			getBrowser().getSettings().setBuiltInZoomControls(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves matter only after a long press has been recognised.
			if (longPress != null) {
				browser.touchEvent.listenToTouchMove(true);
				if (longPressOnSide) {
					// Rotation begins only once the finger leaves the right strip. The layout is
					// rotated around its centre by the angle swept from the press point.
					if (!touchOnSide(event)) {
						rotation = getDegree(event.getX(), event.getY()) - getDegree(longPress.x, longPress.y);
						mUpLayout.matrix = new Matrix();
						mUpLayout.matrix.setRotate(rotation, mUpLayout.getWidth() / 2, mUpLayout.getHeight() / 2);
						mUpLayout.postInvalidate();
					}
				} else {
					// Moves after an ordinary long press are passed to the action cover.
					mUpLayout.actionCover.processMoveEvent(event);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			browser.touchEvent.listenToTouchMove(false);
			break;
		}
		return false;		
	}
	
	/**
	 * Runs a script that, for each link whose text contains either localized phrase, hands the
	 * link's address to the page's preload interface. Errors are swallowed link by link.
	 */
	private void preloadNextPage(Browser browser) {
		String js = "javascript:";
		js = js + "var links = document.getElementsByTagName('a');";
		js = js + "for ( var i=0; i<links.length; i++ ){ try { ";
		js = js + "if(links[i].innerText.indexOf('" + browser.getContext().getString(R.string.nextpage) + "')>=0"
				+ "||links[i].innerText.indexOf('" + browser.getContext().getString(R.string.restall) + "')>=0"
				+ "){";
		js = js + "try { torsalorPreload.preload(links[i].href); } catch(e) { }";
		js = js + "}";
		js = js + "} catch(e) { } }";
		browser.function.load(js);
	}
	
	/**
	 * Width equal to height counts as not portrait, so toggling a square screen requests portrait.
	 */
	public static boolean isPortrait(Context context) {
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    return dm.widthPixels < dm.heightPixels;
	}
	
	/**
	 * Requests the other orientation and updates the screen field of every layer.
	 * UpActivity.orientation is left to onConfigurationChanged, which holds Configuration values.
	 */
	public static void toggleScreenOrientation(UpLayout UpLayout) {
		int orientation = isPortrait(UpLayout.getContext()) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        ((Activity)UpLayout.getContext()).setRequestedOrientation(orientation);
        // The name follows the requested orientation, so the layers are updated before the
        // configuration actually changes.
        final String scr = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        for (int i = 0; i < UpLayout.getLayerCount(); i++) {
        	BrowserLayer upLayer = UpLayout.getLayer(i);
        	upLayer.screen.screenOrientation = scr;
        }
	}
	
}
