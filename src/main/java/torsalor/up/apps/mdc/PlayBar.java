/*
 * Horizontal playback control: a stretching seek bar followed by fixed-size pause and stop
 * buttons, which reports user actions through the callbacks given to the constructor. The seek bar
 * passes only user-made progress changes to onSeek. The pause button toggles between pause and
 * resume by checking its own label. setMax and setProgress post their work to the owning
 * Activity's UI thread, so they may be called from other threads; restore resets the pause label
 * without calling anything.
 */
package torsalor.up.apps.mdc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.widget.FrameButton;

public class PlayBar extends LinearLayout {
    
    private final SeekBar seekBar;
    private final FrameButton pause;
    private final FrameButton stop;
    
    public PlayBar(final Context context, final VideoPlayer.OnProgressChanged onSeek, final Runnable onPause, 
            final Runnable onResume, final Runnable onStop) {
        super(context);
        
        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(Color.TRANSPARENT);
        int padding = (int) UpActivity.scale(15);
        setPadding(padding, padding, padding, padding);
        this.setGravity(Gravity.CENTER);
        
        //Seek Bar
        seekBar = new SeekBar(context);
        // The range starts at 0..100 until setMax changes it.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps setProgress calls from reaching onSeek, so progress
                // updates from playback do not trigger a seek. The progress value is in the units
                // of the current max.
                if (fromUser && onSeek != null) {
                    onSeek.run(progress);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        addView(seekBar, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        
        //Pause Button
        pause = new FrameButton(context, R.drawable.button_light, R.string.pause, new Runnable() {
            public void run() {
                // The toggle state lives only in the label text. If the label reads pause, it
                // changes to goahead and onPause runs; otherwise it changes back to pause and
                // onResume runs. Each callback may be null.
                if (pause.textView.getText().toString().equals(context.getString(R.string.pause))) {
                    pause.textView.setText(R.string.goahead);
                    if (onPause != null) onPause.run();
                } else {
                    pause.textView.setText(R.string.pause);
                    if (onResume != null) onResume.run();
                }
            }
        });
        pause.textView.setTextColor(Color.DKGRAY);
        pause.textView.setTextSize(12);
        pause.setPadding((int) UpActivity.scale(10), 0, 0, 0);
        //Stop Button
        stop = new FrameButton(context, R.drawable.button_light, R.string.stop, new Runnable() {
            public void run() {
                if (onStop != null) onStop.run();
            }});
        stop.textView.setTextColor(Color.DKGRAY);
        stop.textView.setTextSize(12);
        stop.setPadding((int) UpActivity.scale(10), 0, 0, 0);
        // Both buttons are a fixed scaled 72 by 48, and the seek bar's weight of 1 gives it the
        // remaining width.
        addView(pause, new LinearLayout.LayoutParams((int) UpActivity.scale(72), (int) UpActivity.scale(48)));
        addView(stop, new LinearLayout.LayoutParams((int) UpActivity.scale(72), (int) UpActivity.scale(48)));
    }
    
    /**
     * The context must be an Activity. The cast happens outside the try, so a non-Activity context
     * throws in the caller, while errors inside the posted task are swallowed.
     */
    public void setMax(final int max) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    seekBar.setMax(max);
                } catch (Exception e) { }
            }
        });
    }
    
    public void setProgress(final int progress) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    seekBar.setProgress(progress);
                } catch (Exception e) {}
            }
        });
    }
    
    /**
     * Only resets the label so the next press pauses again; no callback runs. It touches the view
     * directly, so it must be called on the UI thread.
     */
    public void restore() {
        pause.textView.setText(R.string.pause);
    }

}
