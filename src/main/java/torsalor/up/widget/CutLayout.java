/*
 * Shows a crop region over other content, shading everything outside it, with four translucent
 * corner handles that move the region's edges when dragged. The edges are shared fields; each drag
 * clamps them to the view and calls move(), which repositions the handles and requests a redraw.
 * cut() copies the same region out of a bitmap and needs a positive width and height, so move(t,
 * l, r, b) should set a region first because the edges start at 0.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import torsalor.natives.widget.AbsoluteLayout;
import torsalor.up.R;

public class CutLayout extends AbsoluteLayout {

	/**
	 * Each handle gets its own instance, so the drag origin in startX/startY is never shared
	 * between handles.
	 */
	private final class CutIconTouchListener implements OnTouchListener {
		private float startX = 0;
		private float startY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Raw screen coordinates are used because the handle itself moves under the
				// finger, which would shift view-relative coordinates.
				startX = event.getRawX();
				startY = event.getRawY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Each corner moves the two edges it touches; dragging the top-left handle from
				// raw (100, 50) to (130, 40) adds 30 to left and -10 to top.
				if (v.equals(leftTop)) {
					left += (int) (event.getRawX() - startX);
					top += (int) (event.getRawY() - startY);
				} else if (v.equals(rightTop)) {
					right += (int) (event.getRawX() - startX);
					top += (int) (event.getRawY() - startY);
				} else if (v.equals(rightBottom)) {
					right += (int) (event.getRawX() - startX);
					bottom += (int) (event.getRawY() - startY);
				} else if (v.equals(leftBottom)) {
					left += (int) (event.getRawX() - startX);
					bottom += (int) (event.getRawY() - startY);
				}
				// Near edges are clamped to the view first, then the far edges are pulled up to
				// them before being capped at the view size.
				if (top < 0) top = 0;
				if (left < 0) left = 0;
				if (bottom < top) bottom = top;
				if (right < left) right = left;
				if (bottom > getHeight()) bottom = getHeight();
				if (right > getWidth()) right = getWidth();
				// Resetting the origin makes each MOVE apply only the delta since the previous
				// event instead of re-adding the whole drag.
				startX = event.getRawX(); 
				startY = event.getRawY();
				move();
            }
			return true;
		}
	}
	
	public final int ICON_SIZE = 48;
	
	private int top;
	private int bottom;
	private int left;
	private int right;
	
	/**
	 * Parameter order is top, left, right, bottom, unlike Rect's left, top, right, bottom.
	 */
	public void move(int t, int l, int r, int b) {
		this.top = t;
		this.bottom = b;
		this.left = l;
		this.right = r;
		move();
	}
	
	public void move() {
		leftTop.setLayoutParams(new LayoutParams(ICON_SIZE, ICON_SIZE, left, top));
		// Right and bottom handles are offset by ICON_SIZE so all four icons sit inside the
		// region's corners.
		rightTop.setLayoutParams(new LayoutParams(ICON_SIZE, ICON_SIZE, right - ICON_SIZE, top));
		rightBottom.setLayoutParams(new LayoutParams(ICON_SIZE, ICON_SIZE, right - ICON_SIZE, bottom - ICON_SIZE));
		leftBottom.setLayoutParams(new LayoutParams(ICON_SIZE, ICON_SIZE, left, bottom - ICON_SIZE));
		postInvalidate();
	}
	
	public Rect getRect() {
		return new Rect(left, top, right, bottom);
	}
	
	public int getCutWidth() {
		return right - left;
	}
	
	public int getCutHeight() {
		return bottom - top;
	}
	
	public Bitmap getBlankBitmap() {
		return Bitmap.createBitmap(getCutWidth(), getCutHeight(), Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * getRect() is applied to src unchanged, so src's pixel coordinates must match this view's for
	 * the result to match the unshaded area.
	 */
	public Bitmap cut(Bitmap src) {
		Bitmap rtn = getBlankBitmap();
		Canvas canvas = new Canvas(rtn);
		canvas.drawBitmap(src, getRect(), new Rect(0, 0, getCutWidth(), getCutHeight()), null);
		return rtn;
	}
	
	private final ImageView leftTop;
	private final ImageView rightTop;
	private final ImageView rightBottom;
	private final ImageView leftBottom;

	public CutLayout(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		leftTop = new ImageView(context);
		leftTop.setBackgroundColor(Color.TRANSPARENT);
		leftTop.setImageResource(R.drawable.cut_lefttop);
		leftTop.setAlpha(0x7F);
		leftTop.setClickable(true);
		leftTop.setOnTouchListener(new CutIconTouchListener());
		
		rightTop = new ImageView(context);
		rightTop.setBackgroundColor(Color.TRANSPARENT);
		rightTop.setImageResource(R.drawable.cut_righttop);
		rightTop.setAlpha(0x7F);
		rightTop.setClickable(true);
		rightTop.setOnTouchListener(new CutIconTouchListener());
		
		rightBottom = new ImageView(context);
		rightBottom.setBackgroundColor(Color.TRANSPARENT);
		rightBottom.setImageResource(R.drawable.cut_rightbottom);
		rightBottom.setAlpha(0x7F);
		rightBottom.setClickable(true);
		rightBottom.setOnTouchListener(new CutIconTouchListener());
		
		leftBottom = new ImageView(context);
		leftBottom.setBackgroundColor(Color.TRANSPARENT);
		leftBottom.setImageResource(R.drawable.cut_leftbottom);
		leftBottom.setAlpha(0x7F);
		leftBottom.setClickable(true);
		leftBottom.setOnTouchListener(new CutIconTouchListener());
		
		addView(leftTop);
		addView(rightTop);
		addView(rightBottom);
		addView(leftBottom);
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#000000"));
		paint.setAlpha(0xC0);
		// Four bands cover the view outside the region: full-width strips above and below, and
		// side strips spanning only top to bottom, so no area is shaded twice.
		canvas.drawRect(new RectF(0, 0, getWidth(), top), paint);
		canvas.drawRect(new RectF(0, top, left, bottom), paint);
		canvas.drawRect(new RectF(right, top, getWidth(), bottom), paint);
		canvas.drawRect(new RectF(0, bottom, getWidth(), getHeight()), paint);
		super.onDraw(canvas);
	}
}
