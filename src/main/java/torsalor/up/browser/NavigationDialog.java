/*
 * Opens a full-screen dialog with no title around a NavigationLayout as soon as it is constructed.
 * The layout can close the dialog through the runnable it receives, and every dismissal destroys
 * the layout.
 */
package torsalor.up.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import torsalor.up.UpLayout;

public class NavigationDialog extends Dialog {
	
	/**
	 * Same address as the first entry in BrowserMenu.
	 */
	public static final String SHORTCUT = "torsalor:upnavigation";

	public NavigationDialog(final UpLayout upLayout) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		
		final NavigationLayout navigationLayout = new NavigationLayout(upLayout, new Runnable() {
			@Override
			public void run() {
				NavigationDialog.this.dismiss();
			}
		});
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				navigationLayout.destroy();
			}
		});
		final Window window = this.getWindow();
		// Must come before setContentView, as Android requires for window features.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		// The back key cancels the dialog, but touches outside it do not.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(navigationLayout, new ViewGroup.LayoutParams(-1, -1));
		this.show();
		// Attributes are applied after show(); a width and height of -1 fill the screen.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0F;
		attr.gravity = Gravity.CENTER;
		attr.width = -1;
		attr.height = -1;
		window.setAttributes(attr);
	}
}
