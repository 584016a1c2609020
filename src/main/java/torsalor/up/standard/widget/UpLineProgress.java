/*
 * Shows a status row in one of three states: a spinner while running, a confirm icon on success or
 * an attention icon on failure, beside an HTML title. setRunning, setSucceed and setFailed update
 * the fields at once on the calling thread and post the view changes to the Activity's UI thread,
 * so the views change on that thread whichever thread calls them. A success or failure may carry a
 * click runnable; a tap then returns the row to running with the last running title and runs that
 * runnable, in place or on a new thread.
 */
package torsalor.up.standard.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torsalor.up.R;

public class UpLineProgress extends LinearLayout {
	
	private final ProgressBar progress;
	private final ImageView succeed;
	private final ImageView failed;
	private final TextView text;
	private String mRunningTitle = null;	
	private Runnable mClickRunnable = null;
	/**
	 * Chosen by the last setSucceed or setFailed; setRunning resets it to false.
	 */
	private boolean mNewThread = false;
	
	public UpLineProgress(Context context){
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		// Padding and icon sizes here are raw pixels, not passed through UpActivity.scale as in
		// the other rows.
		this.setPadding(15, 15, 15, 15);
		this.setGravity(Gravity.CENTER);
		this.progress = new ProgressBar(context);
		this.addView(progress, new LinearLayout.LayoutParams(56, 56));
		this.succeed = new ImageView(context);
		succeed.setImageResource(R.drawable.confirm);
		succeed.setVisibility(View.GONE);
		this.addView(succeed, new LinearLayout.LayoutParams(48, 48));
		this.failed = new ImageView(context);
		failed.setImageResource(R.drawable.attention);
		failed.setVisibility(View.GONE);
		this.addView(failed, new LinearLayout.LayoutParams(48, 48));
		this.text = new TextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(14);
		text.setTextColor(Color.GRAY);
		text.setPadding(20, 0, 0, 0);
		this.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Being clickable lets the view itself consume ACTION_DOWN, which the detector leaves
		// unhandled, so the rest of the gesture keeps arriving.
		this.setClickable(true);
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
				return false;
			}		
			@Override
			public void onShowPress(MotionEvent e) {}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mClickRunnable != null) {
					// Both values are copied first because setRunning clears mClickRunnable and
					// mNewThread.
					final Runnable clickRunnable = mClickRunnable;
					final boolean newThread = mNewThread;
					setRunning(mRunningTitle);
					// With mNewThread the runnable runs off the UI thread. The row has already
					// switched back to running with the last running title.
					if (newThread) {new Thread(clickRunnable).start();}
					else {clickRunnable.run();}
				}
				return false;
			}
		});
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int event_action = event.getAction();
	    		// The touch tint mirrors UpLineLayout and uses its shared SELECTED_COLOR.
	    		if (event_action == MotionEvent.ACTION_DOWN) {
	    			UpLineProgress.this.setBackgroundColor(UpLineLayout.SELECTED_COLOR);
	    		} else if (event_action == MotionEvent.ACTION_UP) {
	    			UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
	            } else if (event_action == MotionEvent.ACTION_MOVE) {
	            	final float x = event.getX();
	            	final float y = event.getY();
	            	if (x<0 || x>view.getWidth() || y<0 || y>view.getHeight()) {
	            		UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
	            	}
	            } else if (event_action == MotionEvent.ACTION_CANCEL) {
	            	UpLineProgress.this.setBackgroundColor(Color.TRANSPARENT);
	            }
	    		return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	public void setRunning(final String title){
		// Stored so the tap handler can pass it back here; a null title keeps whatever text is
		// showing.
		this.mRunningTitle = title;
		// Clearing the runnable makes a running row ignore taps until a new outcome is set.
		mClickRunnable = null;
		mNewThread = false;
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.GONE);
				// Reads the field inside the posted task, so if setRunning is called again before
				// the task runs, the newer title is shown.
				if (mRunningTitle != null) {text.setText(Html.fromHtml(mRunningTitle));}
			}
		});
	}
	
	public void setSucceed(final String title, Runnable runnable, boolean newThread){
		// A null runnable leaves the row doing nothing on tap.
		mClickRunnable = runnable;
		mNewThread = newThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
				if (title != null) {text.setText(Html.fromHtml(title));}
			}
		});
	}
	
	public void setFailed(final String title, Runnable runnable, boolean newThread){
		mClickRunnable = runnable;
		mNewThread = newThread;
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
				if (title != null) {text.setText(Html.fromHtml(title));}
			}
		});
	}
	
	public void show(){
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hide(){
		((Activity)this.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}

}
