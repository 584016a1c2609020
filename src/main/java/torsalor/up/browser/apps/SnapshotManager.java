/*
 * Shows a full-screen dialog that browses the current user's saved page snapshots in an
 * overlapping gallery, with a tab bar below it to capture the whole page, enter cut mode, share,
 * delete or clear them. The constructor builds the views, shows itself and then loads the list.
 * Every change reloads through setAdapter, which rereads the file list from Storage, sorts it with
 * the nested comparator and selects a clamped position. The tap, share and delete handlers all
 * index the shared urlMap by the gallery's selected position, so the two must stay in step.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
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
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import torsalor.core.animation.Rotate3dxAnimation;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpTabBarBlack;
import torsalor.up.standard.UpTabBarBlack.UpBlackTab;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class SnapshotManager extends Dialog {
	
	public static final String SHORTCUT = "torsalor:upsnapshotmanager";

	private final BrowserLayer mLayer;
	private final Context mContext;
	private final User mUser;
	
	private final CustomizedGallery gallery;
	/**
	 * Replaced on every setAdapter call; it is null only until the constructor's final
	 * setAdapter(0) runs.
	 */
	private ArrayList<String> urlMap = null;

	public SnapshotManager(final BrowserLayer layer) {
		super(layer.getContext(), android.R.style.Theme_Panel);
		this.mLayer = layer;
		this.mContext = layer.browser.getContext();
		this.mUser = layer.getUpLayout().user;

		final LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setClickable(true);

		gallery = new CustomizedGallery(mContext) {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Opens the selected snapshot in the image viewer; returning false leaves the tap
				// unconsumed.
				if (urlMap.size() != 0) {
					final int index = gallery.getSelectedItemPosition();
					final String url = urlMap.get(index);
					ImageViewer.view(layer.getUpLayout(), url);
				}
				return false;
			}
		};

		// A negative spacing makes neighbouring items overlap by 100 pixels.
		gallery.setSpacing(-100);
		final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		gallery.setTag(tag);
		mLinearLayout.addView(gallery, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		mLinearLayout.addView(new UpLine(mContext, Color.DKGRAY));

		final UpTabBarBlack buttons = new UpTabBarBlack(mContext);
		buttons.addTab(new UpBlackTab(mContext, mContext.getString(R.string.snapshot_page), new Runnable() {
			@Override
			public void run() {
				snapWholePage();
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, mContext.getString(R.string.snapshot_cut), new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed and the menu height set to zero before cut mode is
				// enabled on the layout.
				dismiss();
				layer.getUpLayout().setMenuHeight(0);
				layer.getUpLayout().enableCutMode();
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, TorsalorLanguage.ACTION_SHARE, new Runnable() {
			@Override
			public void run() {
				// With no snapshots there is no selected position to index, so the action does
				// nothing.
				if (urlMap.size() == 0) return;
				final int position = gallery.getSelectedItemPosition();
				ShareList.share(mLayer.getUpLayout(), ShareContent.getSingleFileShareContent(mUser,urlMap.get(position)));
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, TorsalorLanguage.ACTION_DELETE, new Runnable() {
			@Override
			public void run() {
				if (urlMap.size() == 0) return;
				final int position = gallery.getSelectedItemPosition();
				// The file is deleted first and the list is reloaded only after the shrink
				// animation ends, so the list still holds the deleted entry while the animation
				// plays.
				Storage.removeFiles(urlMap.get(position));
				animationRemoveGalleryChild(position);
			}
		}));
		buttons.addTab(new UpBlackTab(mContext, mContext.getString(R.string.clear), new Runnable() {
			@Override
			public void run() {
				// Asks for confirmation, then deletes every saved image for the user on a
				// background thread while a progress dialog is shown.
				mLayer.browser.application.confirm(mContext.getString(R.string.clear), mContext.getString(R.string.help_clear), new Runnable() {
					@Override
					public void run() {
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								Storage.removeAllSavedImages(mLayer.getUpLayout().user.id);
								mLayer.browser.progressDialog.hide();
								((Activity)mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setAdapter(0);
									}
								});
							}
						};
						mLayer.browser.progressDialog.show(mContext.getString(R.string.msg_deletefile_progress));
						new Thread(runnable).start();
					}
				});
			}
		}));
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final Window window = this.getWindow();
		// Window features must be requested before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(mLinearLayout,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// The dialog is shown before its window attributes are changed, and the list is loaded
		// last.
		this.show();

		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.95f;
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.FILL_PARENT;
		attr.height = ViewGroup.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		setAdapter(0);
	}
	
	/**
	 * Captures the current page as a bitmap and saves it under the current history item's title
	 * and URL for the user. A null bitmap leads to the weak-network alert, a null saved path to
	 * the save-failed error, and success reloads the list at position 0.
	 */
	private void snapWholePage() {
		mLayer.getUpLayout().setMenuHeight(0);
		final Bitmap bitmap = mLayer.getPage();
		if (bitmap != null) {
			final String path = Storage.saveImage(
					mLayer.browser.history.getCurrentItem().getTitle(),
					mLayer.browser.history.getCurrentItem().getUrl(),
					bitmap, mLayer.getUpLayout().user.id);
			if (path == null) {
				mLayer.browser.application.error(mLayer.getContext().getString(
						R.string.msg_save_failed));
			} else {
				setAdapter(0);
			}
		} else {
			mLayer.browser.application
					.alert(TorsalorLanguage.MESSAGE_WEAK_NETWORK);
		}
	}
	
	/**
	 * Shrinks, spins and tilts the selected view over 500 ms, then reloads the list and reselects
	 * the same index, which setAdapter clamps to the shorter list.
	 */
	private void animationRemoveGalleryChild(final int index) {
		final View view = gallery.getSelectedView();
		final AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		animation.addAnimation(new RotateAnimation(0f, 360f,	Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,	0.5f));
		animation.addAnimation(new Rotate3dxAnimation(0f,-90f, 310f, false,	Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,	0.5f));
		animation.setDuration(500);
		animation.setRepeatCount(0);
		// Initializes the set with the view's own size so the relative pivots resolve to its
		// centre.
		animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(),view.getHeight());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				gallery.clearAnimation();
				setAdapter(index);
			}
		});
		view.startAnimation(animation);
	}
	/**
	 * Rereads and sorts the user's images, installs a new adapter over them and selects index,
	 * raised to at least 0 and lowered to at most the last position.
	 */
	private void setAdapter(int index) {
		urlMap = Storage.getSavedImages(mUser.id);
		Collections.sort(urlMap, new CompratorForSnapshot());
		gallery.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				// Recycled views are reused. A load failure is only logged, and the view is still
				// sized and returned.
				final ImageView imageView = (ImageView) (convertView == null ? new ImageView(mContext): convertView);
				try{
					imageView.setImageBitmap(
							TorsalorDrawable.createReflectShader(Storage.getBoundedImage(
									mContext, urlMap.get(position), mUser.id), 0.25f));
				}catch(Exception e){
					Log.w("SnapshotManager", "Cannot load snapshot " + urlMap.get(position), e);
				}
					int h, w;
					// In landscape the item is a square five sixths of the layout height: a height
					// of 600 gives 500 by 500. In portrait it is two thirds of the width and 1.6
					// times as tall: a width of 480 gives 320 by 512. The division is done in
					// integer arithmetic before Math.round.
					if(mLayer.getUpLayout().getWidth()>mLayer.getUpLayout().getHeight()){
						h = Math.round(mLayer.getUpLayout().getHeight()*5/6);
						w = h;
					}else{
						w = Math.round(mLayer.getUpLayout().getWidth()*2/3);//viewWidth
						h = Math.round(w*1.6f);
					}
					imageView.setLayoutParams(new Gallery.LayoutParams(w,h));
				return imageView;
			}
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
		});
		gallery.postInvalidate();
		if (index < 0) {
			index = 0;
		}
		// For example, reselecting index 2 after a deletion leaves 2 items, so position 1 is
		// selected. An empty list gives -1.
		final int i = index > (urlMap.size() - 1) ? (urlMap.size() - 1) : index;
		gallery.setSelection(i);
	}

	/**
	 * Orders paths in descending order by the text after their last underscore, using a collator
	 * for the China locale.
	 */
	private static class CompratorForSnapshot implements
			Comparator<String> {
		private final Collator mCollator = Collator
				.getInstance(Locale.CHINA);

		public CompratorForSnapshot() {
		}

		@Override
		public int compare(String f1, String f2) {
			// Without an underscore, lastIndexOf returns -1, so the whole path is compared.
			final String e1 = f1.substring(f1.lastIndexOf("_") + 1);
			final String e2 = f2.substring(f2.lastIndexOf("_") + 1);
			long diff = mCollator.compare(e1, e2);
			// Inverts the collator result, so greater suffixes sort first.
			return (diff > 0) ? -1 : (diff == 0 ? 0 : 1);
		}

		@Override
		public boolean equals(Object object) {
			return true;
		}
	}
	
}
