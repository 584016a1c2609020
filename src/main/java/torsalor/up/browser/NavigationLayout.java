/*
 * Builds a bottom-docked navigation overlay with three parts stacked top to bottom: a list of
 * history hints, an address bar, and a horizontal strip with one thumbnail tile per browser layer
 * plus a final tile for a new layer. The constructor reads every history entry once into
 * historyMap, builds the views, fills the strip through _refresh and puts the current layer's URL
 * into the address bar. Typing in the bar filters historyMap into hintMap, which HintAdapter
 * displays, and tapping a hint copies it back into the bar. Each thumbnail's GestureDetector
 * switches layers on a single tap and removes the layer, with an animation, on a downward fling.
 * dismissRunnable runs after a URL is loaded or a new layer is opened.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.animation.Rotate3dxAnimation;
import torsalor.core.utilities.Escape;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Storage;
import torsalor.up.widget.ImageButton;

public class NavigationLayout extends LinearLayout {

	private final UpLayout mLayout;

	/**
	 * Height of every thumbnail in scaled pixels; each tile's width is derived from this so the
	 * snapshot keeps its aspect ratio.
	 */
	public final int HEIGHT = (int) UpActivity.scale(160.0f);
	private final HorizontalScrollView scrollView;
	private final LinearLayout mContainer;

	/**
	 * URLs matching the current address text, in history order; onTextChanged writes it, and
	 * HintAdapter and the list click handler index into it by position.
	 */
	private final ArrayList<String> hintMap;
	/**
	 * Read once at construction, so pages visited while this layout is open never appear as hints;
	 * the filter casts each entry to BrowserHistory.
	 */
	private final ArrayList<DatabaseInterface> historyMap;
	private final ListView mList;
	private final HintAdapter mAdapter;
	/**
	 * May be null; every caller checks before running it.
	 */
	private final Runnable dismissRunnable;
	private final AddressBar mEditBar;

	public NavigationLayout(UpLayout layout, Runnable runnable) {
		super(layout.getContext());
		mLayout = layout;
		dismissRunnable = runnable;
		mLayout.setMenuHeight(0);
		historyMap = new BrowserHistory(mLayout.user).getAll();
		hintMap = new ArrayList<String>();

		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);
		setPadding(0, 0, 0, 0);

		mList = new ListView(getContext());
		mList.setBackgroundColor(Color.TRANSPARENT);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting the text fires onTextChanged, which refilters hintMap down to the
				// entries that share the chosen URL as a prefix.
				String url = hintMap.get(position);
				mEditBar.setText(url);
			}
		});
		mAdapter = new HintAdapter();
		mList.setAdapter(mAdapter);

		LinearLayout mListContainer = new LinearLayout(getContext());
		mListContainer.setBackgroundColor(Color.parseColor("#CC000000"));
		mListContainer.setGravity(Gravity.BOTTOM);
		mListContainer.addView(mList, new LinearLayout.LayoutParams(//
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT//
		));
		// Weight 1 gives the hint list whatever height the bar and the strip leave, and the bottom
		// gravity keeps short lists next to the address bar.
		addView(mListContainer, new LinearLayout.LayoutParams(//
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f//
		));

		mEditBar = new AddressBar(getContext());
		addView(mEditBar, new LinearLayout.LayoutParams(//
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT//
		));

		FrameLayout windowsLayout = new FrameLayout(getContext());
		windowsLayout.setBackgroundColor(Color.BLACK);

		scrollView = new HorizontalScrollView(getContext());
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		final int padding = (int) UpActivity.scale(10.0f);
		scrollView.setPadding(padding, padding, padding, padding);

		mContainer = new LinearLayout(getContext());
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);

		scrollView.addView(mContainer);
		scrollView.setHorizontalScrollBarEnabled(false);
		windowsLayout.addView(scrollView, new LinearLayout.LayoutParams(//
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT//
		));
		addView(windowsLayout, new LinearLayout.LayoutParams(//
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT//
		));

		_refresh();
		String url = mLayout.getBrowser().history.getCurrentItem().getUrl();
		mEditBar.setText(url.startsWith("file://") ? "http://" : url);
	}

	/**
	 * Rebuilds the whole strip from the layout's current layers; any exception while building is
	 * logged and skips the scroll step.
	 */
	private void _refresh() {
		try {
			// Clearing first keeps repeated calls, such as the one after a layer is removed, from
			// duplicating tiles.
			mContainer.removeAllViews();
			final BrowserLayer current = mLayout.getCurrentLayer();
			for (int i = 0; i < mLayout.getLayerCount(); i++) {
				FrameLayout frameLayout = new FrameLayout(getContext());
				frameLayout.setBackgroundColor(Color.TRANSPARENT);
				final int padding = (int) UpActivity.scale(5.0f);
				frameLayout.setPadding(padding, padding, padding, padding);

				final ImageView imageView = new ImageView(getContext());
				imageView.setPadding(padding, padding, padding, padding);
				final BrowserLayer layer = mLayout.getLayer(i);
				Bitmap bitmap = layer.getSnapshot();
				if (bitmap == null) {
					// Falls back to the favicon when a layer has no snapshot yet.
					bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.favicon);
				}
				imageView.setImageBitmap(bitmap);
				// Marks the current layer with the same orange that onSingleTapUp applies.
				if (layer.equals(current)) {
					imageView.setBackgroundColor(Color.parseColor("#E3831D"));
				}
				imageView.setClickable(true);

				// One detector per tile, bound to that tile's layer and view, so taps and flings
				// act on the right layer.
				final GestureDetector gestureDetector = new GestureDetector(new WindowGestureListener(layer, imageView));

				// Only dims the tile while pressed and restores it when the finger lifts, cancels
				// or leaves the tile's bounds; gesture recognition and the consumed result come
				// from the detector.
				imageView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							((ImageView) v).setAlpha(196);
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							if (event.getX() < 0 || event.getX() > v.getWidth() || //
									event.getY() < 0 || event.getY() > v.getHeight()) {
								((ImageView) v).setAlpha(255);
							}
							break;
						}
						case MotionEvent.ACTION_UP: {
							((ImageView) v).setAlpha(255);
							break;
						}
						case MotionEvent.ACTION_CANCEL: {
							((ImageView) v).setAlpha(255);
							break;
						}
						}
						return gestureDetector.onTouchEvent(event);
					}
				});

				// Integer math, multiplying before dividing to keep precision: a 480x800 snapshot
				// with HEIGHT 160 gives 480*160/800 = 96 pixels wide.
				int width = bitmap.getWidth() * HEIGHT / bitmap.getHeight();
				frameLayout.addView(imageView, new FrameLayout.LayoutParams(width, HEIGHT));
				mContainer.addView(frameLayout, new FrameLayout.LayoutParams(//
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT//
				));
			}

			// Trailing tile that opens a new layer loading the user's home page.
			FrameLayout frameLayout = new FrameLayout(getContext());
			frameLayout.setBackgroundColor(Color.TRANSPARENT);
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.newapp);
			imageView.setClickable(true);
			imageView.setOnTouchListener(new OnTouchListener() {
				// Set once the finger leaves the tile or the gesture is cancelled, so a later
				// ACTION_UP does not open a layer.
				boolean canceled = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						((ImageView) v).setAlpha(196);
						canceled = false;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if (event.getX() < 0 || event.getX() > v.getWidth() || //
								event.getY() < 0 || event.getY() > v.getHeight()) {
							((ImageView) v).setAlpha(255);
							canceled = true;
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						if (!canceled) {
							((ImageView) v).setAlpha(255);
							if (dismissRunnable != null) {
								dismissRunnable.run();
							}
							// The overlay is dismissed before the new layer is added and told to
							// load the home page.
							mLayout.addLayer().browser.function.load(mLayout.user.home);
						}
						break;
					}
					case MotionEvent.ACTION_CANCEL: {
						((ImageView) v).setAlpha(255);
						canceled = true;
						break;
					}
					}
					// Returning false passes each event on to the view's own handling; because the
					// tile is clickable, that handling takes ACTION_DOWN, so the MOVE and UP
					// events still reach this listener.
					return false;
				}
			});
			int margin = (int) UpActivity.scale(20.0f);
			imageView.setPadding(margin, margin, margin, margin);
			frameLayout.addView(imageView, new FrameLayout.LayoutParams(//
					(int) UpActivity.scale(112), (int) UpActivity.scale(112)//
			));
			mContainer.addView(frameLayout, new FrameLayout.LayoutParams(//
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT//
			));
		} catch (Exception e) {
			// Returning here skips the scroll step, because the strip may be only partly built.
			Storage.log("BrowserLayersLayout._refresh", 1, e.getLocalizedMessage(), mLayout.user.id);
			return;
		}
		try {
			// Scrolls to the right end so the new-layer tile is visible; the widths come from the
			// last layout pass, so while they are still 0 the difference is not positive and
			// nothing scrolls.
			int end = mContainer.getWidth() - getWidth();
			if (end > 0) scrollView.scrollTo(end, 0);
		} catch (Exception e) {}
	}

	// Gesture Recognization

	private class WindowGestureListener implements GestureDetector.OnGestureListener {

		final BrowserLayer mLayer;
		final ImageView mView;

		public WindowGestureListener(BrowserLayer layer, ImageView view) {
			mLayer = layer;
			mView = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Acts only on flings that are more vertical than horizontal and end lower than they
			// began; upward or sideways flings do nothing, yet the fling is still reported as
			// handled.
			if (Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2.getRawX() - e1.getRawX())) {
				if (e2.getRawY() > e1.getRawY()) {
					removeLayer(mLayer, mView);
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mLayout.setCurrentLayer(mLayer);
			for (int i = 0; i < mContainer.getChildCount(); i++) {
				((ViewGroup) mContainer.getChildAt(i)).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
			}
			mView.setAlpha(255);
			mView.setBackgroundColor(Color.parseColor("#E3831D"));
			String url = mLayer.browser.history.getCurrentItem().getUrl();
			mEditBar.setText(url.startsWith("file://") ? "http://" : url);
			return false;
		}
	}

	private void removeLayer(final BrowserLayer layer, final ImageView view) {
		// The last remaining layer is never removed here; a downward fling on it asks to quit
		// instead.
		if (mLayout.getLayerCount() == 1) {
			layer.getUpLayout().confirmQuitUp();
		} else {
			// Shrinks the tile to 1%, spins it once and turns it 90 degrees in 3D, all about its
			// centre, over 500 ms.
			AnimationSet mAnimationSet = new AnimationSet(true);
			ScaleAnimation mScaleAnimation = new ScaleAnimation(
					1.0f, 0.01f, 1.0f, 0.01f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimationSet.addAnimation(mScaleAnimation);
			RotateAnimation mRotateAnimation = new RotateAnimation(
					0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimationSet.addAnimation(mRotateAnimation);
			Rotate3dxAnimation mRotateAnimation3d = new Rotate3dxAnimation(0.0f, -90.0f, 310.0f,
					false, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimationSet.addAnimation(mRotateAnimation3d);
			mAnimationSet.setDuration(500);
			mAnimationSet.setRepeatCount(0);
			// The pivots are RELATIVE_TO_SELF, so they resolve against the tile size passed here.
			mAnimationSet.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
			mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					((View) view.getParent()).setVisibility(View.GONE);
					// After a 100 ms delay, removes the layer, rebuilds the strip and shows the
					// new current URL on the UI thread; this needs the context to be an Activity,
					// and failures are shown as a toast.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									try {
										mLayout.removeLayer(layer, false);
										_refresh();
										String url = mLayout.getBrowser().history.getCurrentItem().getUrl();
										mEditBar.setText(url.startsWith("file://") ? "http://" : url);
									} catch (Exception e) {
										mLayout.getBrowser().application.toast(e.getLocalizedMessage());
									}
								}
							});
						}
					}, 100);
				}
			});
			view.startAnimation(mAnimationSet);
		}
	}

	// Address bar

	private class AddressBar extends FrameLayout {

		private final EditText mEdit;
		/**
		 * Go button: hides the keyboard, normalises the typed text into a URL and loads it in the
		 * current browser.
		 */
		private final ImageButton mOpen = new ImageButton(getContext(), R.drawable.goright, new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
				String url = mEdit.getText().toString().trim();
				if (url.equals("") || url.equalsIgnoreCase("http://") || url.equalsIgnoreCase("https://")) return;
				if (!url.contains(":")) {
					if (url.contains(".")) url = "http://" + url;
					else url = "http://search.example/user/search.php?word=" + Escape.escape(Escape.escape(url));
				}
				mLayout.getBrowser().function.load(url);
				if (dismissRunnable != null) dismissRunnable.run();
			}
		});
		private final LinearLayout mContainer;

		public AddressBar(Context context) {
			super(context);

			final int mOpenPadding = (int) UpActivity.scale(5.0f);
			mOpen.setPadding(mOpenPadding, mOpenPadding, mOpenPadding, mOpenPadding);

			mEdit = new EditText(context);
			final int padding = (int) UpActivity.scale(10.0f);
			mEdit.setPadding(padding, padding, padding, padding);
			mEdit.setTextSize(16.0f);
			mEdit.setTextColor(Color.WHITE);
			mEdit.setBackgroundColor(Color.TRANSPARENT);
			mEdit.setGravity(Gravity.LEFT);
			// Multi-line, so long URLs wrap instead of scrolling sideways.
			mEdit.setSingleLine(false);
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			mEdit.setSelectAllOnFocus(true);
			mEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					hintMap.clear();
					final String c = s.toString();
					if (c.length() > 0) {
						for (int i = 0; i < historyMap.size(); i++) {
							final String t = ((BrowserHistory) historyMap.get(i)).url;
							if (clearForMatch(t).startsWith(clearForMatch(c))) hintMap.add(t);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			});

			mContainer = new LinearLayout(context);
			mContainer.setBackgroundColor(Color.BLACK);
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			mContainer.setGravity(Gravity.CENTER_VERTICAL);
			mContainer.addView(mEdit, new LinearLayout.LayoutParams(//
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f//
			));
			mContainer.addView(mOpen, new LinearLayout.LayoutParams(//
					(int) UpActivity.scale(48), (int) UpActivity.scale(48)//
			));

			setBackgroundColor(Color.LTGRAY);
			setPadding(0, (int) UpActivity.scale(2.0f), 0, (int) UpActivity.scale(2.0f));
			addView(mContainer, new LinearLayout.LayoutParams(//
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT//
			));
		}

		public void setText(String s) {
			mEdit.setText(s);
		}

		private String clearForMatch(String src) {
			String s = src.toLowerCase();
			if (s.startsWith("http://")) s = s.substring(7);
			if (s.startsWith("https://")) s = s.substring(8);
			if (s.startsWith("file://")) s = s.substring(7);
			return s;
		}
	}

	// List adapter

	private class HintAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return hintMap.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the URL; getView and the click handler read hintMap
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Builds a TextView only when no recycled view is supplied; a recycled one just gets
			// new text.
			if (view == null) {
				view = new TextView(getContext());
				((TextView) view).setBackgroundColor(Color.TRANSPARENT);
				((TextView) view).setPadding(10, 10, 10, 10);
				((TextView) view).setTextSize(14.0f);
				((TextView) view).setTextColor(Color.LTGRAY);
				((TextView) view).setSingleLine(false);
			}
			final String url = hintMap.get(position);
			((TextView) view).setText(url);
			return view;
		}
	}

	public void destroy() {
	}
}
