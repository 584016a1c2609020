/*
 * A bottom-anchored overlay combines an address bar that offers URL hints from history with a
 * horizontal strip of thumbnails, one for each browser layer held by the UpLayout. Typing filters
 * historyMap into hintMap, which HintAdapter lists; tapping a hint copies it back into the bar,
 * and the go button loads the text in the current browser. show() rebuilds the strip through
 * _refresh, fills the bar with the current URL and slides the strip up, while hide() slides it
 * down before hiding the whole view. Thumbnail gestures select a layer on tap or close it on a
 * downward fling. hintMap is shared by the text watcher, the hint click listener and the adapter.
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
import android.view.animation.TranslateAnimation;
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
import torsalor.up.progress.UpProgress;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Storage;
import torsalor.up.widget.ImageButton;

public class BrowserNavigation extends LinearLayout {
	
	public static final String SHORTCUT = "torsalor:upnavigation";
	
	/**
	 * Thumbnail height in scaled pixels; _refresh derives each thumbnail's width from it so the
	 * snapshot keeps its aspect ratio.
	 */
	public final int HEIGHT = (int)UpActivity.scale(160);

	public final AddressBar mEditBar;
	private final UpLayout mLayout;
	private final HorizontalScrollView scrollView;
	private final LinearLayout mContainer;
	/**
	 * Each element is cast to BrowserHistory in the text watcher, so every entry must be a
	 * BrowserHistory or filtering throws ClassCastException.
	 */
	public ArrayList<DatabaseInterface> historyMap;
	/**
	 * History URLs whose normalized form starts with the typed text, in history order; HintAdapter
	 * counts and renders this list, and the click listener indexes it by position.
	 */
	private final ArrayList<String> hintMap;
	
	private final ListView mList;
	private final HintAdapter mAdapter;
	
	public BrowserNavigation(final UpLayout layout) {
		super(layout.getContext());
		mLayout = layout;
		// The history is read once here, so hints come only from this list unless the public field
		// is replaced.
		historyMap = (new BrowserHistory(mLayout.user)).getAll();
		hintMap = new ArrayList<String>();
		
		this.setBackgroundColor(Color.parseColor("#dd0e0e0e"));
		this.setOrientation(LinearLayout.VERTICAL);
		// Children stack as address bar, hint list (weight 1, taking the leftover height),
		// thumbnail strip and a bottom spacer.
		this.setGravity(Gravity.BOTTOM);
		this.setPadding(0, 0, 0, 0);
		
		mEditBar = new AddressBar(getContext());
		this.addView(mEditBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mList = new ListView(getContext());
		mList.setBackgroundColor(Color.TRANSPARENT);
		mList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position maps straight into hintMap because HintAdapter reports hintMap.size()
				// as its count; setting the text fires onTextChanged, which refilters the hints
				// against the chosen URL.
				final String url = hintMap.get(position);
				mEditBar.setText(url);
			}
		});
		mAdapter = new HintAdapter();
		mList.setAdapter(mAdapter);
		
		final LinearLayout mListContainer = new LinearLayout(getContext());
		mListContainer.setBackgroundColor(Color.TRANSPARENT);
		mListContainer.setGravity(Gravity.TOP);
		mListContainer.addView(mList, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(mListContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		
		final FrameLayout windowsLayout = new FrameLayout(getContext());
		windowsLayout.setBackgroundColor(Color.TRANSPARENT);
		
		scrollView = new HorizontalScrollView(getContext());
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		final int padding = (int)UpActivity.scale(10);
		scrollView.setPadding(padding, padding, padding, padding);
		mContainer = new LinearLayout(getContext());
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);
		scrollView.addView(mContainer);
		scrollView.setHorizontalScrollBarEnabled(false);
		
		windowsLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(windowsLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		final FrameLayout blank = new FrameLayout(getContext());
		blank.setBackgroundColor(Color.TRANSPARENT);
		// Spacer as tall as UpProgress.PROGRESS_HEIGHT keeps the strip that far above the bottom
		// edge.
		this.addView(blank, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpProgress.PROGRESS_HEIGHT));
		
		// Starts hidden; show() makes it visible.
		this.setVisibility(View.GONE);
	}
	
	/**
	 * Address row: the text field and a 48-scaled-pixel go button on black, with the light gray
	 * frame background showing only through the 2-scaled-pixel bottom padding as a border line.
	 */
	public class AddressBar extends FrameLayout {
		private final LinearLayout mContainer;
		private final EditText mEdit;
		private final ImageButton mOpen = new ImageButton(getContext(), R.drawable.go, new Runnable() {
			@Override
			public void run() {
				final InputMethodManager imm = (InputMethodManager)AddressBar.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
				
				String url = mEdit.getText().toString();
				// Whitespace-only input does nothing; any other input is used untrimmed.
				if (url.trim().equals("")) return;
				else if (!url.contains(":")) {
					if (url.contains(".")) url = "http://" + url;
					else url = "http://search.example/user/search.php?word=" + Escape.escape(Escape.escape(url));
				}
				mLayout.getBrowser().function.load(url);
			}
		});
		
		public AddressBar(Context context) {
			super(context);
			final int mOpenPadding = (int)UpActivity.scale(5);
			mOpen.setPadding(mOpenPadding, mOpenPadding, mOpenPadding, mOpenPadding);

			mEdit = new EditText(context);
			final int padding = (int)UpActivity.scale(10);
			mEdit.setPadding(padding, padding, padding, padding);
			mEdit.setTextSize(16);
			mEdit.setTextColor(Color.WHITE);
			mEdit.setBackgroundColor(Color.TRANSPARENT);
			mEdit.setGravity(Gravity.LEFT);
			// Multi-line so long URLs wrap instead of scrolling sideways.
			mEdit.setSingleLine(false);
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
			// Selecting all on focus lets typing replace the prefilled URL in one step.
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
							final String t = ((BrowserHistory)historyMap.get(i)).url;
							if (clearForMatch(t).startsWith(clearForMatch(c))) hintMap.add(t);
						}
					}
					// Notified even when nothing matched, so the list visibly empties.
					mAdapter.notifyDataSetChanged();
				}
			});
			mEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the field hides the thumbnail strip to give the hints room; hide()
					// checks this visibility to skip its slide-out animation.
					if (event.getAction() == MotionEvent.ACTION_DOWN) scrollView.setVisibility(View.GONE);
					return false;
				}
			});
			
			mContainer = new LinearLayout(context);
			mContainer.setBackgroundColor(Color.BLACK);
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			mContainer.setGravity(Gravity.CENTER_VERTICAL);
			mContainer.addView(mEdit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			mContainer.addView(mOpen, new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(48)));
			
			this.setBackgroundColor(Color.LTGRAY);
			this.setPadding(0, 0, 0, (int)UpActivity.scale(2));
			this.addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		public void setText(String s) {mEdit.setText(s);}
		private String clearForMatch(String src) {
			String s = src.toLowerCase();
			if (s.startsWith("http://")) s = s.substring(7);
			if (s.startsWith("https://")) s = s.substring(8);
			if (s.startsWith("file://")) s = s.substring(7);
			return s;
		}
	}
	
	private class HintAdapter extends BaseAdapter {
		@Override public int getCount() {return hintMap.size();}
	    /**
	     * Returns the position rather than the URL; callers read hintMap directly.
	     */
	    @Override public Object getItem(int position) {return position;}
	    @Override public long getItemId(int i) {return i;}
	    @Override public View getView(int i, View v, ViewGroup parent) {
	    	// Recycled rows keep their styling, and only the text is reset below.
	    	if (v == null) {
				v = new TextView(getContext());
				((TextView)v).setBackgroundColor(Color.TRANSPARENT);
				((TextView)v).setPadding(10, 10, 10, 10);
				((TextView)v).setTextSize(14);
				((TextView)v).setTextColor(Color.LTGRAY);
				((TextView)v).setSingleLine(false);
	    	}
			final String url = hintMap.get(i);
	    	((TextView)v).setText(url);
	    	return v;
	    }
	}
	
	/**
	 * Rebuilds the strip from nothing: one thumbnail per layer in layer order with the current
	 * layer highlighted orange, then a fixed "new layer" tile; any exception is logged and can
	 * leave the strip partly built.
	 */
	private void _refresh() {
		try {
			mContainer.removeAllViews();
			final BrowserLayer current = mLayout.getCurrentLayer();
			for (int i = 0; i < mLayout.getLayerCount(); i++) {
				final FrameLayout frameLayout = new FrameLayout(getContext());
				frameLayout.setBackgroundColor(Color.TRANSPARENT);
				final int padding = (int)UpActivity.scale(5);
				frameLayout.setPadding(padding, padding, padding, padding);
				final ImageView imageView = new ImageView(getContext());
				imageView.setPadding(padding, padding, padding, padding);
				final BrowserLayer layer = mLayout.getLayer(i);
				Bitmap snapshot = layer.getSnapshot();
				// Layers without a snapshot show the app icon, which also gives the width
				// calculation below a non-null bitmap.
				if (snapshot == null) snapshot = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.favicon);
				imageView.setImageBitmap(snapshot);
				if (layer.equals(current)) imageView.setBackgroundColor(Color.parseColor("#E3831D"));
				imageView.setClickable(true);
				
				final GestureDetector gestureDetector = new GestureDetector(new WindowGestureListener(layer, imageView));
				imageView.setOnTouchListener(new View.OnTouchListener() {
			         @Override
			         public boolean onTouch(View v, MotionEvent event) {
			        	 switch (event.getAction()) {
			        	 	case MotionEvent.ACTION_DOWN:
			        	 		((ImageView)v).setAlpha(196);
			        	 		break;
			        	 	case MotionEvent.ACTION_MOVE:
			        	 		if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
			        	 			((ImageView)v).setAlpha(255);
			        	 		}
			        	 		break;
			        	 	case MotionEvent.ACTION_UP:
			        	 		break;
			        	 	case MotionEvent.ACTION_CANCEL:
			        	 		((ImageView)v).setAlpha(255);
			        	 		break;
			        	 	default:
			        	 		break;
			        	 }
		                 // Even though onDown returns false, the view still receives the rest of
		                 // the gesture because it is clickable and its own onTouchEvent consumes
		                 // the events.
		                 return gestureDetector.onTouchEvent(event);
			         }
				});
				
				// Multiplied before dividing so integer math keeps precision: a 480x800 snapshot
				// with HEIGHT 160 gives 480*160/800 = 96 pixels wide.
				final int w = snapshot.getWidth() * HEIGHT / snapshot.getHeight();
				frameLayout.addView(imageView, new FrameLayout.LayoutParams(w, HEIGHT));
				mContainer.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			}
			// Trailing tile that opens a new layer.
			final FrameLayout frameLayout = new FrameLayout(getContext());
			frameLayout.setBackgroundColor(Color.TRANSPARENT);
			final ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.newapp);
			imageView.setClickable(true);
			imageView.setOnTouchListener(new View.OnTouchListener() {
				// Set once the finger leaves the tile or the gesture is cancelled, so only a clean
				// release inside creates a layer.
				boolean canceled = false;
		         @Override
		         public boolean onTouch(View v, MotionEvent event) {
		        	 switch (event.getAction()) {
		        	 	case MotionEvent.ACTION_DOWN:
		        	 		((ImageView)v).setAlpha(196);
		        	 		canceled = false;
		        	 		break;
		        	 	case MotionEvent.ACTION_MOVE:
		        	 		if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
		        	 			((ImageView)v).setAlpha(255);
		        	 			canceled = true;
		        	 		}
		        	 		break;
		        	 	case MotionEvent.ACTION_UP:
		        	 		if (!canceled) {
			        	 		((ImageView)v).setAlpha(255);
								// This navigation cover is hidden before the new layer is added and pointed at
								// the home page.
								BrowserNavigation.this.setVisibility(View.GONE);
								final BrowserLayer newLayer = mLayout.addLayer();
								newLayer.browser.function.load(getContext().getString(R.string.app_home));
		        	 		}
		        	 		break;
		        	 	case MotionEvent.ACTION_CANCEL:
		        	 		((ImageView)v).setAlpha(255);
		        	 		canceled = true;
		        	 		break;
		        	 	default:
		        	 		break;
		        	 }
		             return false;
		         }
			});
			final int padding = (int)UpActivity.scale(20);
			imageView.setPadding(padding, padding, padding, padding);
			frameLayout.addView(imageView, new FrameLayout.LayoutParams((int)UpActivity.scale(112), (int)UpActivity.scale(112)));
			mContainer.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		} catch (Exception e) {
			Storage.log("BrowserLayersLayout._refresh", 1, e.getLocalizedMessage(), mLayout.user.id);
		}
	}
	
	public void show() {
		scrollView.setVisibility(View.VISIBLE);
		_refresh();
		setVisibility(View.VISIBLE);
		final String url = mLayout.getBrowser().history.getCurrentItem().getUrl();
		mEditBar.setText(url.startsWith("file://") ? "http://" : url);
		try {
			// Slides the strip from one overlay height below up into place over 250 ms.
			final Animation animation = new TranslateAnimation(0, 0, getHeight(), 0);
			animation.setDuration(250);
			animation.setRepeatCount(0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation anim) {}
				@Override public void onAnimationRepeat(Animation anim) {}
				@Override public void onAnimationEnd(Animation anim) {}
			});
			animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
			scrollView.startAnimation(animation);
		} catch (Exception e) {BrowserActions.alert(mLayout.getContext(), e.getLocalizedMessage());}
	}
	
	public void hide() {
		// If the strip is already gone because the field was touched, the view hides at once;
		// otherwise it slides down and goes GONE when the animation ends.
		if (scrollView.getVisibility() == View.GONE) setVisibility(View.GONE);
		else {
			try {
				final Animation animation = new TranslateAnimation(0, 0, 0, getHeight());
				animation.setDuration(250);
				animation.setRepeatCount(0);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation anim) {}
					@Override public void onAnimationRepeat(Animation anim) {}
					@Override public void onAnimationEnd(Animation anim) {setVisibility(View.GONE);}
				});
				animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
				scrollView.startAnimation(animation);
			} catch (Exception e) {BrowserActions.alert(mLayout.getContext(), e.getLocalizedMessage());}
		}
	}
	
	/**
	 * Binds one thumbnail to its layer so taps and flings act on that layer and restyle that
	 * image.
	 */
	private class WindowGestureListener implements GestureDetector.OnGestureListener {
		final BrowserLayer mLayer;
		final ImageView mView;
		public WindowGestureListener(BrowserLayer layer, ImageView view) {
			super();
			mLayer = layer;
			mView = view;
		}
		
		@Override public boolean onDown(MotionEvent e) {return false;}
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A mostly vertical downward fling closes the layer
			if (Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2.getRawX() - e1.getRawX())) {
				// Example: a fling moving 20 px across and 150 px down closes the layer; upward or
				// mostly sideways flings do nothing but are still reported as consumed.
				if (e2.getRawY() > e1.getRawY()) removeLayer(mLayer, mView);
			}
			return true;
		}
		@Override public void onLongPress(MotionEvent e) {}
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
		@Override public void onShowPress(MotionEvent e) {}
		/**
		 * Makes the layer current, clears the highlight from the first child of every tile (the
		 * new-layer tile included), highlights this one and shows the layer's URL in the bar.
		 */
		@Override public boolean onSingleTapUp(MotionEvent e) {
			mLayout.setCurrentLayer(mLayer);
			for (int i = 0; i < mContainer.getChildCount(); i++) ((ViewGroup)mContainer.getChildAt(i)).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
			mView.setAlpha(255);
			mView.setBackgroundColor(Color.parseColor("#E3831D"));
			
			String url = mLayer.browser.history.getCurrentItem().getUrl();
			mEditBar.setText(url.startsWith("file://") ? "http://" : url);
			return false;
		}
	}
	
	/**
	 * With one layer left, closing becomes a quit confirmation; otherwise the tile shrinks and
	 * spins for 500 ms, its frame is hidden, and 100 ms later the layer is removed and the strip
	 * and bar are rebuilt from the layout's new state.
	 */
	private void removeLayer(final BrowserLayer layer, final ImageView view) {
		if (mLayout.getLayerCount() == 1) layer.browser.application.confirmQuit();
		else {
			final AnimationSet animation = new AnimationSet(true);
			animation.addAnimation(new ScaleAnimation(1f, 0.01f, 1f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			animation.addAnimation(new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			animation.addAnimation(new Rotate3dxAnimation(0, -90, 310, false, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			animation.setDuration(500);
			animation.setRepeatCount(0);
			// Sizes are given up front so the relative pivots at the tile centre resolve before
			// the animation starts.
			animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation anim) {}
				@Override public void onAnimationRepeat(Animation anim) {}
				@Override public void onAnimationEnd(Animation anim) {
					((View)view.getParent()).setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							((Activity)getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										mLayout.removeLayer(layer, false);
										_refresh();
										String url = mLayout.getBrowser().history.getCurrentItem().getUrl();
										mEditBar.setText(url.startsWith("file://") ? "http://" : url);
									} catch (Exception e) {BrowserActions.alert(getContext(), e.getLocalizedMessage());}
								}
							});
						}
					}, 100);
				}
			});
			view.startAnimation(animation);
		}
	}

}
