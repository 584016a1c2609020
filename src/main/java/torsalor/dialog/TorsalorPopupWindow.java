package torsalor.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

/**
 * JavaScript interface that opens a url in a PopupWindow.
 */
public class TorsalorPopupWindow extends JavascriptObject {

	public TorsalorPopupWindow(Browser browser) {
		super(browser, "PopupWindow");
	}

	/** Opens url in a popup; style is applied to the popup's browser. */
	public void show(final String url, final String style) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final PopupWindow popup = new PopupWindow(mBrowser, getInterfaceName(), url, style, null);
				popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						popup.destroy();
					}
				});
				popup.start();
			}
		});
	}
}
