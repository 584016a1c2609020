/*
 * Shows one bitmap in an untitled, cancelable dialog whose look comes from a style string. The
 * constructor builds a FrameLayout holding a FIT_CENTER ImageView, hooks the optional dismiss
 * callback and applies the style. start() shows the dialog and then sizes its window. Each later
 * setStyle() call parses more keys into the same StyleSheet and applies the result again.
 */
package torsalor.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * A dialog showing one image, styled by width, height, background-color, border-width and
 * event-multitouch (true: pinch-zoom and drag the image).
 */
public class ImageDialog extends Dialog {

	public final ImageView mView;
	private final Browser mBrowser;
	private final FrameLayout mLayout;
	private final StyleSheet mStyle;

	public ImageDialog(Browser browser, Bitmap bitmap, String style, final Runnable onDismiss) {
		super(browser.getContext(), android.R.style.Theme_Dialog);
		mBrowser = browser;
		mStyle = new StyleSheet(browser.getContext());
		mLayout = new FrameLayout(browser.getContext());
		mView = new ImageView(browser.getContext());
		mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmap != null) mView.setImageBitmap(bitmap);
		mLayout.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(mLayout);
		if (onDismiss != null) {
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismiss.run();
				}
			});
		}
		setStyle(style);
	}

	public void start() {
		show();
		// The window is sized after show(), since setStyle() resizes the window only while the
		// dialog is showing.
		applyWindowSize();
	}

	/** Merges a style string into the dialog's style and applies it. */
	public void setStyle(String style) {
		mStyle.parseStyle(style);
		final Drawable background = TorsalorDrawable.getDrawable(mBrowser, mStyle.get("background-color"));
		// Keeps the previous background when the style gives none.
		if (background != null) mLayout.setBackgroundDrawable(background);
		final int border = mStyle.getPx("border-width", 0);
		// The border is drawn as padding, so the layout's background shows as a frame around the
		// image.
		mLayout.setPadding(border, border, border, border);
		if ("true".equalsIgnoreCase(mStyle.get("event-multitouch"))) {
			// Before layout the view's width and height are 0, and the listener then fits the
			// image at its intrinsic size; it also switches the view to MATRIX scaling.
			mView.setOnTouchListener(new ImageMultiTouchListener(mView, mView.getWidth(), mView.getHeight(), 0, null));
		} else {
			mView.setOnTouchListener(null);
			// Restores FIT_CENTER, since an earlier multitouch listener may have left the view on
			// MATRIX scaling.
			mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		if (isShowing()) applyWindowSize();
	}

	private void applyWindowSize() {
		final WindowManager.LayoutParams attr = getWindow().getAttributes();
		// Without width or height in the style, the window wraps its content.
		attr.width = mStyle.getPx("width", ViewGroup.LayoutParams.WRAP_CONTENT);
		attr.height = mStyle.getPx("height", ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setAttributes(attr);
	}
}
