/*
 * Plays a URI with MediaPlayer inside a black, centred layout that holds at most one SurfaceView
 * container. play() discards any previous container and adds a new one. The container opens the
 * video only when its surface is created, and releases the player and the progress timer when that
 * surface is destroyed. Callers get the duration once the player is prepared, the position about
 * once a second, a notice on completion, and clicks. Errors and info events go to the log
 * listener. pause, resume and seekTo do nothing until a player exists.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.core.browser.clazz.LogListeners;
import torsalor.multimedia.VideoView;

public class VideoPlayer extends LinearLayout {
    
    /**
     * Used both for the duration passed when prepared and for the playback position, in the
     * milliseconds MediaPlayer reports.
     */
    public static abstract class OnProgressChanged {
        public abstract void run(int progress);
    }
    
    /**
     * Both flags are copied into the container when play() runs, so changing them later does not
     * affect the video already playing.
     */
    public boolean isLooping = false;
    public boolean isKeepScale = true;

    private VideoContainer container = null;
    
    private final LogListeners.LogListener logListener;

    public VideoPlayer(Context context, final LogListeners.LogListener listener) {
        super(context);
        logListener = listener;
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }
    
    public boolean isNull() {
        // True before the first play, after stop, and also while the container waits for its
        // surface or after the surface was destroyed.
        return (container == null || container.mediaPlayer == null);
    }
    
    public boolean isPlaying() {
        return (container != null && container.mediaPlayer != null && container.mediaPlayer.isPlaying());
    }
    
    public void play(Uri uri, boolean zOrderOnTop,
            Runnable onClick,
            Runnable onFinish,
            OnProgressChanged onPrepared,
            OnProgressChanged onProgress) {
        // Clearing first keeps at most one container and one MediaPlayer alive at a time.
        stop();
        container = new VideoContainer(getContext(), uri, isLooping, isKeepScale, zOrderOnTop,
                onClick,
                onFinish, onPrepared, onProgress,
                logListener);
        // Adding the view leads to surface creation, and that callback is what actually opens the
        // video.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    public void stop() {
        try {
            if (container != null) {
                // Removing the container destroys its surface, and the surface callback then
                // releases the player and cancels the timer. Any exception here is swallowed.
                removeAllViews();
                container = null;
            }
        } catch (Exception e) {}
    }
    
    public void pause() {
        if (container != null && container.mediaPlayer != null) container.mediaPlayer.pause();
    }
    
    public void resume() {
        if (container != null && container.mediaPlayer != null) container.mediaPlayer.start();
    }
    
    public void seekTo(int value) {
        // value is in milliseconds, as MediaPlayer.seekTo expects.
        if (container != null && container.mediaPlayer != null) container.mediaPlayer.seekTo(value);
    }

    private class VideoContainer extends SurfaceView {
        
        public Uri uri;
        public boolean isLooping;
        public boolean isKeepScale;
        
        private final Runnable onFinish;
        private final OnProgressChanged onPrepared;
        private final OnProgressChanged onProgress;
        
        private final Context mContext;
        private final LogListeners.LogListener logListener;
        /**
         * Shared between the UI thread, the surface callback and the timer thread; the callback
         * and the timer task both lock on the container before touching it.
         */
        public MediaPlayer mediaPlayer = null;

        /**
         * Stays 0 until the player reports a video size; until then onMeasure takes the full space
         * it is offered.
         */
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        
        /**
         * Cancelled and set to null when the surface is destroyed; onPrepared makes a new one if
         * it is missing.
         */
        private Timer timer;

        public VideoContainer(
                Context context,
                Uri uri, boolean isLooping, boolean isKeepScale, boolean zOrderOnTop,
                final Runnable onClick,
                Runnable onFinish,
                OnProgressChanged onPrepared,
                OnProgressChanged onProgress,
                LogListeners.LogListener listener) {
            super(context);
            mContext = context;
            this.uri = uri;
            
            this.isLooping = isLooping;
            this.isKeepScale = isKeepScale;
            
            this.onFinish = onFinish;
            this.onPrepared = onPrepared;
            this.onProgress = onProgress;
            this.logListener = listener;
            
            timer = new Timer();
            
            if (onClick != null) {
                setClickable(true);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClick.run();
                    }
                });
            } else {
                // Without a click handler the view does not take taps itself.
                setClickable(false);
            }
            
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) { }
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Runs on every surface creation, so a surface that is recreated reopens the
                    // video from the start.
                    openVideo();
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // The lock stops the timer task from reading the position of a player that is
                    // being released.
                    synchronized (VideoContainer.this) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                    
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }
            });
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            getHolder().setFixedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            if (zOrderOnTop) {
                // Puts the surface above the window's other content; the black background covers
                // it until video frames arrive.
                setZOrderOnTop(true);
                setBackgroundColor(Color.BLACK);
            }
            
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }
        
        public void openVideo() {
            // With no URI there is nothing to open, and no player is created.
            if (uri == null) return;
            
            // Ask the system music player to pause before playback starts
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            mContext.sendBroadcast(i);

            // Releases a player left from an earlier surface before a new one is built.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(isLooping);
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {}
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setBackgroundColor(Color.BLACK);
                        // A looping player does not end, so onFinish is only for single plays.
                        if (!isLooping && onFinish != null) {
                            onFinish.run();
                        }
                    }
                });
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) { }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        int level = 1;
                        // stop() is the outer VideoPlayer.stop, which removes this container.
                        // Returning false makes MediaPlayer also call the completion listener,
                        // which may then run onFinish. Level 1 is used for errors and 2 for info.
                        stop();
                        logListener.run(mContext, null, level, "VideoPlayer Error:" + VideoView.decodeMediaError(what, extra));
                        return false;
                    }
                });
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        logListener.run(mContext, null, 2, "VideoPlayer Info:" + VideoView.decodeMediaInfo(what, extra));
                        return false;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts as soon as the player is ready. The duration in
                        // milliseconds goes to onPrepared, and the position task then runs at once
                        // and every 1000 ms after.
                        mediaPlayer.start();
                        if (onPrepared != null) onPrepared.run(mediaPlayer.getDuration());
                        if (timer == null) timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                int position;
                                synchronized (VideoContainer.this) {
                                    // Checks and reads under the lock, then calls onProgress
                                    // outside it. That callback runs on the Timer's background
                                    // thread, not the UI thread.
                                    if (onProgress == null || mediaPlayer == null) return;
                                    position = mediaPlayer.getCurrentPosition();
                                }
                                onProgress.run(position);
                            }
                        }, 0, 1000);
                    }
                });
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        // Only when scaling is kept, the real size is recorded and the surface
                        // buffer is fixed to it. A 0 width or height, as for audio with no video
                        // track, is ignored.
                        if (isKeepScale) {
                            mVideoWidth = mp.getVideoWidth();
                            mVideoHeight = mp.getVideoHeight();
                            if (mVideoWidth != 0 && mVideoHeight != 0) {
                                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                            }
                        }
                    }
                });
                // Listeners are set first, then the source and display, and prepareAsync comes
                // last; onPrepared fires later on its own.
                mediaPlayer.setDataSource(mContext, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDisplay(getHolder());
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Setup failures are only logged at level 1, and the partly set-up player remains
                // in mediaPlayer.
                logListener.run(mContext, null, 1, "VideoPlayer Exception:" + e.getLocalizedMessage());
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // getDefaultSize gives the space the parent offers, and one side is then reduced.
            // Example: a 1920x1080 video in 1000x1000 gives 1920*1000 > 1000*1080, so height
            // becomes 1000*1080/1920 = 562.
            if (isKeepScale) {
                int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
                int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    // Shrink one side so the video keeps its aspect ratio
                    if ( mVideoWidth * height > width * mVideoHeight ) {
                        height = width * mVideoHeight / mVideoWidth;
                    } else if ( mVideoWidth * height < width * mVideoHeight ) {
                        width = height * mVideoWidth / mVideoHeight;
                    }
                }
                setMeasuredDimension(width, height);
            } else {
                // Without scale keeping, the surface simply fills whatever the parent offers.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        
    }

}
