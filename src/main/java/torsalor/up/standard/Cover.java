/*
 * Opens itself from the constructor as a black full-screen dialog with the drawable fitted in the
 * centre. A tap, a back press or the optional timer all end in dismiss(), which triggers the
 * dismiss listener.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Full-screen picture shown over everything; a tap closes it, and a positive coverTime (seconds)
 * closes it by itself. onDismiss, if any, runs once it has gone.
 */
public class Cover extends Dialog {
	
	public Cover(Context context, Drawable drawable, int coverTime, final Runnable onDismiss) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final ImageView image = new ImageView(context);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageDrawable(drawable);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// The listener is attached only when onDismiss is given.
		if (onDismiss != null) setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismiss.run();
			}
		});
		// Requested before setContentView, as Android requires.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(image);
		show();
		// Set after show(), so the window fills the screen.
		final WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(attr);
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread. isShowing() skips the timer when a tap already closed
		// the cover. coverTime * 1000L is computed as a long.
		if (coverTime > 0) new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) dismiss();
			}
		}, coverTime * 1000L);
	}
	
}
