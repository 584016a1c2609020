/*
 * Holds the strip's entries and does its geometry. getTiledBitmap lays every entry's image side by
 * side into one bitmap and records each entry's rectangle. updateChildPosition turns those
 * rectangles into on-screen rectangles for a given scroll offset, including the wrap-around case.
 * getItemAtPosition then hit-tests against the on-screen rectangles. Tapping an entry loads a
 * redirect URL carrying the entry's encoded path.
 */
package torsalor.up.progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;

import torsalor.up.UpLayout;

public class ScrollingPanel {
	
	private final UpLayout mLayout;
	private final ArrayList<ScrollingItem> list;
	
	public ScrollingPanel(UpLayout layout) {
		mLayout = layout;
		list = new ArrayList<ScrollingItem>();
		// With null the panel starts empty, so getTiledBitmap returns null for it.
		setItems(null);
	}
	
	public void setItems(String[] items) {
		list.clear();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final String item = items[i];
				list.add(new ScrollingItem(item, new Runnable() {
					public void run() {
						// The item string is URI-encoded and appended as the url parameter of the
						// jump page, which the browser then loads.
						mLayout.getBrowser().function.load("http://news.example/updownloads/progress/jump.php?url=" + Uri.encode(item));
					}
				}));
			}
		}
	}
	
	public Bitmap getTiledBitmap() {
		if (list.size() == 0) return null;
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		int i;
		for (i = 0; i < list.size(); i++) {
			Bitmap bitmap = list.get(i).getBitmap(mLayout.getContext());
			// Tiling is all-or-nothing: if any item's image fails to load, every bitmap loaded so
			// far is recycled and null is returned.
			if (bitmap == null) {			
				for (int j = 0; j < bitmaps.size(); j++) {
					if (bitmaps.get(j) != null) bitmaps.get(j).recycle();
				}
				return null;
			} else {
				// Items sit edge to edge. For example, widths 300 and 200 give rects 0..300 and
				// 300..500, and a strip 500 wide.
				final int left = (i == 0) ? 0 : list.get(i - 1).getRect().right;
				list.get(i).setRect(new Rect(
						left, 
						0, 
						left + bitmap.getWidth(), 
						ScrollingCartoon.SCROLLING_HEIGHT));
				bitmaps.add(bitmap);
			}
		}	
		final Bitmap bitmap = Bitmap.createBitmap(
				list.get(list.size() - 1).getRect().right, // W
    			ScrollingCartoon.SCROLLING_HEIGHT, // H  
    			Bitmap.Config.ARGB_8888);
    	final Canvas canvas = new Canvas(bitmap);
    	for (i = 0; i < list.size(); i++) {
    		canvas.drawBitmap(bitmaps.get(i), new Rect(0, 0, bitmaps.get(i).getWidth(), bitmaps.get(i).getHeight()), list.get(i).getRect(), null);
    		// Each source bitmap is recycled once drawn, so only the tiled result survives.
    		bitmaps.get(i).recycle();
    	}
		return bitmap;
	}
	
	public ScrollingItem getItemAtPosition(float x, float y, int bgLeft) {
		if (list == null || list.size() == 0) return null;
		ScrollingItem rtn = null;
		for (int i = 0; i < list.size(); i++) {
			// This reads the rectangles set by the last updateChildPosition call, so it must
			// follow the latest offset change to be accurate.
			Rect drawingRect = list.get(i).getDrawingRect();
			if (drawingRect != null && UpProgress.inRect(drawingRect, x, y)) {
				rtn = list.get(i);
				break;
			}
		}
		return rtn;
	}
	
	public void updateChildPosition(int mBgLeft, int bitmapWidth) {
		if (list == null || list.size() == 0) return;
		try {
			final int viewWidth = mLayout.getWidth();
			for (int i = 0; i < list.size(); i++) {
				Rect baseRect = list.get(i).getRect();
				int left;
				// When wrapping, items ending past the offset shift left by it, and earlier items
				// follow the tail. For example, with strip width 1000, offset 800 and view width
				// 400, item 0..300 maps to 200..500 and item 700..1000 maps to -100..200; both are
				// kept because they overlap 0..400.
				if (mBgLeft + viewWidth < bitmapWidth) {
					left = baseRect.left - mBgLeft;
				} else {
					if (baseRect.right > mBgLeft) {
						left = baseRect.left - mBgLeft;
					} else {
						left = baseRect.left + (bitmapWidth - mBgLeft);
					}
				}
				final int right = left + baseRect.width();
				if (left < viewWidth && right > 0) {
					final Rect drawingRect = new Rect();
					drawingRect.top = baseRect.top;
					drawingRect.bottom = baseRect.bottom;
					drawingRect.left = left;
					drawingRect.right = right;
					list.get(i).setDrawingRect(drawingRect);
				} else {
					list.get(i).setDrawingRect(null);
				}
			}
		} catch (Exception e) {}
	}
	
}
