/*
 * Builds the main screen from stacked views: a bottom-aligned menu panel at the back, then a
 * column that holds the browser layer stack, the progress bar and a blank spacer, and on top a
 * cut-selection cover and an action cover. Browser layers are the children of layerContainer, and
 * the last child is the current one, so adding, removing, switching and navigating all depend on
 * that child order. setMenuHeight grows the transparent spacer so the menu behind the column shows
 * through. Three flags track find, cut and selection modes. goBack leaves the innermost active
 * state before it steps back in history, and leaving cut mode saves the marked region as an image.
 */
package torsalor.up;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.cartoon.TorsalorCartoon;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.device.TorsalorScreen;
import torsalor.gif.TorsalorGifDialog;
import torsalor.up.action.ActionLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.apps.editor.TextEditor;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.browser.apps.Shortcuts;
import torsalor.up.browser.apps.SnapshotManager;
import torsalor.up.javascriptinterface.TorsalorUp;
import torsalor.up.progress.UpProgress;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.CutLayout;
import torsalor.up.widget.CycleLayout;
import torsalor.up.widget.SimpleMovingIcon;

public class UpLayout extends FrameLayout{
	
	public static final int MOVING_ICON_WIDTH = (int) UpActivity.scale(160);
	public static final int MOVING_ICON_HEIGHT = (int) UpActivity.scale(100);

	private final LinearLayout mLayout;
	public final UpMenu menu;
	public final LinearLayout menuLayout;
	private final FrameLayout layerContainer;
	public final FrameLayout blank;
	private final FrameLayout progressContainer;
	public final Shortcuts shortcuts;
	public final UpProgress cartoonProgress;
	public final CutLayout cutCover;
	public final User user;
	public final ActionLayout actionCover;
	/**
	 * When non-null, onDraw sets this matrix on the canvas before drawing, so it transforms
	 * everything this layout draws.
	 */
	public Matrix matrix = null;
	
	/**
	 * These flags change only through the enable and disable methods below, and goBack checks them
	 * in a fixed order.
	 */
	private boolean mIsFindMode = false;
	private boolean mIsCutMode = false;
	private boolean mIsSelectionMode = false;
	
