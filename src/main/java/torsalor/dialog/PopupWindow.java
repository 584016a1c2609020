/*
 * Hosts a child Browser in an untitled, cancelable dialog and acts as that browser's
 * BrowserParent. The constructor builds the child and its layout. start() shows the dialog,
 * stretches the window to full size and then loads the url. destroy() is separate from dismissal,
 * for example called from a dismiss listener, and frees the child and runs the optional callback.
 */
package torsalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.BrowserParent;

/**
 * A dialog holding a child Browser that loads the given url when started.
 */
public class PopupWindow extends Dialog implements BrowserParent {

	public final Browser mChild;
	private final String mId;
	private final String mUrl;
	private final Runnable mOnDestroy;

	public PopupWindow(Browser browser, String id, String url, String style, Runnable onDestroy) {
		super(browser.getContext(), android.R.style.Theme_Dialog);
		final Context context = browser.getContext();
		mId = id;
		mUrl = url;
		mOnDestroy = onDestroy;
		// A blank style is passed as null; the child gets this dialog as its parent.
		mChild = new Browser(context, browser, style == null || style.trim().equals("") ? null : style, this);
		final FrameLayout layout = new FrameLayout(context);
		layout.addView(mChild, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(layout);
	}

	/** Shows the dialog and loads the url given to the constructor. */
	public void start() {
		show();
		// The window is sized after show(), full size in both directions.
		final WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(attr);
		// A null or blank url loads nothing.
		if (mUrl != null && !mUrl.trim().equals("")) mChild.function.load(mUrl);
	}

	/** Frees the child browser; called once the dialog is dismissed. */
	public void destroy() {
		// Frees the child browser before running the callback.
		mChild.onDestroy();
		if (mOnDestroy != null) mOnDestroy.run();
	}

	@Override
	public String getParentId() {
		return mId;
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public void doCancel() {
		dismiss();
	}
}
