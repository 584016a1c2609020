/*
 * Pairs an image path with a click action for one entry in the scrolling strip. It also holds two
 * rectangles that ScrollingPanel fills: the entry's place in the tiled bitmap and its current
 * place on screen.
 */
package torsalor.up.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import torsalor.core.style.TorsalorDrawable;

public class ScrollingItem {
	
	private final String path;
	private final Runnable runnable;
	
	/**
	 * Position inside the tiled strip bitmap, set by ScrollingPanel.getTiledBitmap.
	 */
	private Rect rect = null;
	public void setRect(Rect rect) {this.rect = rect;}
	public Rect getRect() {return rect;}
	
	/**
	 * Position in view coordinates after scrolling; it is null while the entry is off screen.
	 */
	private Rect drawingRect = null;
	public void setDrawingRect(Rect rect) {this.drawingRect = rect;}
	public Rect getDrawingRect() {return drawingRect;}
	
	public ScrollingItem(String path, Runnable runnable) {
		this.path = path;
		this.runnable = runnable;
	}
	
	public void run(){
		if (runnable != null) runnable.run();
	}
	
	public Bitmap getBitmap(Context context) {
		final Drawable drawable = TorsalorDrawable.getDrawable(context, null, path, null);
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap rtn = ((BitmapDrawable)drawable).getBitmap();
			// The bitmap is rescaled to SCROLLING_HEIGHT while keeping its aspect ratio. For
			// example, 200×50 with height 100 gives 200 × 100 / 50 = 400 wide. The width uses
			// integer division, and the source bitmap is recycled afterwards.
			if (rtn.getHeight() != ScrollingCartoon.SCROLLING_HEIGHT) {
				final Bitmap newBitmap = Bitmap.createBitmap(
										rtn.getWidth() * ScrollingCartoon.SCROLLING_HEIGHT / rtn.getHeight(), // W 
										ScrollingCartoon.SCROLLING_HEIGHT, // H  
										Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(newBitmap);				
				canvas.drawBitmap(rtn, new Rect(0, 0, rtn.getWidth(), rtn.getHeight()), 
											new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()), null);
				rtn.recycle();
				rtn = newBitmap;
			}
			return rtn;
		}
		return null;
	}
}
