package torsalor.up;

import android.webkit.WebView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A phone's WebView as far as the app sees it: page events after each load, its size, hit tests, page JavaScript. */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

	/** Does one step on the page; false if the step is not one of these. */
	static boolean step(String s) throws Exception {
		return false;
	}
}
