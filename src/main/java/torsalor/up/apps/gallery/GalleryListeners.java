/*
 * Registers gallery handlers on a Browser for an UpLayout: two exact-URL listeners
 * (torsalor:galleryactivity, torsalor:galmaker) and three extension listeners ("gallery" variants,
 * "gal", "gam"), none of which adds its URL to history. Each handler starts its viewer or maker,
 * loads the user's home page if the browser history is empty, then reports the URL through
 * reportAppRun. The gallery-extension handler parses the URL into GalleryArguments, caches the
 * source through Storage and opens a RemoteGallery on the UI thread.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ExtensionListener;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.utilities.Utilities;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.storage.Storage;

public class GalleryListeners {
	/**
	 * Every listener captures upLayout, so handlers always open views in the layout given here.
	 */
	public static void addListeners(final Browser browser, final UpLayout upLayout) {
		
		browser.urlListeners.add(new UrlListener("torsalor:galleryactivity") {
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }
			@Override
			public void run(Context context, Browser browser, String url) {
				// Without a "?path=" part the viewer is started with a null path.
				if (url.contains("?path=")) {
					// 6 is the length of "?path=", so "torsalor:galleryactivity?path=/a/b" gives
					// "/a/b". Any text after it, including further '&' pairs, stays in the path.
					final String path = url.substring(url.indexOf("?path=") + 6);
					GalleryViewer.start(upLayout, path);
				} else {
					GalleryViewer.start(upLayout, null);
				}
				// With an empty history the user's home page is loaded; each handler below repeats
				// this check after launching.
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
		browser.urlListeners.addExtension(new ExtensionListener(new String[]{"gallery", "gallery.php", "gallery.jsp", "gallery.asp"}) {
			@Override
			public boolean shouldProcessOnline() { return true; }
			@Override
			public boolean shouldProcessLocal() { return true; }
			@Override
			public boolean shouldAddToHistory(String url) { return false; }
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				final GalleryArguments argu = new GalleryArguments(url);
				final String lowerUrl = url.toLowerCase();
				// Matched case-insensitively and only as a whole query pair, so
				// "x.gallery?Cache=FALSE" or "x.gallery?a=1&cache=false" turns caching off.
				final boolean noCache = lowerUrl.contains("?cache=false") || lowerUrl.contains("&cache=false");
				// A click opens the clicked URL through FileListeners, whose runnable replaces the
				// gallery with one in a new layer.
				final RemoteGallery.OnGalleryClick onClick = new RemoteGallery.OnGalleryClick() {
					@Override
					public void run(final RemoteGallery remoteGallery, final String clickedUrl) {
						FileListeners.open(upLayout, clickedUrl, new Runnable() {
							@Override
							public void run() {
								// Position, arguments and click handler are read before dismiss so
								// the rebuilt RemoteGallery keeps the same selection and behaviour
								// while the new layer's browser loads the clicked URL.
								final int currentIndex = remoteGallery.gallery.getSelectedItemPosition();
								final GalleryArguments argu = remoteGallery.mArgu;
								final RemoteGallery.OnGalleryClick onClick = remoteGallery.mOnClick;
								remoteGallery.dismiss();
								upLayout.addLayer(new Runnable() {
									@Override
									public void run() {
										new RemoteGallery(browser, upLayout.user, argu, currentIndex, onClick);
									}
								}).getBrowser().function.load(clickedUrl);
							}
						}, null);
					}
				};
				// The callback gets the cached local path; argu.url is swapped to it and the
				// gallery opens at index 0. The context must be an Activity, since it is cast to
				// post the work to the UI thread.
				Storage.saveCacheAndRun(browser, url, noCache, new Utilities.CacheRunnable() {
					@Override
					public void run(final String path) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								argu.url = path;
								new RemoteGallery(browser, upLayout.user, argu, 0, onClick);
							}
						});
					}
				}, upLayout.user.id);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home);
				upLayout.user.reportAppRun(url);
			}
		});
		browser.urlListeners.addExtension(new ExtensionListener(new String[]{"gal"}) {
			@Override
			public boolean shouldProcessOnline() { return true; }
			@Override
			public boolean shouldProcessLocal() { return true; }
			@Override
			public boolean shouldAddToHistory(String url) { return false; }
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// The whole URL, arguments included, is handed to GalGallery.
				GalGallery.view(browser, upLayout.user, url);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home); 
				upLayout.user.reportAppRun(url);
			}
		});
		browser.urlListeners.addExtension(new ExtensionListener(new String[]{"gam"}) {
			@Override
			public boolean shouldProcessOnline() { return true; }
			@Override
			public boolean shouldProcessLocal() { return true; }
			@Override
			public boolean shouldAddToHistory(String url) { return false; }
			@Override
			public void run(final Context context, final Browser browser, final String url) {
				// Unlike torsalor:galmaker below, this passes the URL so GalMaker starts from that
				// file.
				GalMaker.start(upLayout, url);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home); 
				upLayout.user.reportAppRun(url);
			}
		});
		
		browser.urlListeners.add(new UrlListener("torsalor:galmaker") {
			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) { return false; }
			@Override
			public void run(Context context, Browser browser, String url) {
				GalMaker.start(upLayout);
				if (browser.history.getSize() == 0) browser.function.load(upLayout.user.home); 
				upLayout.user.reportAppRun(url);
			}
		});
		
	}
}
