/*
 * Shows a Div in a borderless, transparent, full-width dialog over the browser's context. The
 * style is parsed into styleSheet for subclasses and also applied to the Div, children stack
 * vertically inside the Div's innerLayout, and start() shows the dialog.
 */
package torsalor.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;

/**
 * Dialog over the browser's Activity whose content is a Div styled by the style string;
 * subclasses put their views in with addChild() and show it with start().
 */
public class DivDialog extends Dialog {

	protected final Context mContext;
	protected final StyleSheet styleSheet;

	private final Div mDiv;

	public DivDialog(Browser browser, String name, String style) {
		super(browser.getContext());
		mContext = browser.getContext();
		styleSheet = new StyleSheet(mContext).parseStyle(style);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window leaves only the Div's own colors and margins visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTitle(name);
		mDiv = new Div(mContext);
		mDiv.setStyle(style);
		setContentView(mDiv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// This is set after setContentView and makes the window as wide as the screen, with its
		// height following the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addChild(View child) {
		// Each child fills the width and stacks below the earlier ones.
		mDiv.innerLayout.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void start() {
		show();
	}
}
