/*
 * A white row card. Its left column stacks a first line (a coloured hint badge and a title), a
 * content text and an optional footer; on the right is a check image, shown only when the row is
 * selectable. While pressed, the card is highlighted, and touches feed a GestureDetector. A tap
 * runs the callback from setRunnable; a long press vibrates, then runs the callback from
 * setLongPress. select and unselect only swap the check image, so the row keeps no selected state.
 */
package torsalor.up.standard.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.UpDialog;

public class UpThreeLine2 extends LinearLayout {

	public final UpRoundRectText hint;
	public final TextView title;
	public final TextView content;
	public final TextView footer;
	public final ImageView select;
	/**
	 * The column holding the text lines; setSelectable changes its right padding.
	 */
	public final LinearLayout layout;
	
	public UpThreeLine2(Context context) {
		// A row built with this constructor hides the check image.
		this(context, false);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public UpThreeLine2(Context context, boolean selectable) {
		super(context);
		
		final int padding = (int)UpActivity.scale(15);
		this.setPadding(padding, padding, padding, padding);
		this.setBackgroundColor(Color.WHITE);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		layout = new LinearLayout(context); 
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(VERTICAL);
		
		final LinearLayout firstLine = new LinearLayout(context);
		firstLine.setBackgroundColor(Color.TRANSPARENT);
		firstLine.setOrientation(HORIZONTAL);
		firstLine.setGravity(Gravity.CENTER_VERTICAL);
		
		hint = new UpRoundRectText(context);
		firstLine.addView(hint, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		title = new TextView(context);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(12);
		title.setTextColor(Color.DKGRAY);
		// Title, content and footer can all wrap onto several lines.
		title.setSingleLine(false);
		title.setPadding(padding, 0, 0, 0);
		firstLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(firstLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		content = new TextView(context);
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setTextSize(12);
		content.setTextColor(Color.BLACK);
		content.setSingleLine(false);
		layout.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		footer = new TextView(context);
		footer.setBackgroundColor(Color.TRANSPARENT);
		footer.setTextSize(10);
		footer.setTextColor(Color.LTGRAY);
		footer.setSingleLine(false);
		layout.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Weight 1 gives the text column the width left beside the check image.
		addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		select = new ImageView(context); 
		select.setImageResource(R.drawable.check_off);
		addView(select, new LinearLayout.LayoutParams((int)UpActivity.scale(40), (int)UpActivity.scale(40)));
		
		// Being clickable lets the view consume ACTION_DOWN, so the rest of the gesture keeps
		// arriving even though the detector's onDown returns false.
		setClickable(true);
		
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return false; }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
			@Override
			public void onLongPress(MotionEvent e) {
				final Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
				// A 25 ms vibration, made even when no long-press callback is set.
				vibrator.vibrate(25);
				if (longPressRunnable!=null) {
					// The ACTION_DOWN highlight is cleared before the callback runs.
					setBackgroundColor(Color.WHITE);
					postInvalidate();
					longPressRunnable.run(e);
				}
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
			@Override
			public void onShowPress(MotionEvent e) { }
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (runnable!=null) runnable.run();
				return false;
			}
		});
		
		setOnTouchListener(new View.OnTouchListener(){
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				// The highlight is set on press and cleared on release, on cancel, or when a move
				// leaves the view's bounds.
				if (action==MotionEvent.ACTION_DOWN) {
					setBackgroundColor(UpLineLayout.SELECTED_COLOR);
				} else if (action==MotionEvent.ACTION_UP) {
					setBackgroundColor(Color.WHITE);
				} else if (action==MotionEvent.ACTION_MOVE) {
					final float x = event.getX();
					final float y = event.getY();
					if (x<0 || x>v.getWidth() || y<0 || y>v.getHeight()) setBackgroundColor(Color.WHITE);
				} else if (action==MotionEvent.ACTION_CANCEL) {
					setBackgroundColor(Color.WHITE);
				}
				// Every event is still fed to the detector, which calls runnable on a single tap.
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		// Runs last, once layout and select exist, because it changes both.
		setSelectable(selectable);
	}
	
	/**
	 * A selectable row shows the check and pads the column on the right by 15 scaled units so the
	 * text keeps clear of it. Otherwise the check is GONE and takes no space.
	 */
	public void setSelectable(boolean selectable) {
		if (selectable) {
			layout.setPadding(0, 0, (int)UpActivity.scale(15), 0);
			select.setVisibility(VISIBLE);
		} else {
			layout.setPadding(0, 0, 0, 0);
			select.setVisibility(GONE);
		}
	}
	
	public void select() {
		if (select==null) return;
		// The checked image is visible only while the row is selectable.
		select.setImageResource(R.drawable.check_on);
	}
	
	public void unselect() {
		if (select==null) return;
		select.setImageResource(R.drawable.check_off);
	}
	
	private Runnable runnable = null;
	public void setRunnable(Runnable r) {
		runnable = r;
	}
	
	private UpDialog.OnMotionEvent longPressRunnable = null;
	public void setLongPress(UpDialog.OnMotionEvent r) {
		longPressRunnable = r;
	}
	
	/**
	 * The hint badge takes the colour. A null footer hides the footer line; any other value shows
	 * it again. Unlike the HTML in UpThreeLine.set, these texts are set as plain text.
	 */
	public void set(String hineText, int color, String titleStr, String contentStr, String footerStr) {
		hint.setText(hineText);
		hint.paint.setColor(color);
		title.setText(titleStr);
		content.setText(contentStr);
		if (footerStr != null) {
			footer.setText(footerStr);
			footer.setVisibility(VISIBLE);
		} else {
			footer.setVisibility(GONE);
		}
	}
	
}
