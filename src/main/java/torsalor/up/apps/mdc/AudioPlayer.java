/*
 * Plays audio through at most one MediaPlayer at a time, sending errors, info and failures to the
 * supplied log listener. play() first calls stop() to release any earlier player and timer, then
 * builds a new player with its listeners and prepares it asynchronously. When preparation ends,
 * playback starts, the duration goes to onPrepared, and a one-second timer reports the position to
 * onProgress. stop() releases both the player and the timer, and the other controls do nothing
 * while no player exists.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.core.browser.clazz.LogListeners;
import torsalor.multimedia.VideoView;

public class AudioPlayer{
	
	/**
	 * Read by play() when it creates the player, and again on completion to decide whether
	 * onFinish runs; changing it during playback only affects the onFinish check.
	 */
	public boolean isLooping = false;
	
	private final Context context;
	private final LogListeners.LogListener logListener;
	private MediaPlayer player = null;
	private Timer timer = null;
	
	public AudioPlayer(Context context, LogListeners.LogListener logListener){
		this.context = context;
		this.logListener = logListener;
	}
	
	public boolean isNull(){
		return (player == null);
	}
	
	public boolean isPlaying(){
		return (player != null && player.isPlaying());
	}
	
	public void stop(){
    	try{
    		if (player != null){
				// MediaPlayer.stop() throws IllegalStateException in some states, such as while
				// still preparing; it is swallowed so release() still runs.
				try{
					player.stop();
				}catch (Exception ex){}
				player.release();
				player = null;
    		}
    		// Cancelling the timer ends the progress callbacks; purge() drops its cancelled tasks.
    		if (timer != null){
    			timer.cancel();
    			timer.purge();
    			timer = null;
    		}
    	}catch (Exception ex){}
	}
	
	public void play(final Uri uri, final Runnable onFinish, final VideoPlayer.OnProgressChanged onPrepared, final VideoPlayer.OnProgressChanged onProgress){
    	// Releases the previous player and timer, so two tracks never play or report progress at
    	// once.
    	stop();
    	try{
    		player = new MediaPlayer();
    		player.setLooping(isLooping);
			player.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override 
				public boolean onError(MediaPlayer mp, int what, int extra){
					logListener.run(context, null, 1, "AudioPlayer Error:" + VideoView.decodeMediaError(what, extra));
					// An error releases the player and its timer after logging, so isNull() is
					// true afterwards.
					stop();
					return false;
				}
			});
			player.setOnInfoListener(new MediaPlayer.OnInfoListener(){
				@Override 
				public boolean onInfo(MediaPlayer mp, int what, int extra){
					logListener.run(context, null, 2, "AudioPlayer Info:" + VideoView.decodeMediaInfo(what, extra));
					return false;
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override 
				public void onCompletion(MediaPlayer mp){
					if (!isLooping && onFinish != null) onFinish.run();
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override 
				public void onPrepared(final MediaPlayer mp){
					player.start();
					if (onPrepared != null) onPrepared.run(player.getDuration());
					// The timer only exists after preparation, so onProgress never fires before
					// onPrepared; with delay 0 and period 1000 ms, the first report comes at once
					// and then about once a second.
					timer = new Timer();
		        	timer.schedule(new TimerTask(){
		        		@Override public void run(){
		        			try{
		        				// stop() may release mp while a tick is running, and
		        				// getCurrentPosition() on a released player throws
		        				// IllegalStateException, so that tick is skipped.
		        				if (onProgress != null) onProgress.run(mp.getCurrentPosition());
		        			}catch (IllegalStateException ex){}
						}
		        	}, 0, 1000);
				}
			});
			// The data source must be set before prepareAsync(); if setting it throws, for example
			// on an unreadable uri, the catch logs the message and the player stays unprepared and
			// non-null.
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
    	}catch (Exception ex){
    		logListener.run(context, null, 1, ex.getLocalizedMessage());
    	}
	}
	
	public void pause(){
		if (player != null) player.pause();
	}
	
	public void resume(){
		if (player != null) player.start();
	}
	
	public void seekTo(int position){
		if (player != null) player.seekTo(position);
	}
	
}
