/*
 * Lays out ActionItem children along a circular arc around a touched point and grows the arc's
 * radius over a short animation. show(x, y) clamps the center, sizes the radius from the child
 * count and picks a half or quarter arc that fits the view; the six-argument show() then places
 * children at a fifteenth of the radius and schedules Handler messages that enlarge it through
 * showStatic(). isReady() is false from that call until the final frame, and with wedgeMode onDraw
 * traces the current arc.
 */
package torsalor.up.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import torsalor.natives.widget.AbsoluteLayout;
import torsalor.up.UpActivity;
import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionLayerInterface;

public class CycleLayout extends AbsoluteLayout implements ActionLayerInterface {
	
	private Wedge wedge = null;
	public static class Wedge {
		public int start;
		public int end;
		public int centerX;
		public int centerY;
		public int radius;
		
		public Wedge(final int start, final int end, final int centerX, final int centerY, final int radius) {
			this.start = start;
			this.end = end;
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
		}
		
		public void draw(final Canvas canvas) {
			final Paint paint = new Paint();
			final RectF rect = new RectF();
			rect.top = centerY - radius;
			rect.bottom = centerY + radius;
			rect.left = centerX - radius;
			rect.right = centerX + radius;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setPathEffect(new DashPathEffect(new float[]{15, 8}, 0));
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setAlpha(0x30);
			final int angle = end - start;
			canvas.drawArc(rect, start, angle, true, paint);
		}
	}
	