	/**
	 * FrameLayout draws later children above earlier ones, so the order of the addView calls sets
	 * the stacking: menuLayout at the back, mLayout over it, then cutCover and actionCover on top.
	 */
	public UpLayout(final Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		user = new User(getContext());
		shortcuts = new Shortcuts();
		menuLayout = new LinearLayout(context);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setBackgroundColor(Color.TRANSPARENT);
		menuLayout.setGravity(Gravity.BOTTOM);
		menu = new UpMenu(UpLayout.this);
		menuLayout.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) UpActivity.scale(360)));
		this.addView(menuLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setBackgroundColor(Color.TRANSPARENT);
		final LinearLayout moveContainer = new LinearLayout(context);
		// Bottom gravity matters when setMenuHeight gives layerContainer a fixed height taller
		// than this container: the layers keep their size and stay bottom-aligned, and their
		// visible part moves up rather than being resized.
		moveContainer.setGravity(Gravity.BOTTOM);
		layerContainer = new FrameLayout(context);
		layerContainer.setBackgroundColor(Color.BLACK);
		moveContainer.addView(layerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mLayout.addView(moveContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		cartoonProgress = new UpProgress(this);
		progressContainer = new FrameLayout(context);
		progressContainer.setBackgroundColor(Color.TRANSPARENT);
		progressContainer.addView(cartoonProgress);
		mLayout.addView(progressContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UpProgress.PROGRESS_HEIGHT));
		blank = new FrameLayout(getContext());
		blank.setBackgroundColor(Color.TRANSPARENT);
		// The spacer starts at zero height, so the black layer container covers the menu until
		// setMenuHeight enlarges the spacer.
		mLayout.addView(blank, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
		this.addView(mLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		cutCover = new CutLayout(getContext());
		cutCover.setVisibility(View.GONE);
		this.addView(cutCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		actionCover = new ActionLayout(
				context,
				new SimpleMovingIcon(context),
				new CycleLayout(context,
						(int) UpActivity.scale(96),
						(int) UpActivity.scale(96),
						true));
		this.addView(actionCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	
	
	public int getMaxMenuHeight() {
		return cartoonProgress.getMaxMenuHeight();
	}
	
	/**
	 * This returns the spacer's laid-out height, which lags behind setMenuHeight because that
	 * method posts its change to the UI thread and layout follows later.
	 */
	public int getMenuHeight() {
		return blank.getHeight();
	}
	
	/**
	 * A positive height opens the menu and first leaves find and selection mode, and zero closes
	 * it. For example, with a 1000 px view and a 40 px progress bar, setMenuHeight(360) fixes
	 * layerContainer at 960 px and the spacer at 360 px. The layout changes run through
	 * runOnUiThread, so callers on other threads can use this method.
	 */
	public void setMenuHeight(final int height) {
		if (height > 0) {
			disableFindMode();
			disableSelectionMode();
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				if (height > 0) {
					final int max = UpLayout.this.getHeight() - cartoonProgress.getHeight();
					layerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, max));
				} else {
					layerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				}
				blank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
			}
		});
	}
	
	
	
	public void showUpProgress() {
		progressContainer.setVisibility(View.VISIBLE);
	}
	
	public void hideUpProgress() {
		progressContainer.setVisibility(View.GONE);
	}
	
	public boolean isUpPregressShown() {
		return progressContainer.getVisibility() == View.VISIBLE;
	}
	
	
	
	public BrowserLayer addLayer() {
		return addLayer(null);
	}
	
	public BrowserLayer addLayer(final Runnable callback) {
		final String id = "id" + System.currentTimeMillis();
		// Cancelling removes the current (top) layer, which is not always this one. With a
		// callback, the layer is removed without animation and then the callback runs; without
		// one, the close animation is played.
		final BrowserLayer layer = new BrowserLayer(UpLayout.this, new BrowserParent() {
			
			public String getParentId() {
				return id;
			}
			
			public void doCancel() {
				if (callback != null) {
					removeLayer(getCurrentLayer(), false);
					callback.run();
				} else {
					removeLayer(getCurrentLayer(), true);
				}
			}
			
			public boolean isCancelable() {
				return true;
			}
			
		});
		layerContainer.addView(layer);
		// Any progress report starts the cartoon if it is idle, and a report of 100 stops it, so
		// each layer drives the one shared progress view.
		layer.browser.progressListeners.add(new LoadingProgressListeners.LoadingProgressListener() {
			public void run(final Context context, final Browser browser, final int progress) {
				if (!cartoonProgress.isPlaying()) {
					cartoonProgress.startLoading();
				}
				if (progress == 100) {
					cartoonProgress.stop();
				}
			}
		});
		// The screen orientation is recorded once, when the layer is created. The interfaces added
		// next include TorsalorUp, which gets a reference to this layout.
		layer.screen = new TorsalorScreen(layer);
		layer.screen.screenOrientation = BrowserLayer.isPortrait(getContext()) ? "portrait" : "landscape";
		layer.browser.interfaceList.add(layer.screen);
		layer.browser.interfaceList.add(new TorsalorCartoon(layer.browser));
		layer.browser.interfaceList.add(new TorsalorGifDialog(layer.browser));
		layer.browser.interfaceList.add(new TorsalorUp(this));
		layer.browser.requestFocus();
		// The new layer is already a child at this point, so only layers after the first one get
		// the open animation.
		if (getLayerCount() > 1) {
			final android.view.animation.Animation animation = getOpenCloseAnimation(false);
			animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
			layer.startAnimation(animation);
		}
		return layer;
	}
	
	/**
	 * Reloads every layer whose current page URL equals the user's home URL, and skips layers with
	 * no browser.
	 */
	public void refreshAllFavorite() {
		for (int i=0; i<getLayerCount(); i++) {
			final Browser browser = getLayer(i).browser;
			if ((browser != null) && (browser.history.getCurrentItem().getUrl().equals(user.home))) {
				browser.function.reload();
			}
		}
	}
	
	/**
	 * This works on a copied list from back to front, so removing views does not shift the indexes
	 * still to be visited. A failure on one layer is skipped and the rest are still torn down.
	 * Unlike removeLayer, this method does not prompt to quit when it removes the last layer.
	 */
	public void removeAllLayers() {
		final ArrayList<BrowserLayer> layers = getLayers();
		if (layers.size() == 0) return;
		for (int i=layers.size()-1; i>=0; i--) {
			try {
				final BrowserLayer layer = layers.get(i);
				final Browser browser = layer.browser;
				browser.destroyDrawingCache();
				layer.destroyDrawingCache();
				layer.removeView(browser);
				browser.onDestroy();
				layerContainer.removeView(layer);
			} catch (Exception e) {
				continue;
			}
		}
		System.gc();
	}

	/**
	 * The last remaining layer is never removed; the user is asked to quit instead. With
	 * animation, teardown waits until the close animation ends, so the layer stays visible while
	 * it shrinks. After either path, focus moves to the new top layer and the progress view is
	 * stopped.
	 */
	public void removeLayer(final BrowserLayer layer, final boolean useAnimation) {
		if (layerContainer.getChildCount() == 1) {
			confirmQuitUp();
			return;
		}
		if (useAnimation) {
			final android.view.animation.Animation animation = getOpenCloseAnimation(true);
			animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
		    animation.setAnimationListener(new Animation.AnimationListener(){
		        public void onAnimationStart(Animation animation) {
		        }
		        public void onAnimationRepeat(Animation animation) {
		        }
		        public void onAnimationEnd(Animation animation) {
		        	final Browser browser = layer.browser;
		    		browser.destroyDrawingCache();
		    		layer.destroyDrawingCache();
		    		layer.removeView(browser);
		    		browser.clearCache(true);
		    		browser.destroy();
		    		layerContainer.removeView(layer);
		    		System.gc();
		    		getBrowser().requestFocus();
		    		cartoonProgress.stop();
		        }
		    });
			layer.startAnimation(animation);
		} else {
			final Browser browser = layer.browser;
    		browser.destroyDrawingCache();
    		layer.destroyDrawingCache();
    		layer.removeView(browser);
    		browser.onDestroy();
    		layerContainer.removeView(layer);
    		System.gc();
    		getBrowser().requestFocus();
    		cartoonProgress.stop();
		}
	}
	
	/**
	 * Indexes count from the back of the stack, so the highest index is the current layer.
	 */
	public void removeLayer(final int index, final boolean useAnimation) {
		removeLayer((BrowserLayer) layerContainer.getChildAt(index), useAnimation);
	}
	
	public void removeLayer(boolean useAnimation) {
		removeLayer(getCurrentLayer(), useAnimation);
	}

    /**
     * bringToFront moves the layer to the end of the container's child list, which makes it the
     * layer that getCurrentLayer returns.
     */
    public void setCurrentLayer(BrowserLayer layer) {
        if (layer != null) {
            layer.bringToFront();
            layer.browser.requestFocus();
        }
    }
    
    public BrowserLayer getCurrentLayer() {
        return layerContainer.getChildCount() > 0 ?
        		(BrowserLayer) layerContainer.getChildAt(layerContainer.getChildCount() - 1) : null;
    }
    
    /**
     * Also returns true when there are no layers.
     */
    public boolean isLastOneLayer() {
    	return layerContainer.getChildCount()<=1;
    }
    
    public int getLayerCount() {
		return layerContainer.getChildCount();
	}
	
    public BrowserLayer getLayer(final int index) {
		return (BrowserLayer) layerContainer.getChildAt(index);
	}
    
    /**
     * A copy of the children in back-to-front order, so callers can remove layers while they walk
     * it.
     */
    public ArrayList<BrowserLayer> getLayers() {
    	final ArrayList<BrowserLayer> rtn = new ArrayList<BrowserLayer>();
    	for (int i=0; i<layerContainer.getChildCount(); i++) {
    		rtn.add((BrowserLayer) layerContainer.getChildAt(i));
    	}
    	return rtn;
    }

	/**
	 * Returns null when no layers exist.
	 */
	public Browser getBrowser() {
		return (getCurrentLayer() != null) ? getCurrentLayer().browser : null;
	}
	
	public void stopLoading() {
		getCurrentLayer().stopLoading();
	}

	public void refreshCar() {
		cartoonProgress.refreshCar();
	}
	
	/**
	 * A custom view is shown when the browser's cover has children and its tag is a Runnable.
	 * Clearing it hides and empties the cover, runs that Runnable, and resets the tag and
	 * background. The method returns true once such a tag is found, even if clearing threw and the
	 * error was shown as a toast.
	 */
	public boolean clearCustomView() {
		boolean rtn = false;
		final Browser browser = getBrowser();
		if (browser != null) {	
			final FrameLayout cover = browser.containerDiv.coverLayout;
			if ((cover != null) && (cover.getChildCount() > 0)) {
				Object tag = cover.getTag();
				if ((tag != null) && (tag instanceof Runnable)) {
					try {
						cover.setVisibility(View.GONE);
						cover.removeAllViews();
						((Runnable)tag).run();
						cover.setTag(null);
						cover.setBackgroundColor(0);
					} catch (Exception e) {
						browser.application.toast(e.getLocalizedMessage());
					}
					rtn = true;
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Back handling follows a fixed priority: custom view, action cover, open menu, find mode, cut
	 * mode (which saves a snapshot), selection mode (which opens the editor for non-blank text),
	 * and only then page history.
	 */
	public void goBack() {
		if (!clearCustomView()) {
			if (actionCover.isShowing()) {
				actionCover.run(null);
			} else if (getMenuHeight() > 0) {	
				setMenuHeight(0);			
			} else if (mIsFindMode) {
				disableFindMode();
			} else if (mIsCutMode) {
				disableCutMode();
			} else if (mIsSelectionMode) {
				final String selection = disableSelectionMode();
				if ((selection != null) && !(selection.trim().equals(""))) {
					TextEditor.edit(this, selection, true);
				}
			} else {
				justGoBack();
			}
		}
	}
	
	/**
	 * The reverse progress animation is used only when there is an earlier history entry. A single
	 * layer with a one-entry history asks to quit instead of going back.
	 */
	public void justGoBack() {
		if (getBrowser().history.getCurrentIndex() >= 1) {
			cartoonProgress.setReverse(true);
		}
		if ((getLayerCount() == 1) && (getBrowser().history.getSize() == 1)) {
			confirmQuitUp();
		} else {
			getBrowser().function.goBack();
		}
	}
	
	/**
	 * If the first history entry is the home page, the browser steps back by the current index, so
	 * index 3 gives goBackOrForward(-3) and reaches entry 0. Otherwise home is loaded as a new
	 * page.
	 */
	public void goFirst() {
		clearCustomView();
		cartoonProgress.setReverse(true);
		final Browser browser = getBrowser();
		if (user.home.equals(browser.history.getItemAtIndex(0).getUrl())) {
			browser.function.goBackOrForward(-browser.history.getCurrentIndex());
		} else {
			browser.function.load(user.home);
		}
	}
	 
	/**
	 * Steps forward to the newest entry: with 5 entries and current index 1, the offset is 5 - 1 -
	 * 1 = 3, which reaches index 4.
	 */
	public void goLast() {
		clearCustomView();
		cartoonProgress.setReverse(false);
		final Browser browser = getBrowser();
		browser.function.goBackOrForward(browser.history.getSize() - browser.history.getCurrentIndex() - 1);
	}
	
	
	
	public void enableFindMode() {
		mIsFindMode = true;
	}
	
	/**
	 * The browser's find results are cleared only if find mode was on, so repeated calls do
	 * nothing.
	 */
	public void disableFindMode() {
		if (mIsFindMode) {
			getBrowser().clearFind();
			mIsFindMode = false;
		}
	}
	
	public boolean isFindMode() {
		return mIsFindMode;
	}
	
	
	
	/**
	 * The initial selection spans the middle third in each direction: a 900×1500 view passes 500,
	 * 300, 600, 1000.
	 */
	public void enableCutMode() {
		cutCover.setVisibility(View.VISIBLE);
		cutCover.move(
				getHeight() / 3,
				getWidth() / 3,
				getWidth() * 2 / 3,
				getHeight() * 2 / 3);
		mIsCutMode = true;
	}
	
	/**
	 * The cover is hidden before the drawing cache is rebuilt, so the capture does not include it.
	 * If no cache bitmap is available, the current layer's full page is used instead, and the
	 * selection is shifted by the browser's scroll (scrollY 1200 plus rect.top 300 gives a source
	 * top of 1500) before that area is scaled into the cover's blank bitmap. Saving runs on the UI
	 * thread, and a successful save opens a SnapshotManager on the current layer.
	 */
	public void disableCutMode() {
		if (mIsCutMode) {
			cutCover.setVisibility(View.GONE);
			mIsCutMode = false;
			destroyDrawingCache();
			buildDrawingCache();
			Bitmap bitmap = getDrawingCache();
			if (bitmap != null) {
				bitmap = cutCover.cut(bitmap);
			} else {
				final Bitmap tmp = getCurrentLayer().getPage();
				if (tmp != null) {
					final Browser browser = getBrowser();
					final Rect rect = cutCover.getRect();
					final int top = browser.getScrollY() + rect.top;
					final int bottom = browser.getScrollY() + rect.bottom;
					final int left = browser.getScrollX() + rect.left;
					final int right = browser.getScrollX() + rect.right;
					bitmap = cutCover.getBlankBitmap();
					final Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(tmp, new Rect(left, top, right, bottom), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
					tmp.recycle();
				}
			}
			if (bitmap != null) {
				final Bitmap cutBitmap = bitmap;
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						final String path = Storage.saveImage(
								getBrowser().history.getCurrentItem().getTitle(),
								getBrowser().history.getCurrentItem().getUrl(),
								cutBitmap,
								user.id);
						if (path == null) {
							getBrowser().application.toast(R.string.msg_save_failed);
						} else {
							new SnapshotManager(getCurrentLayer());
						}
					}
				});
			} else {
				getBrowser().application.toast("Null snapshot.");
			}
		}
	}
	
	public boolean isCutMode() {
		return mIsCutMode;
	}
	
	
	
	public void enableSelectionMode() {
		mIsSelectionMode = true;
		getBrowser().enableSelectionMode();
		getBrowser().application.toast(R.string.help_selection);
	}
	
	/**
	 * Returns null when selection mode was off; otherwise it turns the mode off and returns
	 * whatever the browser reports as selected.
	 */
	public String disableSelectionMode() {
		String rtn = null;
		if (mIsSelectionMode) {
			mIsSelectionMode = false;
			rtn = getBrowser().disableSelectionMode();
		}
		return rtn;
	}
	
	public boolean isSelectionMode() {
		return mIsSelectionMode;
	}

	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (matrix != null) {
			canvas.setMatrix(matrix);
		}
		super.onDraw(canvas);
	}

	/**
	 * Close shrinks the view to 1% toward its bottom-right corner, and open grows it from 1% at
	 * its top-left corner. Both run for 500 ms with no repeat, and null is returned if building
	 * the set throws.
	 */
	public static AnimationSet getOpenCloseAnimation(boolean close) {
		try {
			AnimationSet set = new AnimationSet(true);
			if (close) {
				set.addAnimation(new ScaleAnimation(
						1.0f, 0.01f,
						1.0f, 0.01f,
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 1.0f
						));
			} else {
				set.addAnimation(new ScaleAnimation(
						0.01f, 1.0f,
						0.01f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f
						));
			}
			set.setDuration(500);
			set.setRepeatCount(0);
			return set;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	/**
	 * All layers are torn down before the progress view is destroyed.
	 */
	public void destroy() {
		removeAllLayers();
		cartoonProgress.destroy();
		System.gc();
	}
	
	/**
	 * With a browser present, the user is asked to quit if any app is still running and asked to
	 * exit otherwise. With no layers left, the process ends at once.
	 */
	public void confirmQuitUp() {
		if (getBrowser() != null) {
			if (AppActivity.countRunningApp() > 0) {
				getBrowser().application.confirmQuit();
			} else {
				getBrowser().application.confirmExit();
			}
		} else {
			System.exit(0);
		}
	}
	
}
