/*
 * Shows the user's browsing history as a full-screen panel dialog: a horizontal gallery of page
 * snapshots, a caption with the selected page's title and URL, and a bottom bar with Open, Share,
 * Delete and Clear actions. The constructor builds the views, shows the dialog and then calls
 * setAdapter. setAdapter re-reads every history record into urlMap and rebinds the gallery. Each
 * later change, whether deleting one entry or clearing all, goes back through setAdapter, so
 * urlMap and the gallery positions stay in step. The gallery selection drives the caption, and the
 * selected position indexes urlMap for opening, sharing and deleting.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.animation.Rotate3dxAnimation;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpTabBarBlack;
import torsalor.up.standard.UpTabBarBlack.UpBlackTab;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class HistoryManager extends Dialog {
	
	public static final String SHORTCUT = "torsalor:uphistory";
	public final UpLayout mUpLayout;
	public final Context mContext;
	private final TitleLayout titleLayout;
	private final LinearLayout mLinearLayout;
	private final CustomizedGallery gallery;
	
	/**
	 * History records in gallery order. It is filled by setAdapter, which the constructor calls
	 * last, and replaced as a whole on every refresh.
	 */
	private ArrayList<DatabaseInterface> urlMap = null;
	
	public HistoryManager(final UpLayout layout) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		
		this.mUpLayout = layout;
		this.mContext = layout.getContext();
		
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setClickable(true);
		
		titleLayout = new TitleLayout(mContext);
		// The caption is visible only when the layout is taller than it is wide. In landscape it
		// is GONE and the gallery takes the height.
		titleLayout.setVisibility(layout.getWidth() < layout.getHeight() ?
				View.VISIBLE : View.GONE);
		mLinearLayout.addView(titleLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		gallery = new CustomizedGallery(mContext) {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap opens the selected entry from cache, the same as the Open tab. With no
				// entries it does nothing.
				if (urlMap.size() != 0) {
					dismiss();
					int index = gallery.getSelectedItemPosition();
					mUpLayout.getBrowser().function.loadFromCache(((BrowserHistory) urlMap.get(index)).url);
				}
				return false;
			}
		};
		// Negative spacing makes neighbouring snapshots overlap by 100 pixels.
		gallery.setSpacing(-100);
		gallery.setTag(new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false));
		gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?>parent, View view, final int position, long id) {
				// The position indexes urlMap directly because UrlAdapter maps each position
				// one-to-one onto urlMap.
				titleLayout.set((BrowserHistory) urlMap.get(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?>parent) {
				titleLayout.set(null);
			}
		});
		mLinearLayout.addView(gallery, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		mLinearLayout.addView(new UpLine(mContext, Color.DKGRAY));
		
		UpTabBarBlack buttons = new UpTabBarBlack(mContext);
		buttons.addTab(new UpBlackTab(mContext, TorsalorLanguage.ACTION_OPEN, new Runnable() {
			@Override
			public void run() {
				if (urlMap.size() != 0) {
					dismiss();
					int index = gallery.getSelectedItemPosition();
					mUpLayout.getBrowser().function.loadFromCache(((BrowserHistory) urlMap.get(index)).url);
				}
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, TorsalorLanguage.ACTION_SHARE, new Runnable() {
			@Override
			public void run() {
				if (urlMap.size() == 0) return;
				BrowserHistory item = (BrowserHistory) urlMap.get(gallery.getSelectedItemPosition());
				ShareList.share(layout, ShareContent.getSingleLinkShareContent(
						layout.user, item.url, item.title, null));
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, TorsalorLanguage.ACTION_DELETE, new Runnable() {
			@Override
			public void run() {
				// The record is removed from storage before the animation starts. The gallery is
				// rebuilt only when the animation ends, and it is rebuilt with the same index so
				// the neighbour that moved into that slot gets selected. For example, deleting
				// index 2 of 3 calls setAdapter(2); the list now has size 2, so the position is
				// clamped to 1.
				if (urlMap.size() == 0) return;
				int index = gallery.getSelectedItemPosition();
				((BrowserHistory) urlMap.get(index)).remove();
				animationRemoveGalleryChild(index);
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, mContext.getString(R.string.clear), new Runnable() {
			@Override
			public void run() {
				// Clearing needs confirmation. After the user confirms, a progress dialog is shown
				// and the delete runs on a separate thread.
				layout.getBrowser().application.confirm(layout.getContext().getString(R.string.clear), layout.getContext().getString(R.string.help_clear), new Runnable() {
					@Override
					public void run() {
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								new BrowserHistory(mUpLayout.user).clear();
								mUpLayout.getBrowser().progressDialog.hide();
								((Activity) mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setAdapter(0);
									}
								});
							}
						};
						mUpLayout.getBrowser().progressDialog.show(mContext.getString(R.string.msg_deletefile_progress));
						new Thread(runnable).start();
					}
				});
			}
		}));
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Window window = getWindow();
		// requestFeature has to come before setContentView. Android refuses window features once
		// content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// The back key closes the dialog, but touches outside it do not.
		setCanceledOnTouchOutside(false);
		setContentView(mLinearLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		show();
		WindowManager.LayoutParams param = window.getAttributes();
		param.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		param.windowAnimations = android.R.style.Animation_Dialog;
		// The window covers the whole screen at 95% opacity.
		param.alpha = 0.95f;
		param.gravity = Gravity.CENTER;
		param.width = WindowManager.LayoutParams.FILL_PARENT;
		param.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(param);
		
		setAdapter(-1);
	}
	
	/**
	 * Plays a 500 ms animation on the selected view: it shrinks to 1% about its centre, spins a
	 * full turn and flips in 3D, all at once. It then rebuilds the gallery at index, the position
	 * of the entry that was just deleted.
	 */
	private void animationRemoveGalleryChild(final int index) {
		final View view = gallery.getSelectedView();
		AnimationSet setAnimation = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1, 0.01f, 1, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		setAnimation.addAnimation(sa);
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		setAnimation.addAnimation(ra);
		Rotate3dxAnimation r3a = new Rotate3dxAnimation(0, -90, 310, false, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		setAnimation.addAnimation(r3a);
		setAnimation.setDuration(500);
		setAnimation.setRepeatCount(0);
		// Gives the relative-to-self pivots the view's current size before the animation starts.
		setAnimation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
		setAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				gallery.clearAnimation();
				setAdapter(index);
			}
		});
		view.startAnimation(setAnimation);
	}
	
	/**
	 * Reloads all history records from storage, installs a fresh UrlAdapter and selects position
	 * clamped to the range 0 to size-1. The constructor passes -1, which becomes 0. The caption is
	 * blanked first because the old record may be gone; the selection listener fills it again.
	 */
	private void setAdapter(int position) {
		titleLayout.set(null);
		urlMap = new BrowserHistory(mUpLayout.user).getAll();
		gallery.setAdapter(new UrlAdapter());
		gallery.postInvalidate();
		if (position < 0) position = 0;
		if (position > (urlMap.size()-1)) position=urlMap.size()-1;
		gallery.setSelection(position);
	}
	
	/**
	 * Items and ids are just positions. Every row's data comes from urlMap.
	 */
	private class UrlAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return urlMap.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, so each call overwrites the image and size.
			ImageView img = (convertView == null) ? new ImageView(mContext) : (ImageView) convertView;
			 // Any exception here is swallowed. The view is then returned with whatever image and
			 // layout params it already had.
			 try {
				Bitmap bitmap = Storage.getSnapshot(mContext, ((BrowserHistory) urlMap.get(position)).url, mUpLayout.user.id);
				img.setImageBitmap(TorsalorDrawable.createReflectShader(bitmap, 0.25f));
				int imgwidth;
				int imgheight;
				// Landscape uses a square of 5/6 of the layout height; portrait uses 2/3 of the
				// width with a height 1.6 times that. A 480-high landscape layout gives 400x400,
				// and a 480-wide portrait layout gives 320x512. The divisions are integer
				// divisions, so the values are truncated before Math.round sees them.
				if (mUpLayout.getWidth() > mUpLayout.getHeight()) {
					imgheight = Math.round(mUpLayout.getHeight() * 5 / 6);
					imgwidth = imgheight;
				} else {
					imgwidth = Math.round(mUpLayout.getWidth() * 2 / 3);
					imgheight = Math.round(imgwidth * 1.6f);
				}
				img.setLayoutParams(new Gallery.LayoutParams(imgwidth, imgheight));
			} catch (Exception e) {}
			return img;
		}
	}
	
	/**
	 * Caption with a white title above a grey URL. Each is one line that scrolls horizontally as a
	 * marquee.
	 */
	private class TitleLayout extends LinearLayout {
		private final TextView titleView;
		private final TextView urlView;
		public TitleLayout(Context context) {
			super(context);
			
			titleView = new TextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setTextSize(14);
			titleView.setTextColor(Color.WHITE);
			titleView.setSingleLine(true);
			titleView.setHorizontallyScrolling(true);
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// -1 repeats the marquee without end.
			titleView.setMarqueeRepeatLimit(-1);
			titleView.setMovementMethod(ScrollingMovementMethod.getInstance());
			titleView.setPadding(0, 0, 0, 5);
			
			urlView = new TextView(context);
			urlView.setBackgroundColor(Color.TRANSPARENT);
			urlView.setTextSize(14);
			urlView.setTextColor(Color.GRAY);
			urlView.setSingleLine(true);
			urlView.setHorizontallyScrolling(true);
			urlView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			urlView.setMarqueeRepeatLimit(-1);
			urlView.setMovementMethod(ScrollingMovementMethod.getInstance());
	        
			this.setPadding(20, 20, 20, 20);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER);
			this.setOrientation(LinearLayout.VERTICAL);
			this.addView(titleView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(urlView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		/**
		 * A null item blanks both lines. This is what happens when nothing is selected or the list
		 * is being reloaded.
		 */
		public void set(BrowserHistory item) {
			if (item == null) {
				titleView.setText("");
				urlView.setText("");
			} else {
				titleView.setText(item.title);
				String rl = item.url;
				urlView.setText(rl);
			}
		}
	}
	
}
