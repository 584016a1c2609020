/*
 * Shows a task's state in one row: a spinning ProgressBar while it runs, then a confirm or
 * attention image on success or failure, beside an HTML-formatted message. setRunning, setSucceed
 * and setFailed switch which of these three indicators is visible. They may be called from any
 * thread, because they post their view changes through the Activity's runOnUiThread. After success
 * or failure a tap can start a stored Runnable on the UI thread or on a new Thread, and the tap
 * first puts the row back into the running state with its last running title.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torsalor.up.R;

public class UpLineProgress extends LinearLayout {
	
	/**
	 * After any state call exactly one of these three indicators is visible; at first only the
	 * progress bar shows.
	 */
	private final ProgressBar progress;
	private final TextView text;
	private final ImageView succeed, failed;
	
	public UpLineProgress(Context context) {
		super(context);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		// Padding and sizes here are raw pixels that are not passed through UpActivity.scale,
		// unlike in UpLineLayout.
		this.setPadding(15, 15, 15, 15);
		this.setGravity(Gravity.CENTER);
		 
		progress = new ProgressBar(context);
		this.addView(progress, new LinearLayout.LayoutParams(56, 56));
		
		succeed = new ImageView(context);
		succeed.setImageResource(R.drawable.confirm);
		succeed.setVisibility(View.GONE);
		this.addView(succeed, new LinearLayout.LayoutParams(48, 48));
		
		failed = new ImageView(context);
		failed.setImageResource(R.drawable.attention);
		failed.setVisibility(View.GONE);
		this.addView(failed, new LinearLayout.LayoutParams(48, 48));
		
		text = new TextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(14);
		text.setTextColor(Color.GRAY);
		text.setPadding(20, 0, 0, 0);
		this.addView(text, new LinearLayout.LayoutParams(-2, -2));
		
		this.setClickable(true);
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override public boolean onDown(MotionEvent e) {return false;}
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
			@Override public void onLongPress(MotionEvent e) {}
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {return false;}
			@Override public void onShowPress(MotionEvent e) {}
			// The runnable and thread flag are copied first because setRunning clears both fields;
			// the row then shows the spinner and the action starts. Since mClickRunnable is now
			// null, further taps do nothing until setSucceed or setFailed supplies a new one.
			@Override public boolean onSingleTapUp(MotionEvent e) {
				if (mClickRunnable != null) {
					final Runnable clickRunnable = mClickRunnable;
					final boolean newThread = mNewThread;
					setRunning(mRunningTitle);
					if (newThread) {
						new Thread(clickRunnable).start();
					} else {
						clickRunnable.run();
					}
				}
				return false;
			}
		});
		this.setOnTouchListener(new OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// The highlight uses UpLineLayout.SELECTED_COLOR, so both row types look the
					// same when pressed.
					UpLineProgress.this.setBackgroundColor(UpLineLayout.SELECTED_COLOR);
				} else if (action == MotionEvent.ACTION_UP) {
					UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
				} else if (action == MotionEvent.ACTION_MOVE) {
					float x = event.getX();
					float y = event.getY();
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
		
	}
	
	/**
	 * State shared between the state setters and the tap handler; these fields are written on the
	 * caller's thread and read on the UI thread.
	 */
	private String mRunningTitle = null;
	private Runnable mClickRunnable = null;
	private boolean mNewThread = false;
	
	/**
	 * The getContext() cast requires this view to have been created with an Activity context,
	 * since any other Context throws ClassCastException; a null title keeps the previous text.
	 */
	public void setRunning(final String title) {
		mRunningTitle = title;
		mClickRunnable = null;
		mNewThread = false;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				progress.setVisibility(View.VISIBLE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.GONE);
				// The posted code reads the field rather than the parameter, so it shows whatever
				// title is stored when it actually runs.
				if (mRunningTitle != null) text.setText(Html.fromHtml(mRunningTitle));
			}
		});
	}
	
	/**
	 * A null clickRunnable makes the row ignore taps; with newThread true, the action runs off the
	 * UI thread when the row is tapped.
	 */
	public void setSucceed(final String title, final Runnable clickRunnable, final boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
				if (title != null) text.setText(Html.fromHtml(title));
			}
		});
	}
	
	public void setFailed(final String title, final Runnable clickRunnable, final boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
				if (title != null) text.setText(Html.fromHtml(title));
			}
		});
	}
	
	/**
	 * Hides the whole row without removing it or clearing its stored action.
	 */
	public void hide() {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				UpLineProgress.this.setVisibility(View.GONE);
			}
		});
	}
	
}
