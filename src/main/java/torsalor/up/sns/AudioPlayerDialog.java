/*
 * Shows a full-screen dialog that plays one audio file and animates a speaker icon while it plays.
 * The constructor builds the layout, shows the dialog and immediately calls play(). Playback ends
 * through the completion, error or box touch callbacks, which call stop() to release the player
 * and dismiss, or through cancel, which only releases the player. The shared stop flag tells the
 * icon runnable, reposted through mHandler, whether to keep cycling or reset the icon.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;

public class AudioPlayerDialog extends Dialog {

	private MediaPlayer player;
	private final Context mContext;
	private final String mAudioPath;
	private final AudioPlayerLayout audioLayout;

	/**
	 * The context must be an Activity, because toast() casts it to one to reach the UI thread;
	 * duration is in milliseconds and is shown only as whole seconds.
	 */
	public AudioPlayerDialog(final Context context, int effect, long duration,
			final String audioPath) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mAudioPath = audioPath;
		audioLayout = new AudioPlayerLayout(context, duration);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundColor(Color.parseColor("#DD000000"));
		UpBox upBox = new UpBox(getContext(), audioLayout);
		upBox.setMode(effect);
		// The callback handed to enableTouch stops playback and dismisses the dialog.
		upBox.enableTouch(null, null, null, new UpDialog.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				stop();
			}
		}, null);
		linearLayout.addView(upBox, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(linearLayout);
		// Cancelling already dismisses the dialog, so only the player needs releasing here.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopPlay();
			}
		});
		// Window attributes are read after show() and written back, making the window fill the
		// screen, centred.
		show();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		windowParams.windowAnimations = android.R.style.Animation_Dialog;
		windowParams.alpha = 1f;
		windowParams.gravity = Gravity.CENTER;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(windowParams);
		play();
	}

	public void play() {
		// Clearing the flag before the first run starts the icon cycle; the player is then
		// configured and prepared asynchronously, and begins playing in onPrepared.
		stop = false;
		mRunnable.run();
		try {
			player = new MediaPlayer();
			player.setLooping(false);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					String whatStr;
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						whatStr = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						whatStr = "MEDIA_ERROR_SERVER_DIED";
						break;
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						whatStr = "MEDIA_ERROR_UNKNOWN";
						break;
					default:
						whatStr = "MEDIA_ERROR_UNKNOWN";
					}
					stop();
					toast(whatStr);
					return false;
				}
			});
			player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					String whatStr;
					switch (what) {
					case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
						whatStr = "MEDIA_INFO_BAD_INTERLEAVING";
						break;
					case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
						whatStr = "MEDIA_INFO_METADATA_UPDATE";
						break;
					case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
						whatStr = "MEDIA_INFO_NOT_SEEKABLE";
						break;
					case MediaPlayer.MEDIA_INFO_UNKNOWN:
						whatStr = "MEDIA_INFO_UNKNOWN";
						break;
					case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
						whatStr = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
						break;
					default:
						whatStr = "MEDIA_INFO_UNKNOWN";
					}
					toast(whatStr);
					return false;
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// A null file means the path could not be prepared for reading; the dialog is closed
			// before the message is shown.
			File f = Utilities.prepareReadFile(mAudioPath);
			if (f == null) {
				stop();
				toast("File doesn't exits or isn't readable.");
			} else {
				player.setDataSource(f.getAbsolutePath());
				player.prepareAsync();
			}
		} catch (Exception e) {
			toast(e.getLocalizedMessage());
		}
	}

	/**
	 * Releases the player, then closes the dialog; reached from completion, error, a missing file
	 * and the box touch callback.
	 */
	public void stop() {
		stopPlay();
		dismiss();
	}

	/**
	 * Nulling the player makes repeated calls skip the release, and setting stop lets the next
	 * icon tick reset the icon and stop reposting.
	 */
	public void stopPlay() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// player was idle or in error state; release it anyway
			}
			player.release();
			player = null;
		}
		stop = true;
	}

	/**
	 * Posts to the Activity's UI thread so the message can be raised from any thread.
	 */
	private void toast(final String message) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private final Handler mHandler = new Handler();
	// Cycles the voice icon while playing, resets it once stopped.
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (stop) {
				currentIcon = R.drawable.voice;
				audioLayout.iconView.setImageResource(currentIcon);
			} else {
				// Starting from the idle icon the chain goes voice1, voice2, voice3, voice1 and so
				// on, one step every 360 ms until stop is set.
				if (currentIcon == R.drawable.voice1) {
					currentIcon = R.drawable.voice2;
				} else if (currentIcon == R.drawable.voice2) {
					currentIcon = R.drawable.voice3;
				} else {
					currentIcon = R.drawable.voice1;
				}
				audioLayout.iconView.setImageResource(currentIcon);
				mHandler.postDelayed(mRunnable, 360);
			}
		}
	};

	/**
	 * Field initialisers run before the constructor body, so AudioPlayerLayout first shows the
	 * idle icon.
	 */
	private int currentIcon = R.drawable.voice;
	private boolean stop = false;

	private class AudioPlayerLayout extends LinearLayout {

		public ImageView iconView;

		public AudioPlayerLayout(Context context, long duration) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_VERTICAL);
			// E.g. 4500 ms gives 4' padded by two non-breaking spaces on each side; integer
			// division drops the fraction.
			String message = "&nbsp;&nbsp;" + (duration / 1000) + "'&nbsp;&nbsp;";
			iconView = new ImageView(context);
			iconView.setImageResource(currentIcon);
			addView(iconView, new LayoutParams(56, 56));
			TextView textView = new TextView(context);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextSize(18);
			textView.setTextColor(Color.DKGRAY);
			textView.setText(Html.fromHtml(message));
			textView.setSingleLine(false);
			addView(textView, new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}

}
