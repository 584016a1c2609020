/*
 * Shows a book as fixed-size page bitmaps with a drag-to-turn page curl. load() hands the text to
 * a PageFactory, whose thread splits it into Page objects made of text and image lines. As pages
 * arrive, progress is posted to the UI handler, where onProgress() advances loadingIndex and swaps
 * real pages in for the loading placeholder. Page bitmaps are rendered lazily by getPage() and
 * kept in a five-entry cache. Touch events pick the two pages to curl, onDraw() folds one over the
 * other along the bisector of corner and touch point, and a posted animation finishes the turn
 * through setPageIndex().
 */
package torsalor.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * Paginates a book text into page bitmaps in the background and shows one page, turned by a
 * page curl. The text is plain lines; a line "<h1>Title</h1>" (h1..h6) is a heading listed by
 * getIndexes(), and "<img src='...'>" places an image. Style keys (numbers in dp): width, height,
 * color, font-size, label (header text), label-padding ("top right bottom left" text margins),
 * background-color (used when no background drawable is given).
 */
public class PageView extends View {

	/**
	 * Matches a whole line that is one h1..h6 element with matching open and close levels; group 2
	 * is the inner text, so "<h2 id='a'>Intro</h2>" gives "Intro".
	 */
	private static final Pattern HEADING = Pattern.compile("^\\s*<[hH]([1-6])[^>]*>(.*)</[hH]\\1>\\s*$");
	/**
	 * Matches an img tag anywhere in a line; its src is read with SRC, whose group 1 may keep its
	 * quotes.
	 */
	private static final Pattern IMAGE = Pattern.compile("<[iI][mM][gG]\\s[^>]*>");
	private static final Pattern SRC = Pattern.compile("[sS][rR][cC]\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	/**
	 * Number of page bitmaps kept by the PageFactory's least-recently-used cache.
	 */
	private static final int CACHE_SIZE = 5;

	protected int mPageIndex = 0;
	/** Index of the last page laid out so far. */
	protected int loadingIndex = 0;
	/** Whether the page at rest is the loading placeholder. */
	protected boolean loadingNull = false;
	protected Bitmap mCurPageBitmap = null;
	protected Bitmap mNextPageBitmap = null;
	/**
	 * Placeholder page showing the progress text, used for pages not laid out yet. It is created
	 * once and shared, so identity checks against it tell a missing page from a real one.
	 */
	protected Bitmap mLoadingPageBitmap = null;
	protected PageFactory mPageFactory = null;

	private final Browser mBrowser;
	private final String mId;
	private final DrawableLine.DrawableGetter mGetter;
	private final Drawable mPageBack;
	private final Drawable mBackground;
	private final String mLabel;
	private final int mPageWidth, mPageHeight;
	private final int[] mPadding;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHeadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bound to the thread that built the view; progress, errors and the curl animation all run
	 * through it.
	 */
	private final Handler mUiHandler = new Handler();

	// Page curl state: the page turned (from) lies over the page revealed (to).
	private boolean mCurling = false;
	private boolean mForward = true;
	private Bitmap mCurlFrom = null, mCurlTo = null;
	/**
	 * The page corner being lifted (top or bottom right) and the point it is dragged to; their
	 * perpendicular bisector is the fold line.
	 */
	private final PointF mCorner = new PointF();
	private final PointF mTouch = new PointF();
	/**
	 * Where the touch point is animated to after release: an x of -w turns the page fully over, an
	 * x of w lays it flat.
	 */
	private final PointF mTarget = new PointF();
	/**
	 * Set while the release animation runs; touches are ignored meanwhile.
	 */
	private boolean mAnimating = false;

	public PageView(Browser browser, String id, String style, String cacheDir, DrawableLine.DrawableGetter getter, Drawable pageBack, Drawable background) {
		super(browser.getContext());
		mBrowser = browser;
		mId = id;
		mGetter = getter;
		mPageBack = pageBack;
		final StyleSheet sheet = new StyleSheet(browser.getContext()).parseStyle(style);
		final float density = getResources().getDisplayMetrics().density;
		// An explicit background drawable wins over the style's background color.
		mBackground = background != null ? background : TorsalorDrawable.getDrawable(browser, sheet.background_color);
		mLabel = sheet.label;
		final int width = (int) sheet.getFloat("width", 0), height = (int) sheet.getFloat("height", 0);
		// Style sizes are in dp; without them the page takes the screen's pixel size.
		mPageWidth = width > 0 ? (int) (width * density) : getResources().getDisplayMetrics().widthPixels;
		mPageHeight = height > 0 ? (int) (height * density) : getResources().getDisplayMetrics().heightPixels;
		mPadding = sheet.getBox("label-padding");
		// Scales label-padding from dp to px in the returned array. Later code subtracts [0] and
		// [2] horizontally and [1] and [3] vertically.
		for (int i = 0; i < 4; i++) mPadding[i] = (int) (mPadding[i] * density);
		final int color = sheet.getColor("color", Color.BLACK);
		final float fontSize = sheet.getFloat("font-size", 20) * density;
		mTextPaint.setColor(color);
		mTextPaint.setTextSize(fontSize);
		mHeadingPaint.setColor(color);
		// Headings are bold and 1.3 times the body size.
		mHeadingPaint.setTextSize(fontSize * 1.3f);
		mHeadingPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mLabelPaint.setColor(color);
		mLabelPaint.setAlpha(160);
		// The header label and page number use 60% of the font size, never under 10 dp, in a
		// translucent color.
		mLabelPaint.setTextSize(Math.max(fontSize * 0.6f, 10 * density));
		mShadowPaint.setStyle(Paint.Style.STROKE);
		mShadowPaint.setStrokeWidth(3 * density);
		mShadowPaint.setColor(0x60000000);
	}

	/** Starts paginating data in the background and opens at startIndex. */
	public void load(String data, int startIndex) {
		// Stops the old layout loop and silences its progress reports; pages it laid out are
		// dropped with it.
		if (mPageFactory != null) mPageFactory.cancel();
		if (mLoadingPageBitmap == null) mLoadingPageBitmap = createLoadingBitmap();
		mPageIndex = Math.max(0, startIndex);
		// Reset so no forward curl starts until onProgress() reports laid-out pages.
		loadingIndex = 0;
		mPageFactory = new PageFactory(data == null ? "" : data);
		// Usually shows the placeholder, since the new thread has laid out nothing yet.
		refreshBitmaps();
		invalidate();
	}

	public void setPageIndex(int pageIndex) {
		if (mPageFactory == null || pageIndex < 0 || pageIndex == mPageIndex) return;
		// While loading, an index past the laid-out pages is accepted and shows the placeholder
		// until that page arrives; once loading ends, the index must be below the total.
		if (!mPageFactory.isLoading() && pageIndex >= mPageFactory.getTotal()) return;
		mPageIndex = pageIndex;
		refreshBitmaps();
		postInvalidate();
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	/** Number of pages laid out so far. */
	public int getPageTotal() {
		return mPageFactory == null ? 0 : mPageFactory.getTotal();
	}

	/** Pages that carry headings. */
	public ArrayList<Page> getIndexes() {
		final ArrayList<Page> result = new ArrayList<Page>();
		if (mPageFactory == null) return result;
		for (Page page : mPageFactory.snapshot()) {
			if (page.indexTitles.size() > 0) result.add(page);
		}
		return result;
	}

	/** Pages containing text (case-insensitive); each result's indexTitles hold the matches in context. */
	public ArrayList<Page> search(String text) {
		final ArrayList<Page> result = new ArrayList<Page>();
		if (mPageFactory == null || text == null || text.length() == 0) return result;
		final String needle = text.toLowerCase(Locale.getDefault());
		for (Page page : mPageFactory.snapshot()) {
			final String content = page.getText();
			final String lower = content.toLowerCase(Locale.getDefault());
			Page found = null;
			// Matches don't overlap: each search resumes after the previous match, so "aa" in
			// "aaaa" hits at 0 and 2.
			for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
				// Results are new Page objects carrying only the index, so the laid-out pages' own
				// indexTitles stay untouched.
				if (found == null) found = new Page(page.index);
				// Each snippet takes up to 10 characters on either side, clamped to the page text,
				// with line breaks turned into spaces.
				final int from = Math.max(0, at - 10), to = Math.min(content.length(), at + needle.length() + 10);
				found.indexTitles.add(content.substring(from, to).replace('\n', ' ').trim());
			}
			if (found != null) result.add(found);
		}
		return result;
	}

	/** Stops paginating and frees the page bitmaps. */
	public void destroy() {
		// Drops pending progress posts and any queued curl animation step.
		mUiHandler.removeCallbacksAndMessages(null);
		mCurling = false;
		if (mPageFactory != null) {
			mPageFactory.cancel();
			mPageFactory.clear();
			mPageFactory = null;
		}
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		mCurlFrom = null;
		mCurlTo = null;
		if (mLoadingPageBitmap != null) {
			mLoadingPageBitmap.recycle();
			mLoadingPageBitmap = null;
		}
	}

	protected void error(String where, String message) {
		// Reports through the browser under "<id>.<where>"; a null message becomes "null".
		mBrowser.exception(mId + "." + where, String.valueOf(message));
	}

	private void refreshBitmaps() {
		if (mPageFactory == null) return;
		mCurPageBitmap = mPageFactory.getPage(mPageIndex);
		if (mCurPageBitmap == null) mCurPageBitmap = mLoadingPageBitmap;
		// The next page counts only once loadingIndex passes the current index. While loading, the
		// placeholder stands in for it, which tells onProgress() that a refresh is due.
		mNextPageBitmap = mPageIndex >= loadingIndex ? null : mPageFactory.getPage(mPageIndex + 1);
		if (mNextPageBitmap == null && mPageFactory.isLoading()) mNextPageBitmap = mLoadingPageBitmap;
	}

	/** Called on the UI thread as pages get laid out. */
	private void onProgress() {
		if (mPageFactory == null) return;
		loadingIndex = Math.max(0, mPageFactory.getTotal() - 1);
		// Refreshes only when the shown page or its successor is still the placeholder or missing.
		// During a curl, the bitmaps under the finger are left alone until a later refresh.
		if (loadingNull || mCurPageBitmap == mLoadingPageBitmap || mNextPageBitmap == null || mNextPageBitmap == mLoadingPageBitmap) {
			if (!mCurling) {
				refreshBitmaps();
				invalidate();
			}
		}
	}

	private Bitmap createLoadingBitmap() {
		final Bitmap bitmap = Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawBackground(canvas);
		final String text = TorsalorLanguage.PROGRESS_ONGOING;
		// Centres the progress text horizontally, with its baseline at mid-height.
		canvas.drawText(text, (mPageWidth - mTextPaint.measureText(text)) / 2, mPageHeight / 2, mTextPaint);
		return bitmap;
	}

	private void drawBackground(Canvas canvas) {
		// White goes first, so a transparent or missing background still gives an opaque page.
		canvas.drawColor(Color.WHITE);
		if (mBackground != null) {
			mBackground.setBounds(0, 0, mPageWidth, mPageHeight);
			mBackground.draw(canvas);
		}
	}

	//=========================================================================================
	// Drawing and page curl
	//=========================================================================================

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (mPageFactory == null || mCurPageBitmap == null) return;
			if (!mCurling || mCurlFrom == null || mCurlTo == null) {
				canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
				// Records whether the page now at rest is the placeholder, which onProgress()
				// checks.
				loadingNull = mCurPageBitmap == mLoadingPageBitmap;
				return;
			}
			final float dx = mCorner.x - mTouch.x, dy = mCorner.y - mTouch.y;
			// When corner and touch are closer than 1 px there is no fold line, so the turned page
			// is drawn flat.
			if (dx * dx + dy * dy < 1) {
				canvas.drawBitmap(mCurlFrom, 0, 0, null);
				return;
			}
			final float w = getWidth(), h = getHeight();
			final PointF mid = new PointF((mCorner.x + mTouch.x) / 2, (mCorner.y + mTouch.y) / 2);
			final PointF[] page = { new PointF(0, 0), new PointF(w, 0), new PointF(w, h), new PointF(0, h) };
			// cut is the page area on the corner's side of the fold line, the part lifted away.
			final ArrayList<PointF> cut = clip(page, mid, dx, dy);
			final ArrayList<PointF> flap = new ArrayList<PointF>();
			final float d2 = dx * dx + dy * dy;
			for (PointF p : cut) {
				// Reflects each cut point across the fold line: p - 2((p - mid)·d / |d|²) d. With
				// corner (400, 0) and touch (300, 0), mid is (350, 0) and the corner maps to (300,
				// 0), the touch point.
				final float k = 2 * ((p.x - mid.x) * dx + (p.y - mid.y) * dy) / d2;
				flap.add(new PointF(p.x - k * dx, p.y - k * dy));
			}
			// Draw order: the revealed page, then the turned page minus the lifted area, then the
			// flap's back and its outline on top.
			canvas.drawBitmap(mCurlTo, 0, 0, null);
			canvas.save();
			canvas.clipPath(toPath(cut), Region.Op.DIFFERENCE);
			canvas.drawBitmap(mCurlFrom, 0, 0, null);
			canvas.restore();
			// A flap needs at least three points to enclose an area.
			if (flap.size() > 2) {
				final Path flapPath = toPath(flap);
				canvas.save();
				canvas.clipPath(flapPath);
				canvas.drawColor(0xFFF0F0F0);
				if (mPageBack != null) {
					mPageBack.setBounds(0, 0, (int) w, (int) h);
					mPageBack.draw(canvas);
				}
				canvas.restore();
				canvas.drawPath(flapPath, mShadowPaint);
			}
		} catch (Exception e) {
			error("onDraw", e.getLocalizedMessage());
		}
	}

	/** The part of a convex polygon where (p - m) . (dx, dy) >= 0. */
	private static ArrayList<PointF> clip(PointF[] polygon, PointF m, float dx, float dy) {
		final ArrayList<PointF> out = new ArrayList<PointF>();
		for (int i = 0; i < polygon.length; i++) {
			final PointF cur = polygon[i], prev = polygon[(i + polygon.length - 1) % polygon.length];
			final float dc = (cur.x - m.x) * dx + (cur.y - m.y) * dy;
			final float dp = (prev.x - m.x) * dx + (prev.y - m.y) * dy;
			// One Sutherland–Hodgman step: where an edge crosses the line, t = dp / (dp - dc)
			// places the crossing, and vertices on the kept side follow. If every vertex lies on
			// the other side, the list is empty.
			if ((dc >= 0) != (dp >= 0)) {
				final float t = dp / (dp - dc);
				out.add(new PointF(prev.x + t * (cur.x - prev.x), prev.y + t * (cur.y - prev.y)));
			}
			if (dc >= 0) out.add(cur);
		}
		return out;
	}

	private static Path toPath(ArrayList<PointF> points) {
		final Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			if (i == 0) path.moveTo(points.get(i).x, points.get(i).y);
			else path.lineTo(points.get(i).x, points.get(i).y);
		}
		path.close();
		return path;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches during the release animation are consumed and ignored.
		if (mPageFactory == null || mAnimating) return true;
		final float w = getWidth(), h = getHeight();
		// x may go down to -w so the corner can be pulled past the left edge; y stays on the page.
		final float x = Math.max(-w, Math.min(w, event.getX())), y = Math.max(0, Math.min(h, event.getY()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The right half starts a forward turn, the left half a backward one.
			mForward = event.getX() > w / 2;
			// Forward needs a next page known through loadingIndex, and backward needs a previous
			// page; otherwise the gesture is consumed without a curl.
			if (mForward && mPageIndex < loadingIndex) {
				mCurlFrom = mCurPageBitmap;
				mCurlTo = mPageFactory.getPage(mPageIndex + 1);
			} else if (!mForward && mPageIndex > 0) {
				// Going back, the previous page is the one folded, so it becomes the from page.
				mCurlFrom = mPageFactory.getPage(mPageIndex - 1);
				mCurlTo = mCurPageBitmap;
			} else {
				return true;
			}
			mCorner.set(w, y < h / 2 ? 0 : h);
			// Backward turns start with the touch at -w. The fold then lies on the left edge, the
			// whole previous page is lifted off to the left, and only the current page shows.
			mTouch.set(mForward ? x : -w, mCorner.y);
			// getPage() may return the placeholder while loading, which still counts as a page; a
			// null means no curl.
			mCurling = mCurlFrom != null && mCurlTo != null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurling) mTouch.set(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mCurling) return true;
			// A release within 300 ms always turns the page. A slower one turns only if a forward
			// drag went past mid-page or a backward drag past the left edge. ACTION_CANCEL never
			// turns.
			final boolean quick = event.getEventTime() - event.getDownTime() < 300;
			final boolean turn = event.getAction() == MotionEvent.ACTION_UP && (quick || (mForward ? mTouch.x < w / 2 : mTouch.x > 0));
			// Turned over means the touch point ends at the far left.
			mTarget.set(turn == mForward ? -w : w, mCorner.y);
			final boolean completes = turn;
			mAnimating = true;
			// Every 16 ms the touch point moves a quarter of the remaining distance plus 10 px
			// toward the target, so 400 px to go becomes a 110 px step. It stops once within 20 px
			// on both axes.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					final float sx = mTarget.x - mTouch.x, sy = mTarget.y - mTouch.y;
					if (Math.abs(sx) < 20 && Math.abs(sy) < 20) {
						mAnimating = false;
						mCurling = false;
						// Only a completed turn changes the page; setPageIndex() then reloads the
						// current and next bitmaps.
						if (completes) setPageIndex(mForward ? mPageIndex + 1 : mPageIndex - 1);
						invalidate();
						return;
					}
					mTouch.offset(sx / 4 + Math.signum(sx) * 10, sy / 4 + Math.signum(sy) * 10);
					invalidate();
					mUiHandler.postDelayed(this, 16);
				}
			});
			break;
		}
		// Redraws after each handled event so the fold follows the finger.
		invalidate();
		return true;
	}

	//=========================================================================================
	// Pagination
	//=========================================================================================

	/** Lays the text out page by page on its own thread and renders pages on demand. */
	public class PageFactory {

		/**
		 * Pages laid out so far. The layout thread writes them and the UI thread reads them,
		 * always under this list's lock.
		 */
		private final ArrayList<Page> mPages = new ArrayList<Page>();
		/**
		 * Access order makes this an LRU cache: once more than CACHE_SIZE pages are cached, the
		 * least recently used bitmap is dropped.
		 */
		private final Map<Integer, Bitmap> mCache = new LinkedHashMap<Integer, Bitmap>(CACHE_SIZE + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
				return size() > CACHE_SIZE;
			}
		};
		/**
		 * Volatile, because the layout thread writes these flags and the UI thread reads them.
		 */
		private volatile boolean mLoading = true;
		private volatile boolean mCancelled = false;

		PageFactory(final String data) {
			// The thread lays everything out once. An exception is reported but still ends
			// loading, and a final progress post lets the view drop the placeholder.
			new Thread() {
				@Override
				public void run() {
					try {
						layout(data);
					} catch (Exception e) {
						postError(e.getLocalizedMessage());
					}
					mLoading = false;
					postProgress();
				}
			}.start();
		}

		/** Bitmap of page index; the loading placeholder while it is still being laid out; null past the end. */
		public Bitmap getPage(int index) {
			if (index < 0) return null;
			final Page page;
			synchronized (mPages) {
				// Pages beyond those laid out read as the placeholder while loading and as null
				// once done.
				if (index >= mPages.size()) return mLoading ? mLoadingPageBitmap : null;
				page = mPages.get(index);
			}
			// Rendering happens outside the page lock, so drawing doesn't block the layout thread.
			Bitmap bitmap = mCache.get(index);
			if (bitmap == null) {
				bitmap = render(page);
				mCache.put(index, bitmap);
			}
			return bitmap;
		}

		public int getTotal() {
			synchronized (mPages) {
				return mPages.size();
			}
		}

		public boolean isLoading() {
			return mLoading;
		}

		ArrayList<Page> snapshot() {
			synchronized (mPages) {
				return new ArrayList<Page>(mPages);
			}
		}

		void cancel() {
			mCancelled = true;
		}

		void clear() {
			mCache.clear();
		}

		private void postProgress() {
			if (mCancelled) return;
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Posts from a factory that load() or destroy() has replaced are ignored.
					if (mPageFactory == PageFactory.this) onProgress();
				}
			});
		}

		private void postError(final String message) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					error("load", message);
				}
			});
		}

		/**
		 * Layout cursor, used only by the layout thread: the page being filled and the height
		 * already used on it.
		 */
		private Page mPage;
		private int mY;

		private void layout(String data) {
			// The text area is the page minus padding, at least 1 px so line breaking always
			// advances.
			final int contentWidth = Math.max(1, mPageWidth - mPadding[0] - mPadding[2]);
			final int contentHeight = Math.max(1, mPageHeight - mPadding[1] - mPadding[3]);
			mPage = new Page(0);
			mY = 0;
			// Line endings are normalised, and split with limit -1 keeps trailing empty lines, so
			// each blank line takes up a line of height.
			final String[] paragraphs = data.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
			for (String paragraph : paragraphs) {
				if (mCancelled) return;
				boolean heading = false;
				final Matcher h = HEADING.matcher(paragraph);
				if (h.matches()) {
					heading = true;
					// A heading line is replaced by its inner text and laid out with the heading
					// paint.
					paragraph = h.group(2).trim();
				}
				final Paint paint = heading ? mHeadingPaint : mTextPaint;
				final int lineHeight = (int) Math.ceil(paint.getFontSpacing());
				if (paragraph.length() == 0) {
					addLine(new DrawableLine("", 0, 0, false, lineHeight), contentHeight);
					continue;
				}
				boolean titled = false;
				final Matcher image = IMAGE.matcher(paragraph);
				int at = 0;
				// Alternates text runs and img tags along the paragraph: the text before each tag
				// is broken into lines, then the image gets a line of its own.
				while (at < paragraph.length()) {
					final boolean found = image.find();
					final String text = paragraph.substring(at, found ? image.start() : paragraph.length());
					if (text.trim().length() > 0) {
						// Only the first non-blank text run of a heading becomes its index title.
						if (heading && !titled) {
							addTitle(text.trim(), lineHeight, contentHeight);
							titled = true;
						}
						breakLines(text, paint, heading, lineHeight, contentWidth, contentHeight);
					}
					if (!found) break;
					addImage(image.group(), contentWidth, contentHeight);
					at = image.end();
				}
			}
			// Keeps the last, partly filled page; an empty one is dropped.
			if (mPage.lines.size() > 0) addPage();
		}

		/** Records a heading on the page its first line will land on. */
		private void addTitle(String title, int lineHeight, int contentHeight) {
			// Uses the same overflow test as addLine(), so the title lands on the page where the
			// heading's first line will go.
			if (mY + lineHeight > contentHeight && mPage.lines.size() > 0) addPage();
			mPage.indexTitles.add(title);
		}

		private void breakLines(String text, Paint paint, boolean heading, int lineHeight, int contentWidth, int contentHeight) {
			int start = 0;
			final int length = text.length();
			while (start < length) {
				// breakText gives how many characters fit; at least 1, so a glyph wider than the
				// page still advances.
				final int count = Math.max(1, paint.breakText(text, start, length, true, contentWidth, null));
				int end = start + count;
				if (end < length && !Character.isWhitespace(text.charAt(end))) {
					// Break after the last space when it keeps at least half the line.
					final int space = text.lastIndexOf(' ', end - 1);
					// For example, with start 0 and count 40 ending mid-word, a space at 30 moves
					// the end to 31, while a space at 15 keeps the hard break at 40.
					if (space > start + count / 2) end = space + 1;
				}
				addLine(new DrawableLine(text, start, end, heading, lineHeight), contentHeight);
				start = end;
			}
		}

		private void addImage(String tag, int contentWidth, int contentHeight) {
			final Matcher m = SRC.matcher(tag);
			if (!m.find()) return;
			String src = m.group(1);
			// Strips surrounding quotes from a quoted src.
			if (src.startsWith("\"") || src.startsWith("'")) src = src.substring(1, src.length() - 1);
			final Drawable drawable = getDrawable(src);
			// Images without a drawable or without a positive size are skipped.
			if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
			// Scales down to fit the text area, never up: an 800x600 image in a 400x700 area gives
			// 0.5, which is 400x300.
			final float scale = Math.min(1f, Math.min((float) contentWidth / drawable.getIntrinsicWidth(), (float) contentHeight / drawable.getIntrinsicHeight()));
			addLine(new DrawableLine(src, (int) (drawable.getIntrinsicWidth() * scale), (int) (drawable.getIntrinsicHeight() * scale)), contentHeight);
		}

		private void addLine(DrawableLine line, int contentHeight) {
			// Overflow starts a new page unless the current page is empty, so a line taller than
			// the page still gets placed, alone.
			if (mY + line.height > contentHeight && mPage.lines.size() > 0) addPage();
			mPage.lines.add(line);
			mY += line.height;
		}

		private void addPage() {
			final int total;
			synchronized (mPages) {
				mPages.add(mPage);
				total = mPages.size();
			}
			// Page indexes are 0-based, so the new page's index equals the count added so far.
			mPage = new Page(total);
			mY = 0;
			// Report when the pages around the one shown arrive, and every 20 pages.
			if (total <= mPageIndex + 2 || total % 20 == 0) postProgress();
		}

		private Drawable getDrawable(String src) {
			// A supplied getter resolves srcs; otherwise the browser's drawable loader does.
			return mGetter != null ? mGetter.run(src) : TorsalorDrawable.getDrawable(mBrowser, src);
		}

		private Bitmap render(Page page) {
			final Bitmap bitmap = Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawBackground(canvas);
			if (mLabel != null && mLabel.length() > 0) {
				// The label is centred horizontally, with its baseline at half the top padding but
				// low enough to keep its ascent on the page.
				canvas.drawText(mLabel, (mPageWidth - mLabelPaint.measureText(mLabel)) / 2, Math.max(mPadding[1] / 2f, -mLabelPaint.ascent()), mLabelPaint);
			}
			final String number = String.valueOf(page.index + 1);
			// 1-based page number at the bottom right, inside the right padding.
			canvas.drawText(number, mPageWidth - mPadding[2] - mLabelPaint.measureText(number), mPageHeight - Math.max(mPadding[3] / 3f, mLabelPaint.descent()), mLabelPaint);
			int y = mPadding[1];
			for (DrawableLine line : page.lines) {
				if (line.isImage()) {
					final Drawable drawable = getDrawable(line.src);
					if (drawable != null) {
						// Images are centred within the text width.
						final int x = mPadding[0] + (mPageWidth - mPadding[0] - mPadding[2] - line.width) / 2;
						drawable.setBounds(x, y, x + line.width, y + line.height);
						drawable.draw(canvas);
					}
				} else if (line.end > line.start) {
					final Paint paint = line.heading ? mHeadingPaint : mTextPaint;
					// The baseline is y minus the ascent, so the top of the line sits at y.
					canvas.drawText(line.text, line.start, line.end, mPadding[0], y - paint.ascent(), paint);
				}
				y += line.height;
			}
			return bitmap;
		}
	}
}
