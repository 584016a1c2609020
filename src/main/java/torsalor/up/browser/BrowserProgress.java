/*
 * Shows loading progress as a coloured bar whose width is a percentage of this frame's width.
 */
package torsalor.up.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BrowserProgress extends FrameLayout {
	
	public final ImageView progressView;

	public BrowserProgress(Context context, int color, int alpha) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.progressView = new ImageView(context);
		this.progressView.setImageDrawable(new ColorDrawable(color));
		this.progressView.setAlpha(alpha);
		this.progressView.setLayoutParams(new LayoutParams(0, -1));
		this.addView(progressView);
	}
	
	public void setProgress(int percent) {
		// Integer math truncates before the rounding; for example, width 333 at 50 percent gives
		// 166. Before layout getWidth is 0, so the bar stays empty.
		final int width = Math.round(this.getWidth() * percent / 100);
		this.progressView.setLayoutParams(new LayoutParams(width, -1));
	}
	
	public int getProgress() {
		// Reads the percentage back from measured widths, so it matches setProgress only after
		// layout.
		return Math.round(this.progressView.getWidth() * 100.0F / this.getWidth());
	}
}