	private final int iconWidth;
	private final int iconHeight;
	private final boolean wedgeMode;
	public CycleLayout(final Context context, final int widthOfIcon, final int heightOfIcon, final boolean wedge) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.iconWidth = widthOfIcon;
		this.iconHeight = heightOfIcon;
		this.wedgeMode = wedge;
	}
	
	private Rect getFrameRect(final int centerX, final int centerY, final int radius) {
		final Rect rect = new Rect();
		rect.top = centerY - radius - iconHeight / 2;
		rect.bottom = centerY + radius + iconHeight / 2;
		rect.left = centerX - radius - iconWidth / 2;
		rect.right = centerX + radius + iconWidth / 2;
		return rect;
	}
	
	private void showChild(final ActionItem child, final int degree, final int centerX, final int centerY, final int radius) {
		double hudu = degree * Math.PI / 180.0;
		// Icons are centered on the arc point; 90 degrees, radius 100, center (200, 300) and
		// 48-pixel icons give a top-left of (176, 376).
		int x = (int)Math.round(Math.cos(hudu) * radius);
		int y = (int)Math.round(Math.sin(hudu) * radius);
		x = centerX + x - iconWidth / 2;
		y = centerY + y - iconHeight / 2;
		child.setLayoutParams(new LayoutParams(iconWidth, iconHeight, x, y));
	}
	
	/*
	 * Animation
	 */
	
	private static final int ANIMATION_FRAMES = 15;
	/**
	 * 20 ms per frame; the finishing message lands about 300 ms after show() starts.
	 */
	private static final int ANIMATION_FRAME_DURATION = 1000 / 50;
	private static final int MSG_ANIMATE = 1000;
	private long mCurrentAnimationTime;
	private final DrawingHandler mHandler = new DrawingHandler();
	private int mAnimationStep = 1;

    private class DrawingHandler extends Handler {
    	public int start = 0;
    	public int end = 0;
    	public int centerX = 0;
    	public int centerY = 0;
    	public int radius = 0;
    	public boolean reverse = false;
		@Override
        public void handleMessage(final Message m) {
            switch (m.what) {
                case MSG_ANIMATE: {
    				((Activity) getContext()).runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    		        		// Each frame uses radius / ANIMATION_FRAMES * step with integer
    		        		// division first, so a radius of 200 grows by 13 per step to 195; one
    		        		// extra frame then lays out the exact radius and marks the layout
    		        		// ready.
    		        		if (mAnimationStep >= ANIMATION_FRAMES) {
    		        			showStatic(start, end, centerX, centerY, radius, reverse);
    		        			mIsReady = true;
    		    			} else {
    		    				mAnimationStep++;
    		    				showStatic(start, end, centerX, centerY, radius / ANIMATION_FRAMES * mAnimationStep, reverse);
    		    				mCurrentAnimationTime += ANIMATION_FRAME_DURATION;
    		    				mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
    		    			}
    					}
    				});	
                    break;
                }
            }
        }
    };
    
	@Override
	public ActionInterface getAction(final int index) {
		return (ActionInterface) getChildAt(index);
	}

	@Override
	public int getNumberOfActions() {
		return getChildCount();
	}
	
	@Override
	public void removeActions() {
		this.removeAllViews();
		wedge = null;
		postInvalidate();
	}

	@Override
	public void removeAction(final ActionInterface action) {
		this.removeView((View) action);
	}
	
	@Override
	public void addAction(final ActionInterface action) {
		this.addView((View) action);
	}
	
	@Override
	public void show(final int x, final int y) {
		final int w = getWidth();
		final int h = getHeight();
		int centerX = x < iconWidth / 2 ? iconWidth / 2 : x;
		centerX = centerX > w - iconWidth / 2 ? w - iconWidth / 2 : centerX;
		int centerY = y < iconHeight / 2 ? iconHeight / 2 : y;
		centerY = centerY > h - iconHeight / 2 ? h - iconHeight / 2 : centerY;
		// The radius grows with the child count but never falls below what UpActivity.scale gives
		// for 135.
		int oradius = Math.round((Math.max(iconWidth, iconHeight) * getChildCount() / 3.2f));
		oradius = (int) UpActivity.scale(oradius);
		final int radius = Math.max(oradius, (int) UpActivity.scale(135.0f));
		Rect rect = getFrameRect(centerX, centerY, radius);
		// When the frame fits vertically, the left half circle (90 to 270) is used if it also
		// clears the left edge, else the right half (-90 to 90); when it fits horizontally, the
		// upper half (-180 to 0) is used if it clears the top, else the lower half.
		if (rect.bottom < h && rect.top > 0) {
			if (rect.left > 0) show(90, 270, centerX, centerY, radius, true);
			else show(-90, 90, centerX, centerY, radius, false);
		} else if (rect.right < w && rect.left > 0) {
			if (rect.top > 0) show(-180, 0, centerX, centerY, radius, false);
			else show(0, 180, centerX, centerY, radius, true);
		} else {
			// Otherwise a quarter arc at 1.5 times the unclamped radius is used, opening downward
			// if that frame clears the bottom, and toward the view's horizontal middle.
			int r = Math.round(oradius * 1.5f);
			rect = getFrameRect(centerX, centerY, r);
			if (rect.bottom < h) {
				if (centerX > w / 2) show(90, 180, centerX, centerY, r, true);
				else show(0, 90, centerX, centerY, r, false);
			} else {
				if (centerX > w / 2) show(-180, -90, centerX, centerY, r, true);
				else show(-90, 0, centerX, centerY, r, false);
			}
		}
	}
	
	public void show(final int start, final int end, final int centerX, final int centerY, final int radius, final boolean reverse) {
		mIsReady = false;
		showStatic(start, end, centerX, centerY, radius / ANIMATION_FRAMES, reverse);
		try {
			mAnimationStep = 1;
			mHandler.start = start;
			mHandler.end = end;
			mHandler.centerX = centerX;
			mHandler.centerY = centerY;
			mHandler.radius = radius;
			mHandler.reverse = reverse;
			mCurrentAnimationTime = SystemClock.uptimeMillis() + ANIMATION_FRAME_DURATION;
			// Pending frames are dropped so a new show() restarts the animation rather than
			// running two schedules over one shared set of parameters.
			mHandler.removeMessages(MSG_ANIMATE);
			mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
		} catch (Exception e) {
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void showStatic(final int start, final int end, final int centerX, final int centerY, final int radius, final boolean reverse) {
		final int c = getChildCount();
		// With one child or none, nothing is positioned and the wedge is not updated, since the
		// angle step divides by c - 1.
		if (c <= 1) return;
		wedge = new Wedge(start, end, centerX, centerY, radius);
		// The step is whole degrees and the last child is forced to end so rounding never leaves
		// it short; 0 to 90 with five children gives 0, 22, 44, 66, 90.
		int r = (end - start) / (c - 1);
		r = Math.round(r);
		if (reverse) {
			for (int i = c - 1; i >= 0; i--) {
				// Reverse mode walks the angles backwards: 90 to 270 with three children puts
				// child 2 at 90, child 1 at 180 and child 0 at 270.
				int degree = (i == 0) ? end : start + (c - i - 1) * r;
				ActionItem icon = (ActionItem) getChildAt(i);
				showChild(icon, degree, centerX, centerY, radius);
			}
		} else {
			for (int i = 0; i < c; i++) {
				int degree = (i == c - 1) ? end : start + (r * i);
				ActionItem icon = (ActionItem) getChildAt(i);
				showChild(icon, degree, centerX, centerY, radius);
			}
		}
	}
	
	private boolean mIsReady = false;
	@Override
	public boolean isReady() {
		return mIsReady;
	}
	
	@Override
    protected void onDraw(final Canvas canvas) {
		if (wedgeMode && wedge != null) wedge.draw(canvas);
        super.onDraw(canvas);
    }
}
