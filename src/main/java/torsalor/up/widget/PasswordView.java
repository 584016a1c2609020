/*
 * Draws a 3×3 pattern lock in a square whose side is the shorter screen dimension, and checks the
 * stroke a user traces against a randomly generated four-cell puzzle. The constructor sizes the
 * dots and builds the puzzle. onDraw lays out the nine cell rectangles, and getIndex needs them
 * before any touch can select a cell. Touch events feed addPoint, which appends cells to selected;
 * on finger-up the joined digits are compared with the puzzle. Drawing punches the stroke and dots
 * as near-transparent holes in a cover bitmap, so the background bitmap shows through them.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.security.SecureRandom;
import java.util.ArrayList;

import torsalor.up.UpActivity;

public class PasswordView extends View {

	/**
	 * Receives the digit string of a finished stroke, or an empty string after a too-short stroke
	 * or a solved puzzle.
	 */
	public static abstract class OnInput{ public abstract void run(String passcode); }

	private Runnable puzzleRunnable = null;
	private OnInput onInput = null;
	private torsalor.core.browser.clazz.LogListeners.LogListener logListener = null;

	private int size = 0;
	public int diameter = 0;
	public int margin = 0;
	public int fuzz = 0;

	private RectF[] rects = null;
	private Bitmap background = null;
	private Bitmap coverDefault = null;
	private Bitmap cover = null;
	private Canvas coverCanvas = null;
	/**
	 * Cell indices 0–8 (row-major, 0 at top-left) in the order the current stroke reached them.
	 */
	private final ArrayList<Integer> selected = new ArrayList<Integer>();
	private String puzzle = null;
	private Paint paint = null;
	/**
	 * -1 means no finger is down, which turns off the trailing line in onDraw.
	 */
	private float x = -1, y = -1;//touching position;

	public PasswordView(Context context, Bitmap passwordBg, Bitmap passwordCover, Runnable runnable,
			OnInput passwordInput,
			torsalor.core.browser.clazz.LogListeners.LogListener log) {
		super(context);
		puzzleRunnable = runnable;
		onInput = passwordInput;
		logListener = log;

		// Being clickable makes View.onTouchEvent return true, so this view keeps receiving MOVE
		// and UP after DOWN.
		setClickable(true);
		setBackgroundColor(Color.TRANSPARENT);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC mode with alpha 1 replaces cover pixels instead of blending, leaving
		// near-transparent strokes through which onDraw lets the background show.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setColor(Color.argb(1, 0, 0, 0));
		paint.setStrokeWidth((int) UpActivity.scale(24));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		final int defaultSize = (int) UpActivity.scale(480);

		// Screens of at least defaultSize get bigger dots, no touch slack and a margin that also
		// centres the grid (size 600 against a default of 480 adds 60 to scale(50)); smaller
		// screens get scale(10) of fuzz around each dot.
		diameter = size >= defaultSize ? (int) UpActivity.scale(60) : (int) UpActivity.scale(40);
		margin = size >= defaultSize ?
		(int) UpActivity.scale(50) + (size - defaultSize) / 2 : (int) UpActivity.scale(50);

		fuzz = size >= defaultSize ? 0 : (int) UpActivity.scale(10);

		background = passwordBg;
		coverDefault = passwordCover;
		// Scratch bitmap owned by the view; onDraw repaints it every frame before laying it over
		// the background.
		cover = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		coverCanvas = new Canvas(cover);

		genPuzzle();
		setLayoutParams(new LinearLayout.LayoutParams(size, size));
	}

	/**
	 * Drops the current stroke and redraws; the puzzle and the cover look stay as they are.
	 */
	public void clear() {
		selected.clear();
		postInvalidate();
	}

	// The puzzle is generated according to the following rules:
	// 1. Start from a random position.
	// 2. Each step moves to a random unvisited position adjacent to the current one.
	// 3. Stop after at most 3 steps.
	private void genPuzzle() {
		ArrayList<Integer> passedPosition = new ArrayList<Integer>();
		int currentPosition = getRandom(0, 9);//rule 1
		puzzle = String.valueOf(currentPosition);
		passedPosition.add(currentPosition);

		// Every cell has at least five candidates and at most two of them can already be visited,
		// so each of the three steps finds one and the puzzle ends up as four distinct digits,
		// e.g. "4073".
		for (int i = 0; i < 3; i++) {//rule 3
			final int nextPosition = getRandomNext(passedPosition, currentPosition);//rule 2
			if (nextPosition < 0) break;//end
			puzzle += String.valueOf(nextPosition);
			passedPosition.add(nextPosition);
			currentPosition = nextPosition;
		}
	}

	/**
	 * Candidates are the cells reachable in a straight line that crosses no other dot: a corner
	 * reaches the edges and the centre (0 reaches 5 but not 2, which lies behind 1), the edge
	 * pairs 1/7 and 3/5 reach all but each other, and the centre reaches all eight. These are
	 * exactly the moves for which addPoint inserts no middle cell.
	 */
	private int getRandomNext(ArrayList<Integer> passedPosition, int currentPosition) {
		final ArrayList<Integer> candidate = new ArrayList<Integer>();
		if (currentPosition == 0 || currentPosition == 2
		|| currentPosition == 6 || currentPosition == 8) {
			candidate.add(1);
			candidate.add(3);
			candidate.add(4);
			candidate.add(5);
			candidate.add(7);
		} else if (currentPosition == 1 || currentPosition == 7) {
			candidate.add(0);
			candidate.add(2);
			candidate.add(3);
			candidate.add(4);
			candidate.add(5);
			candidate.add(6);
			candidate.add(8);
		} else if (currentPosition == 3 || currentPosition == 5) {
			candidate.add(0);
			candidate.add(1);
			candidate.add(2);
			candidate.add(4);
			candidate.add(6);
			candidate.add(7);
			candidate.add(8);
		} else if (currentPosition == 4) {
			candidate.add(0);
			candidate.add(1);
			candidate.add(2);
			candidate.add(3);
			candidate.add(5);
			candidate.add(6);
			candidate.add(7);
			candidate.add(8);
		}
		final ArrayList<Integer> rtn = new ArrayList<Integer>();
		for (int i = 0; i < candidate.size(); i++) {
			final int c = candidate.get(i);
			if (isFresh(passedPosition, c)) rtn.add(c);
		}
		// Picks uniformly among the unvisited candidates, or returns -1 when none remain.
		return rtn.size() == 0 ? -1 : rtn.get(getRandom(0, rtn.size()));
	}

	private boolean isFresh(ArrayList<Integer> passedPosition, int c) {
		for (int i = 0; i < passedPosition.size(); i++) {
			if (c == passedPosition.get(i)) return false;
		}
		return true;
	}

	public String getPuzzle() {
		return puzzle;
	}

	/**
	 * Builds a random ordering by repeatedly removing a random digit, so the digits stay the same
	 * and only their sequence changes; "4073" may come back as "3740".
	 */
	public String getShuffledPuzzle(){
		final ArrayList<String> puzzleArray = new ArrayList<String>();
		for(int i = 0; i < puzzle.length(); i++) puzzleArray.add(puzzle.substring(i, i + 1));
		final ArrayList<String> rtnArray = new ArrayList<String>();
		while (puzzleArray.size() > 0) {
			final int index = getRandom(0, puzzleArray.size());
			rtnArray.add(puzzleArray.get(index));
			puzzleArray.remove(index);
		}
		String rtnStr = "";
		for (int i = 0; i < rtnArray.size(); i++) {
			rtnStr += rtnArray.get(i);
		}
		return rtnStr;
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/* Return value: [min, max), or min if both are equal */
	private static int getRandom(int min, int max) {
		if (min == max) return min;
		if (min > max) {
			final int temp = min;
			min = max;
			max = temp;
		}
		// nextDouble lies in [0, 1), so the result never reaches max: getRandom(0, 9) yields 0 to
		// 8.
		return min + (int) (RANDOM.nextDouble() * (max - min));
	}

	/**
	 * Places the nine dot rectangles in row-major order, in columns at the left margin, the
	 * horizontal centre and the right margin, with rows placed the same way. The margin on the
	 * longer side is extended so the grid stays centred in a non-square view. For w = h = 480,
	 * margin 50 and diameter 60, rects 0–2 span x 50–110, 210–270 and 370–430, all at y 50–110.
	 */
	private void setRects() {
		final int w = getWidth();
		final int h = getHeight();
		int startX = 0, startY = 0;
		if (w < h) {
			startX = margin;
			startY = margin + (h - w) / 2;
		} else if (w > h) {
			startX = margin + (w - h) / 2;
			startY = margin;
		} else {
			startX = margin;
			startY = margin;
		}
		rects = new RectF[9];
		rects[0] = new RectF(startX, startY, diameter + startX, diameter + startY);
		rects[1] = new RectF((w - diameter) / 2, startY, (diameter + w) / 2, diameter + startY);
		rects[2] = new RectF(w - diameter - startX, startY, w - startX, diameter + startY);
		rects[3] = new RectF(startX, (h - diameter) / 2, diameter + startX, (diameter + h) / 2);
		rects[4] = new RectF((w - diameter) / 2,
		(h - diameter) / 2, (diameter + w) / 2, (diameter + h) / 2);
		rects[5] = new RectF(w - diameter - startX,
		(h - diameter) / 2, w - startX, (diameter + h) / 2);
		rects[6] = new RectF(startX, h - diameter - startY, diameter + startX, h - startY);
		rects[7] = new RectF((w - diameter) / 2,
		h - diameter - startY, (diameter + w) / 2, h - startY);
		rects[8] = new RectF(w - diameter - startX,
		h - diameter - startY, w - startX, h - startY);
	}

	/**
	 * Adds the cell under (x, y) if it is new. When the jump from the last cell skips over a dot
	 * in a row, column or diagonal (0 to 2, 3 to 5, 0 to 8 and so on), that middle cell is
	 * recorded first, so sliding from 0 straight to 2 yields 0,1,2.
	 */
	private void addPoint() {
		final int index = getIndex(x, y);
		if (index >= 0 && !selected.contains(index)) {
			final int lastIndex = selected.size() > 0 ? selected.get(selected.size() - 1) : -1;
			if (lastIndex == 0) {
				if (index == 2) selected.add(1);
				else if (index == 6) selected.add(3);
				else if (index == 8) selected.add(4);
			} else if (lastIndex == 1) {
				if (index == 7) selected.add(4);
			} else if (lastIndex == 2) {
				if (index == 0) selected.add(1);
				else if (index == 6) selected.add(4);
				else if (index == 8) selected.add(5);
			} else if (lastIndex == 3) {
				if (index == 5) selected.add(4);
			} else if (lastIndex == 5) {
				if (index == 3) selected.add(4);
			} else if (lastIndex == 6) {
				if (index == 0) selected.add(3);
				else if (index == 2) selected.add(4);
				else if (index == 8) selected.add(7);
			} else if (lastIndex == 7) {
				if (index == 1) selected.add(4);
			} else if (lastIndex == 8) {
				if (index == 0) selected.add(4);
				else if (index == 2) selected.add(5);
				else if (index == 6) selected.add(7);
			}
			selected.add(index);
		}
		// Redraws even when no cell is added, so the trailing line follows the finger.
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// A new touch always starts a fresh stroke.
		if (action == MotionEvent.ACTION_DOWN) {
			selected.clear();
			x = event.getX();
			y = event.getY();
			addPoint();
		} else if (action == MotionEvent.ACTION_MOVE) {
			x = event.getX();
			y = event.getY();
			addPoint();
		} else if (action == MotionEvent.ACTION_UP) {
			// Resetting to -1 stops onDraw from drawing the line to the finger.
			x = y = -1;
			postInvalidate();
			
			String rtn = "";
			for (int i = 0; i < selected.size(); i++) {
				rtn += String.valueOf(selected.get(i));
			}
			// Fewer than four cells can never equal the four-digit puzzle, so the stroke is
			// discarded and OnInput gets an empty string.
			if (rtn.length() < 4) {
				clear();
				onInput.run("");
			} else if (rtn.equals(puzzle)) {
				if (puzzleRunnable != null) {
					puzzleRunnable.run();
				}
				// Solving drops the cover image and makes later strokes translucent white, so from
				// then on the background stays visible through an almost transparent cover.
				coverDefault = null;
				paint.setColor(Color.argb(64, 255, 255, 255));
				clear();
				onInput.run("");
			} else if (onInput != null) onInput.run(rtn);
		}
		// super returns true for this clickable view, so the rest of the gesture stays with it.
		return super.onTouchEvent(event);
	}

	/**
	 * Returns the first cell whose rectangle, widened by fuzz on each side, strictly contains the
	 * point. Returns -1 off the dots, or before the first onDraw has built rects.
	 */
	private int getIndex(float x, float y) {
		if (rects == null) return -1;
		int result = -1;
		for (int i = 0; i < rects.length; i++) {
			final RectF rect = rects[i];
			if (x > rect.left - fuzz && x < rect.right + fuzz
			&& y > rect.top - fuzz && y < rect.bottom + fuzz) {
				result = i;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Background and cover are both stretched to the size×size square at the view's
			// top-left.
			final Rect tgt = new Rect(0, 0, size, size);

			if (background != null) canvas.drawBitmap(background,
			new Rect(0, 0, background.getWidth(), background.getHeight()), tgt, null);

			// Rects are rebuilt each frame from the current width and height, so hit testing
			// follows any resize.
			setRects();

			// The cover is refilled every frame, which erases the previous frame's holes: with the
			// cover image while unsolved, otherwise with an almost transparent fill.
			if (coverDefault != null) coverCanvas.drawBitmap(coverDefault,
			new Rect(0, 0, coverDefault.getWidth(), coverDefault.getHeight()), tgt, null);
			else{
				final Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				tpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				tpaint.setStyle(Paint.Style.FILL);
				tpaint.setColor(Color.argb(1, 0, 0, 0));
				coverCanvas.drawRect(tgt, tpaint);
			}

			if (selected.size() != 0) {
				int index = 0;
				// Joins consecutive selected cells centre to centre; the loop leaves index on the
				// last cell, where the trailing line starts.
				while (index + 1 < selected.size()) {
					coverCanvas.drawLine(
					rects[selected.get(index)].centerX(), rects[selected.get(index)].centerY(),
					rects[selected.get(index + 1)].centerX(), rects[selected.get(index + 1)].centerY(),
					paint);
					index++;
				}
				if (x > 0 && y > 0) coverCanvas.drawLine(
				rects[selected.get(index)].centerX(), rects[selected.get(index)].centerY(),
				x, y, paint);
			}

			// Every dot is punched out, selected or not, so all nine positions show the
			// background.
			for (int i = 0; i < rects.length; i++) {
				coverCanvas.drawOval(rects[i], paint);
			}

			Paint new_paint = new Paint();
			// SRC_ATOP keeps the cover only where the canvas already has content, and the alpha-1
			// holes let the background through.
			new_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(cover, tgt, tgt, new_paint);

		} catch (Exception e) {
			// Drawing failures are passed to the log listener with the exception message instead
			// of propagating.
			if (logListener != null) logListener.run(getContext(), null, 
				1, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Recycles all three bitmaps, including the two passed to the constructor; after this, drawing
	 * would meet recycled bitmaps.
	 */
	public void destroy(){
		if(background != null && !background.isRecycled()) background.recycle();
		if(coverDefault != null && !coverDefault.isRecycled()) coverDefault.recycle();
		if(cover != null && !cover.isRecycled()) cover.recycle();
	}
}
