/*
 * Shows a full-window dialog that plays an MdcParser's video items one after another in landscape,
 * with a play bar that a tap shows or hides. The constructor moves to the first video at or after
 * the given index, saves the screen orientation and forces landscape. It then builds the player
 * and bar, shows itself and starts playback. Each item's URL is turned into a URI through the
 * parser's cache before playing, and the end of one item moves on to the next video, wrapping to
 * the first. Dismissing stops the player, restores the saved orientation and runs the caller's
 * callback.
 */
package torsalor.up.apps.mdc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class VideoPlayerDialog extends Dialog {
    
    private final VideoPlayer videoPlayer;
    private final PlayBar playBar;
    private final LinearLayout mSeekCover;
    private final Context mContext;
    private final User mUser;
    private final MdcParser mParser;
    private final TorsalorScreen mScreen;
    /**
     * Saved before forcing landscape so onDismiss can put it back.
     */
    private final String mOriginalScreenOrientation;
    
    /**
     * Index into the parser's items; getNextPosition keeps it on a video item.
     */
    private int currentPosition = 0;
    
    @SuppressWarnings("deprecation")
    public VideoPlayerDialog(Browser browser,MdcParser parser, int at, User user, final Runnable onDismiss) {
        super(browser.getContext(), android.R.style.Theme_Panel);
        mParser = parser;
        mUser = user;
        currentPosition = at;
        // Runs before any view exists, so the first play() starts on a video item.
        getNextPosition();
        mContext = browser.getContext();
        
        // The screen object is looked up by the application's resource prefix plus "Screen" and
        // assumed to be a TorsalorScreen.
        mScreen = (TorsalorScreen)
                browser.interfaceList.get(browser.application.resources.prefix + "Screen");
        mOriginalScreenOrientation = mScreen.screenOrientation;
        mScreen.setScreenOrientation("landscape");

        playBar = new PlayBar(mContext,
                new VideoPlayer.OnProgressChanged() {
                    @Override
                    public void run(int progress) {
                        // Play-bar seeks apply only while playing; a seek made while paused is
                        // ignored.
                        if (videoPlayer.isPlaying()) videoPlayer.seekTo(progress);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (videoPlayer.isPlaying()) videoPlayer.pause();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Resume only needs a player to exist, so it also restarts a paused video.
                        if (!videoPlayer.isNull()) videoPlayer.resume();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerDialog.this.dismiss();
                    }
                });
        mSeekCover = new LinearLayout(mContext);
        mSeekCover.setBackgroundColor(Color.TRANSPARENT);
        mSeekCover.setGravity(Gravity.BOTTOM);
        // The play bar starts hidden and is shown by the tap toggle below.
        mSeekCover.setVisibility(View.GONE);
        mSeekCover.addView(playBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        videoPlayer = new VideoPlayer(mContext, new LogListeners.LogListener() {
            @Override
            public void run(Context context, Browser browser, int type, String message) {
                Storage.log("MdcViewer.VideoPlayer", type, message, user.id);
            }
        });
        
        // The FrameLayout stacks the play bar cover on top of the video.
        final FrameLayout mLayout = new FrameLayout(mContext);
        mLayout.setBackgroundColor(Color.BLACK);
        mLayout.addView(videoPlayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mLayout.addView(mSeekCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mLayout.setClickable(true);
        // Tapping the video toggles the play bar
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSeekCover.getVisibility() == View.VISIBLE) {
                    mSeekCover.setVisibility(View.GONE);
                } else {
                    mSeekCover.setVisibility(View.VISIBLE);
                }
            }
        });
        
        final Window window = getWindow();
        // Window features must be requested before setContentView, so this comes first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                videoPlayer.stop();
                mScreen.setScreenOrientation(mOriginalScreenOrientation);
                if (onDismiss != null) onDismiss.run();
            }
        });
        setContentView(mLayout);
        // Shown before the window attributes change, so the full-size layout applies to the
        // visible window.
        show();
        
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1;
        attr.gravity = Gravity.CENTER;
        attr.width = LinearLayout.LayoutParams.FILL_PARENT;
        attr.height = LinearLayout.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
        
        play();
    }
    
    // Moves currentPosition to the next video item, wrapping around to the start
    private void getNextPosition() {
        // Example: with 5 items, where only 1 and 3 are videos, starting at 4 moves past the end
        // to 0 and then stops at 1. An index below 0 or past the end starts again at 0.
        if (currentPosition < 0 || currentPosition > mParser.countItem() - 1) currentPosition = 0;
        while (!mParser.getItem(currentPosition).isVideo()) {
            currentPosition = currentPosition + 1;
            if (currentPosition < 0 || currentPosition > mParser.countItem() - 1) currentPosition = 0;
        }
    }
    
    private void play() {
        final MdcItem video = mParser.getItem(currentPosition);
        // The dummy name only drives the extension lookup, so every item is given the .mp4 MIME
        // type whatever its URL.
        final String mime = Utilities.getMime("xxx.mp4");
        mParser.createCacheAndRun(video.url, mime, mUser, new MdcParser.OnUriReady() {
            @Override
            public void run(Uri uri) {
                final Runnable onFinish = new Runnable() {
                    @Override
                    public void run() {
                        // After the last video this wraps to the first, so playback keeps cycling
                        // until the dialog is dismissed.
                        currentPosition = currentPosition + 1;
                        getNextPosition();
                        play();
                    }
                };
                final VideoPlayer.OnProgressChanged onPrepared = new VideoPlayer.OnProgressChanged() {
                    @Override
                    public void run(int progress) {
                        // The duration becomes the bar's maximum, so later positions, in the same
                        // milliseconds, map onto it.
                        playBar.setMax(progress);
                    }
                };
                final VideoPlayer.OnProgressChanged onProgress = new VideoPlayer.OnProgressChanged() {
                    @Override
                    public void run(int progress) {
                        playBar.setProgress(progress);
                    }
                };

                // zOrderOnTop is false, which keeps the surface below the window so the play bar
                // overlay stays visible. A null onClick leaves taps to the layout's toggle.
                videoPlayer.play(uri, false, 
                        null,
                        onFinish,
                        onPrepared,
                        onProgress);
            }
        });
    }

}
