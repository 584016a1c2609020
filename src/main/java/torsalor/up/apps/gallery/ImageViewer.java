package torsalor.up.apps.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.ImageMultiTouchListener;
import torsalor.multimedia.TorsalorImage;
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

/**
 * A dialog that owns one ImageLayout and ties the layout's cleanup to dismissal.
 */
public class ImageViewer extends Dialog {

    public static final int ITEM_SIZE = 124;
    private final Context mContext;
    private final ImageLayout layout;

    /**
     * bounds is the side of a square pixel budget: load compares the image's pixel count with
     * bounds * bounds. The UpLayout's context must be an Activity, because it is cast to one here
     * and in load.
     */
    ImageViewer(final UpLayout upLayout, final String path, final int bounds) {
        super(upLayout.getContext(), android.R.style.Theme_Panel);
        mContext = upLayout.getContext();
        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layout = new ImageLayout(upLayout, bounds);
        final Window window = this.getWindow();
        // requestFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // With setCanceledOnTouchOutside(false), touches outside the window pass to the windows
        // behind it without closing the dialog, while Back still cancels it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(layout);
        // Dismissal, including cancel through Back, recycles the current bitmap.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                layout.destroy();
            }
        });
        // The attributes are applied after show(), so they update the window that is already
        // added, making it fill the screen and centre it.
        this.show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1f;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attr);
        // load reads mTouchView's width and height for the touch listener, so the delay gives the
        // layout pass time to size it first. new Handler() binds to the calling thread's looper,
        // which is why view builds the dialog on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                layout.load(path);
            }
        }, 500);
    }

    /**
     * A null address does nothing. The scheme checks ignore case, and each accepted address opens
     * with a budget of 1024 * 1024 = 1,048,576 pixels.
     */
    public static void view(final UpLayout layout, final String imageUrl) {
        if (imageUrl != null) {
            final Browser browser = layout.getBrowser();
            if (imageUrl.toLowerCase().startsWith("file://")) {
                if (Storage.isPrivatePath(layout.getContext(), imageUrl)) {
                    layout.getBrowser().application.error("Invalid path.");
                } else {
                    new ImageViewer(layout, imageUrl, 1024);
                }
            } else if (imageUrl.toLowerCase().startsWith("http://") || imageUrl.toLowerCase().startsWith("https://")) {
                // The third argument is true when the query holds cache=false, as the first
                // parameter (?cache=false) or a later one (&size=2&cache=false). The callback may
                // run off the UI thread, so the dialog is created through runOnUiThread.
                Storage.saveCacheAndRun(browser, imageUrl, imageUrl.toLowerCase().contains("?cache=false") || imageUrl.toLowerCase().contains("&cache=false"), new Utilities.CacheRunnable() {

                    @Override
                    public void run(final String path) {
                        ((Activity) browser.getContext()).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                new ImageViewer(layout, path, 1024);
                            }
                        });
                    }
                }, layout.user.id);
            } else {
                layout.getBrowser().application.error("Invalid scheme!");
            }
        }
    }

    /**
     * Returns compress's result, with the format picked from the path's extension and quality 90,
     * which PNG ignores. If prepareWriteFile returns null, the FileOutputStream constructor throws
     * and the method returns false. Any exception, including one from close after a successful
     * compress, deletes the partial file and returns false.
     */
    public static boolean saveBitmap(final Bitmap bitmap, final String path) {
        final File tFile = Utilities.prepareWriteFile(path);
        try {
            final FileOutputStream fileOutput = new FileOutputStream(tFile);
            try {
                final boolean result = bitmap.compress(TorsalorImage.getFormat(path), 90, fileOutput);
                fileOutput.flush();
                return result;
            } finally {
                fileOutput.close();
            }
        } catch (Exception e) {
            if (tFile != null) tFile.delete();
            return false;
        }
    }

    public static void setWallpaper(final UpLayout upLayout, final String ourl) {
        String ext = Utilities.getExtension(ourl);
        // For "photo.jpg" the temporary copy becomes "wallpaperTmp.jpg"; a name without an
        // extension gives plain "wallpaperTmp".
        if (!"".equals(ext)) ext = "." + ext;
        final String tmp = Storage.getCacheDir(upLayout.user.id) + "/wallpaperTmp" + ext;
        // A failed copy shows two toasts, the source address and the generic failure, and no crop
        // is started.
        if (!Storage.copyFiles(ourl, tmp)) {
            upLayout.getBrowser().application.toast("Can not copy bitmap from Uri:" + ourl);
            upLayout.getBrowser().application.toast(R.string.msg_wallpaper_failed);
            return;
        }
        final String wallpaperPath = Storage.getCacheDir(upLayout.user.id) + "/wallpaper.png";
        final int WALLPAPER_WIDTH = 720;
        // Asks a crop activity for a square 1:1 selection scaled to 720 x 720 and written to
        // wallpaperPath. Because return-data is false, the result is read back from that file, not
        // from the result intent.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.parse(tmp), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", WALLPAPER_WIDTH);
        intent.putExtra("outputY", WALLPAPER_WIDTH);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.parse(wallpaperPath)); //Set the output file path as "wallpaperPath".
        upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener() {

            @Override
            public void run(final int resultCode, final Intent resultIntent) {
                // Only RESULT_OK with a decodable output file reaches setBitmap. Every other
                // outcome, including an exception from setBitmap, ends in the failure toast.
                if (resultCode == Activity.RESULT_OK) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(wallpaperPath).getPath());
                    if (bitmap != null) {
                        final WallpaperManager manager = WallpaperManager.getInstance(upLayout.getContext());
                        try {
                            manager.setBitmap(bitmap);
                            upLayout.getBrowser().application.toast(R.string.msg_wallpaper_succeed);
                        } catch (Exception e) {
                            upLayout.getBrowser().application.toast(R.string.msg_wallpaper_failed);
                        }
                    } else upLayout.getBrowser().application.toast(R.string.msg_wallpaper_failed);
                } else upLayout.getBrowser().application.toast(R.string.msg_wallpaper_failed);
            }
        });
    }

    public static class ImageLayout extends LinearLayout {

        /**
         * Limits both the file selector and the save-as dialog, and is appended to the
         * invalid-extension message.
         */
        public static final String EXTENSIONS = "jpg,jpeg,png";
        final Context mContext;
        final UpLayout mUpLayout;
        final FrameLayout mTouchView;
        ImageView mView = null;
        Bitmap mBitmap = null;
        /**
         * A value of zero or less turns off the size limit in load.
         */
        final int mBounds;
        String url = null;
        final GestureDetector mGestureDetector;

        public ImageLayout(final UpLayout upLayout, final int bounds) {
            super(upLayout.getContext());
            mBounds = bounds;
            mUpLayout = upLayout;
            mContext = upLayout.getContext();
            this.setBackgroundColor(Color.BLACK);
            this.setOrientation(LinearLayout.VERTICAL);

            // Every boolean callback of ImageGestureListener returns false, so the intercept never
            // takes events from the ImageView and its multitouch listener still gets them. The
            // detector only watches the gestures, which lets a long press trigger the vibration.
            mGestureDetector = new GestureDetector(new ImageGestureListener());
            mTouchView = new FrameLayout(mContext) {

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return mGestureDetector.onTouchEvent(ev);
                }
            };

            // Weight 1 gives the image area the height left after the divider and the tab bar.
            this.addView(mTouchView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
            this.addView(new UpLine(mContext, Color.DKGRAY));

            final UpTabBarBlack buttons = new UpTabBarBlack(mContext);
            buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.folder), new Runnable() {

                @Override
                public void run() {
                    final java.io.File temp = new File(Uri.parse(url).getPath());
                    final String currentPath = "file://" + temp.getParent();
                    final UpFileSelector fileSelector = new UpFileSelector(mUpLayout.getBrowser(), mUpLayout.user);
                    fileSelector.setExtensions(EXTENSIONS);
                    fileSelector.setMulptipleSelection(false);
                    fileSelector.start(currentPath, "", new Runnable() {

                        @Override
                        public void run() {
                            // Single selection is set, and the callback expects exactly one entry
                            // in the list.
                            final String selected = fileSelector.getSelectionList().get(0);
                            load(selected);
                        }
                    });
                }
            }));
            buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.saveas), new Runnable() {

                @Override
                public void run() {
                    final java.io.File temp = new File(Uri.parse(url).getPath());
                    String filename = temp.getName();
                    final String currentPath = "file://" + temp.getParent();
                    // A name without a dot gets a default extension, so "IMG_1" becomes
                    // "IMG_1.jpg".
                    filename = filename.contains(".") ? filename : filename + ".jpg";
                    final Browser browser = mUpLayout.getBrowser();
                    final Context context = mContext;
                    final UpSaveAs saveAs = new UpSaveAs(browser, mUpLayout.user);
                    saveAs.setExtensions(EXTENSIONS);
                    saveAs.start(currentPath, "", filename, new Runnable() {

                        @Override
                        public void run() {
                            final String newFilename = saveAs.getFilename().trim();
                            // Checks run in order: a blank name, then a disallowed extension, and
                            // only then is the target path built.
                            if (newFilename.equals("")) {
                                browser.application.error(context.getString(R.string.help_savefile_blank));
                            } else if (!saveAs.isValidFile(newFilename)) {
                                browser.application.error(context.getString(R.string.help_savefile_invalidext) + EXTENSIONS);
                            } else {
                            	final java.io.File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
                            	Runnable runnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        browser.progressDialog.show(context.getString(R.string.msg_save_ongoing));
                                        // The copy runs on a worker thread while the progress
                                        // dialog is shown, and the dialog is hidden after either
                                        // outcome.
                                        new Thread() {

                                            @Override
                                            public void run() {
                                                final String newPath = "file://" + target.getAbsolutePath();
                                                // When the target is the shown file itself, nothing
                                                // is copied and success is reported at once.
                                                if(newPath.equals(url)) {
                                                	browser.application.alert(context.getString(R.string.msg_save_succeed));
                                                } else {
	                                                if (Storage.copyFiles(url, newPath)) {
	                                                    browser.application.alert(context.getString(R.string.msg_save_succeed));
	                                                } else {
	                                                    browser.application.alert(context.getString(R.string.msg_save_failed));
	                                                }
                                                }
                                                browser.progressDialog.hide();
                                            }
                                        }.start();
                                    }
                                };
                                // An existing target is overwritten only through the runnable
                                // handed to the confirm dialog; a new target is written straight
                                // away.
                                if(target.exists()) {
                                	browser.application.confirm(TorsalorLanguage.ACTION_SAVE, context.getString(R.string.help_copyfile_exists), runnable);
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
                    // Shares the file at the current url as single-file content for this user.
                    ShareList.share(mUpLayout, ShareContent.getSingleFileShareContent(mUpLayout.user, url));
                }
            }));
            buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.wallpaper), new Runnable() {

                @Override
                public void run() {
                    setWallpaper(mUpLayout, url);
                }
            }));
            buttons.addTab(new UpTabBarBlack.UpBlackTab(mContext, mContext.getString(R.string.info), new Runnable() {

                @Override
                public void run() {
                    (new FileListeners.ImageInfo(mUpLayout.getContext(), url)).show(mUpLayout.getBrowser());
                }
            }));
            this.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * The private-path check runs on the calling thread. Everything after it touches views and
         * is posted to the UI thread.
         */
        public void load(final String url) {
            if (Storage.isPrivatePath(mContext, url)) {
                mUpLayout.getBrowser().application.error("Invalid path.");
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (url == null) mUpLayout.getBrowser().application.toast("Null address.");
                            else if (!url.startsWith("file://")) mUpLayout.getBrowser().application.toast("Not local address.");
                            else {
                                // url is updated before decoding, so if the decode then fails, the
                                // tabs act on the new path while the image area stays empty.
                                ImageLayout.this.url = url;
                                mTouchView.removeAllViews();
                                mView = new ImageView(mContext);
                                mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                // The previous bitmap is recycled before the new decode, which
                                // keeps only one full bitmap in memory at a time.
                                if (mBitmap != null) {
                                    mBitmap.recycle();
                                    mBitmap = null;
                                }
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(url.substring(7), options);
                                boolean outSize;
                                // For 4000 x 3000, 12,000,000 pixels exceed 1024 * 1024 =
                                // 1,048,576, so outSize is true.
                                if (mBounds > 0 && options.outWidth * options.outHeight > mBounds * mBounds) outSize = true;
                                else outSize = false;
                                if (outSize) {
                                    // The ratio is always longer side over shorter side, so it is
                                    // at least 1.
                                    float aspectRatio;
                                    if (options.outWidth > options.outHeight) {
                                        aspectRatio = (float) options.outWidth / (float) options.outHeight;
                                    } else {
                                        aspectRatio = (float) options.outHeight / (float) options.outWidth;
                                    }
                                    // Longer side of an image of the same ratio holding about mBounds * mBounds pixels
                                    final int newBounds = (int) (Math.sqrt((double) mBounds * (double) mBounds / aspectRatio) * aspectRatio);
                                    // For 4000 x 3000 the ratio is 1.3333, sqrt(1,048,576 /
                                    // 1.3333) ≈ 886.8, and 886.8 * 1.3333 gives newBounds = 1182.
                                    // A square image gives newBounds equal to mBounds.
                                    mBitmap = TorsalorDrawable.createBitmapByOrientation(url, newBounds);
                                } else {
                                    mBitmap = TorsalorDrawable.createBitmapByOrientation(url);
                                }
                                // mTouchView was already cleared, so a null bitmap leaves the area
                                // blank.
                                if (mBitmap == null) mUpLayout.getBrowser().application.toast("Null bitmap.");
                                else {
                                    mView.setImageBitmap(mBitmap);
                                    // These sizes are zero until mTouchView has been laid out,
                                    // which is why the first load is delayed.
                                    final int w = mTouchView.getWidth();
                                    final int h = mTouchView.getHeight();
                                    mView.setOnTouchListener(new ImageMultiTouchListener(mView, w, h, 0, null));
                                    mTouchView.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during decoding or view setup is logged for this user
                            // instead of being thrown out of the UI runnable.
                            Storage.log("ImageLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
                        }
                    }
                });
            }
        }

        /**
         * Nulling the field after recycling keeps a later load from recycling the same bitmap
         * twice. System.gc() is only a request to collect.
         */
        public void destroy() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            System.gc();
        }

        /**
         * Only a long press has an effect, a 50 ms vibration. The other callbacks return false so
         * the touches stay with the image view.
         */
        private class ImageGestureListener implements GestureDetector.OnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                final Vibrator vibrator = (Vibrator) ImageLayout.this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        }
    }
}
