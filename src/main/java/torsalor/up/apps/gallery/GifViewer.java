/*
 * Shows a local GIF in a full-screen black dialog, with a tab bar underneath for picking another
 * GIF, saving a copy, sharing the file and showing file info. The static view method checks the
 * URL scheme. File URLs open at once; http and https URLs are cached through Storage first and
 * then opened from the returned path on the UI thread; any other scheme reports an error. The
 * constructor builds a GifLayout, shows the dialog and loads the path 500 ms later. GifLayout
 * keeps the URL it last accepted, and all four tabs act on it.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.CanvasSheet;
import torsalor.core.utilities.Utilities;
import torsalor.gif.GifView;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpTabBarBlack;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class GifViewer extends Dialog {

	public final GifLayout layout;

	GifViewer(final UpLayout upLayout, final String path) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		mContext = upLayout.getContext();
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		layout = new GifLayout(upLayout);
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Not-touch-modal lets touches outside the window reach the windows behind it. Since
		// outside touches don't cancel the dialog, only back (setCancelable) or dismiss closes it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout);
		// Every dismissal, cancel included, releases the GIF view through GifLayout.destroy.
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				layout.destroy();
			}
		});
		// The window attributes are applied after show, making the dialog fill its parent in both
		// directions and stay centred.
		this.show();
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.FILL_PARENT;
		attr.height = ViewGroup.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		
		// The Handler binds to the constructing thread's looper, so the constructor has to run on
		// a looper thread such as the UI thread; the first frame loads half a second after the
		// dialog appears.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layout.load(path);
			}
		}, 500);
	}

	private final Context mContext;

	/**
	 * A vertical layout: the GifView has weight 1 and takes all the space above a dark divider
	 * line and the tab bar.
	 */
	public static class GifLayout extends LinearLayout {

		final UpLayout mUpLayout;
		final Context mContext;

		public GifLayout(final UpLayout upLayout) {
			super(upLayout.getContext());
			mUpLayout = upLayout;
			mContext = upLayout.getContext();
			this.setBackgroundColor(Color.BLACK);
			this.setOrientation(LinearLayout.VERTICAL);

			mView = new GifView(upLayout.getBrowser());
			this.addView(mView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			this.addView(new UpLine(mContext, Color.DKGRAY));

			final UpTabBarBlack buttons = new UpTabBarBlack(mContext);
			buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.folder), new Runnable() {
				@Override
				public void run() {
					final File temp = new File(Uri.parse(url).getPath());
					final String currentPath = "file://" + temp.getParent();
					final UpFileSelector fileSelector = new UpFileSelector(mUpLayout.getBrowser(), mUpLayout.user);
					fileSelector.setExtensions("gif");
					fileSelector.setMulptipleSelection(false);
					fileSelector.start(currentPath, "", new Runnable() {
						@Override
						public void run() {
							final String p = fileSelector.getSelectionList().get(0);
							load(p);
						}
					});
				}
			}));
			buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.saveas), new Runnable() {
				@Override
				public void run() {
					final File temp = new File(Uri.parse(url).getPath());
					final String filename = temp.getName();
					final String currentPath = "file://" + temp.getParent();
					// A name without a dot gets a gif extension, e.g. "anim" becomes "anim.gif";
					// "a.gif" stays as it is.
					final String saveName = filename.contains(".") ? filename : (filename + ".gif");
					final Browser browser = mUpLayout.getBrowser();
					final Context context = mContext;
					final UpSaveAs saveAs = new UpSaveAs(browser, mUpLayout.user);
					saveAs.setExtensions("gif");
					saveAs.start(currentPath, "", saveName, new Runnable() {
						@Override
						public void run() {
							final String newFilename = saveAs.getFilename().trim();
							// The name is trimmed first, so a name made only of spaces counts as
							// blank; names that fail the extension check get an error that ends in
							// "gif".
							if (newFilename.equals("")) {
								browser.application.error(context.getString(R.string.help_savefile_blank));
							} else if (!saveAs.isValidFile(newFilename)) {
								browser.application.error(
										context.getString(R.string.help_savefile_invalidext) + "gif");
							} else {
								// The copy runs on a worker thread while a progress dialog is
								// shown. If the target already exists, the user must confirm
								// before the runnable runs.
								final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
								final Runnable runnable = new Runnable() {
									@Override
									public void run() {
										browser.progressDialog.show(context.getString(R.string.msg_save_ongoing));
										new Thread() {
											public void run() {
												final String newPath = "file://" + target.getAbsolutePath();
												if (newPath.equals(url)) {
													browser.application.alert(context.getString(R.string.msg_save_succeed));
												} else {
													if (Storage.copyFiles(url, newPath)) {
														browser.application.alert(context.getString(R.string.msg_save_succeed));
													} else {
														browser.application.alert(context.getString(R.string.msg_save_failed));
													}
												}
												// Runs after both the success and the failure alert,
												// so the progress dialog is closed in either case.
												browser.progressDialog.hide();
											}
										}.start();
									}
								};
								if (target.exists()) {
									browser.application.confirm(TorsalorLanguage.ACTION_SAVE,
											context.getString(R.string.help_copyfile_exists), runnable);
								} else {
									runnable.run();
								}
							}
						}
					});
				}
			}));
			buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, TorsalorLanguage.ACTION_SHARE, new Runnable() {
				@Override
				public void run() {
					ShareList.share(mUpLayout, ShareContent.getSingleFileShareContent(mUpLayout.user, url));
				}
			}));
			buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.info), new Runnable() {
				@Override
				public void run() {
					new FileListeners.ImageInfo(mUpLayout.getContext(), url).show(mUpLayout.getBrowser());
				}
			}));
			this.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		GifView mView = null;
		/**
		 * Set only after a load passes every check, so it holds the last URL that was handed to
		 * the view.
		 */
		String url = null;

		/**
		 * The private-path check runs on the calling thread. The null and scheme checks and the
		 * view update run on the UI thread, and any Exception or Error there is logged at level 2
		 * with the user id instead of being thrown.
		 */
		public void load(final String url) {
			if (Storage.isPrivatePath(mContext, url)) {
				mUpLayout.getBrowser().application.error("Invalid path.");
				return;
			}
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (url == null) {
							mUpLayout.getBrowser().application.toast("Null address.");
							return;
						}
						if (!url.toLowerCase().startsWith("file://")) {
							mUpLayout.getBrowser().application.toast("Not local address.");
							return;
						}
						GifLayout.this.url = url;
						mView.setGif(url, ImageView.ScaleType.CENTER_INSIDE, new CanvasSheet(mContext, "factor:1;"));
					} catch (Error e) {
						Storage.log("GifLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
					} catch (Exception e) {
						Storage.log("GifLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
					}
				}
			});
		}

		public void destroy() {
			// Frees the view's resources, then asks for garbage collection.
			mView.destroy();
			System.gc();
		}

	}

	/**
	 * A null URL does nothing.
	 */
	public static void view(final UpLayout layout, final String url) {
		if (url != null) {
			final Browser browser = layout.getBrowser();
			if (url.toLowerCase().startsWith("file://")) {
				if (Storage.isPrivatePath(layout.getContext(), url)) {
					layout.getBrowser().application.error("Invalid path.");
				} else {
					new GifViewer(layout, "file://" + url.substring(7));
				}
			} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
				// The cache is bypassed when the URL contains cache=false as a query parameter,
				// written either ?cache=false or &cache=false.
				Storage.saveCacheAndRun(browser, url, (url.toLowerCase().contains("?cache=false") || url.toLowerCase().contains("&cache=false")),
						new Utilities.CacheRunnable() {
							@Override
							public void run(final String path) {
								((Activity) browser.getContext()).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new GifViewer(layout, path);
									}
								});
							}
						}, layout.user.id);
			} else {
				layout.getBrowser().application.error("Invalid scheme!");
			}
		}
	}

}
