/*
 * Lets the user draw freehand strokes with a finger over a solid colour or a scaled-to-fit bitmap,
 * with undo and redo. Each touch-down starts a DrawingUnit that copies the current paint, and each
 * move appends a point to it. onDraw paints the background bitmap first and then every unit in
 * list order as connected line segments. Two lists share the strokes: units holds what is shown
 * and cancelUnits holds what was undone. goBack, goForward, clear and recover move strokes between
 * them, a new stroke empties cancelUnits, and getBitmap captures the rendered result through the
 * drawing cache.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class FingerDrawingView extends View {
	
	public static String DEFAULT_COLOR = "#222222";
	public static String DEFAULT_BG = "#FEFEFE";
	public static int DEFAULT_WIDTH = 10;

	/**
	 * One stroke: its points in touch order plus a private paint.
	 */
	public static class DrawingUnit {
		
		final public ArrayList<PointF> points = new ArrayList<PointF>();
		final public Paint paint = new Paint();

		/**
		 * Copies only colour and width from p, so later calls to setLineColor or setLineWidth do
		 * not restyle strokes already drawn.
		 */
		public DrawingUnit(Paint p) {
			paint.setColor(p.getColor());
			paint.setStrokeWidth(p.getStrokeWidth());
			paint.setStyle(Style.FILL);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Cap.ROUND);
		}

		public void addPoint(PointF point) {
			points.add(point);
		}

		/**
		 * n points give n-1 segments, so a stroke with one point (a tap with no move) draws
		 * nothing.
		 */
		public void draw(Canvas canvas) {
			if (points.size() == 0) {
				return;
			}
			for (int i = 0; i < points.size() - 1; i++) {
				PointF curr = points.get(i);
				PointF next = points.get(i + 1);
				canvas.drawLine(curr.x, curr.y, next.x, next.y, paint);
			}
		}
	}

	private final Paint paint = new Paint();
	private final ArrayList<DrawingUnit> units = new ArrayList<DrawingUnit>();
	/**
	 * Undone strokes used as a stack: the last element is the next one goForward restores.
	 */
	private final ArrayList<DrawingUnit> cancelUnits = new ArrayList<DrawingUnit>();
	/**
	 * Stroke that receives ACTION_MOVE points; it is null until the first ACTION_DOWN.
	 */
	private DrawingUnit currentUnit = null;
	private Bitmap bgBitmap = null;

	public FingerDrawingView(Context context) {
		super(context);
		setBackgroundColor(Color.parseColor(DEFAULT_BG));
		// A clickable view's super.onTouchEvent consumes the gesture, which keeps move events
		// arriving after the down.
		setClickable(true);
		paint.setColor(Color.parseColor(DEFAULT_COLOR));
		paint.setStrokeWidth(DEFAULT_WIDTH);
		paint.setStyle(Style.FILL);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
	}

	public void setLineColor(int color) {
		paint.setColor(color);
	}

	public void setBg(int color) {
		bgBitmap = null;
		setBackgroundColor(color);
	}
	
	private void setBg(Bitmap bitmap) {
		bgBitmap = bitmap;
		postInvalidate();
	}
	
	public void setBg(String path) {
		if (path == null) {
			bgBitmap = null;
		} else {
			// Drops the first seven characters of path and decodes the rest as a file path.
			String filePath = path.substring(7);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			int maxItemSize = 480;
			options.inJustDecodeBounds = false;
			// Integer division happens before the float conversion: a 1000x700 image gives
			// 1000/480 = 2 and 700/480 = 1, so inSampleSize is 2, and any image under 960 px on
			// both sides gets 1.
			final float widthScale = options.outWidth / maxItemSize;
			final float heightScale = options.outHeight / maxItemSize;
			final float scale = Math.max(heightScale, widthScale);
			options.inSampleSize = Math.max(1, Math.round(scale));
			
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			// If decoding fails, the previous background bitmap stays.
			if (bitmap!=null) setBg(bitmap);
		}
	}

	public void setLineWidth(int width) {
		paint.setStrokeWidth(width);		
	}
	
	public int getLineColor() {
		return paint.getColor();		
	}

	public float getLineWidth() {
		return paint.getStrokeWidth();
	}
	
	/**
	 * Pushes strokes last to first, so the first stroke ends on top of the stack and goForward
	 * brings strokes back in their drawing order.
	 */
	public void clear() {
		if (units.size() == 0)
			return;
		for (int i = units.size() - 1; i >= 0; i--) {
			cancelUnits.add(units.get(i));
		}
		units.clear();
		postInvalidate();
	}

	public void goBack() {
		if (units.size() == 0)
			return;
		DrawingUnit unit = units.get(units.size() - 1);
		units.remove(units.size() - 1);
		cancelUnits.add(unit);
		postInvalidate();
	}
	
	public void goForward() {
		if (cancelUnits.size() == 0)
			return;
		DrawingUnit unit = cancelUnits.get(cancelUnits.size() - 1);
		cancelUnits.remove(cancelUnits.size() - 1);
		units.add(unit);
		postInvalidate();
	}

	/**
	 * Takes strokes from the top of the stack first: after two goBack calls on [A,B,C],
	 * cancelUnits is [C,B], and this re-adds B then C to give [A,B,C].
	 */
	public void recover() {
		if (cancelUnits.size() == 0)
			return;
		for (int i = cancelUnits.size() - 1; i >= 0; i--) {
			units.add(cancelUnits.get(i));
		}
		cancelUnits.clear();
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Starting a stroke empties the redo stack, so undone strokes can no longer be restored.
		if (action == MotionEvent.ACTION_DOWN) {
			currentUnit = new DrawingUnit(paint);
			units.add(currentUnit);
			cancelUnits.clear();
			PointF point = new PointF();
			point.x = event.getX();
			point.y = event.getY();
			currentUnit.addPoint(point);
			postInvalidate();
		} else if (action == MotionEvent.ACTION_MOVE) {
			PointF point = new PointF();
			point.x = event.getX();
			point.y = event.getY();
			currentUnit.addPoint(point);
			postInvalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bgBitmap != null) {
			// Uses the smaller ratio so the whole bitmap fits, then centres it: a 960x960 bitmap
			// in a 480x800 view gives rate 0.5, so it is drawn at 480x480 with left 0 and top 160.
			float wRate = (float)getWidth() / (float)bgBitmap.getWidth();
			float hRate = (float)getHeight() / (float)bgBitmap.getHeight();
			float rate = Math.min(wRate, hRate);
			int width = (int)(bgBitmap.getWidth() * rate);
			int height = (int)(bgBitmap.getHeight() * rate);
			int top = (getHeight() - height) / 2;
			int left = (getWidth() - width) / 2;
			Rect srcRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
			Rect dstRect = new Rect(left, top, left + width, top + height);
			canvas.drawBitmap(bgBitmap, srcRect, dstRect, null);
		}
		if (units.size() == 0) return;
		for (int i = 0; i < units.size(); i++) {
			units.get(i).draw(canvas);
		}
	}
	
	/**
	 * Rebuilds the cache on each call so the bitmap shows the current strokes; the result is the
	 * view's own cache bitmap.
	 */
	public Bitmap getBitmap() {
		this.destroyDrawingCache();
		this.buildDrawingCache();
		return this.getDrawingCache();
	}

}
