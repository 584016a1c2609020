/*
 * A white card showing a title, a grey content line and a bottom row with a footer text followed
 * by optional command badges. While pressed, the card is highlighted, and every touch is fed to a
 * GestureDetector that runs the tap callback or, after a vibration, the long-press callback. The
 * texts and both callbacks come from set(), so taps do nothing until it is called. setCommand
 * restyles a command badge by its position.
 */
package torsalor.up.standard.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.up.UpActivity;
import torsalor.up.standard.UpDialog;

public class UpThreeLine extends LinearLayout{

	public final TextView title;
	public final TextView content;
	public final TextView footer;
	public final LinearLayout commandLine;
	/**
	 * Holds one entry per element of commandsText, in order; setCommand indexes into this list.
	 */
	public final ArrayList<UpRoundRectText> commands = new ArrayList<UpRoundRectText>();
	
	@SuppressLint("ClickableViewAccessibility")
	public UpThreeLine(Context context, String[] commandsText) {
		super(context);
		
		final int padding = (int)UpActivity.scale(10);
		final int paddingLR = (int)UpActivity.scale(10);
		this.setOrientation(VERTICAL);
		this.setPadding(paddingLR, padding, paddingLR, padding);
		this.setBackgroundColor(Color.WHITE);
		
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(16);
		title.setPadding(0, 0, 0, padding);
		
		content = new TextView(context);
		content.setTextColor(Color.GRAY);
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setTextSize(12);
		content.setPadding(0, 0, 0, padding);
		
		footer = new TextView(context);
		footer.setTextColor(Color.DKGRAY);
		footer.setBackgroundColor(Color.TRANSPARENT);
		footer.setTextSize(12);
		
		commandLine = new LinearLayout(context);
		commandLine.setOrientation(HORIZONTAL);
		commandLine.setBackgroundColor(Color.TRANSPARENT);
		commandLine.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// The footer has weight 1, so it fills the row and pushes the commands to the right.
		commandLine.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		if (commandsText!=null && commandsText.length>0) {
			final int spaceWidth = (int)UpActivity.scale(10);
			for (int i=0;i<commandsText.length;i++) {
				final UpRoundRectText command = new UpRoundRectText(context);
				command.setText(commandsText[i]);
				commands.add(command);
				// An UpBlank built with spaceWidth comes before each command, separating it from
				// the footer or from the previous command.
				commandLine.addView(new UpBlank(context, spaceWidth, spaceWidth, 0));
				commandLine.addView(command, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		
		addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(commandLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Being clickable makes the view's own touch handling consume ACTION_DOWN. Later move, up
		// and long-press events therefore keep arriving, even though the detector's onDown returns
		// false.
		setClickable(true);
		
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return false; }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
			@Override
			public void onLongPress(MotionEvent e) {
				// Vibrates for 50 ms on every long press, even when no long-press callback is set.
				final Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				if (longPressRunnable!=null) {
					// Clears the press highlight from ACTION_DOWN before the callback runs.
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
				// The highlight goes on at press and comes off on release, on cancel, or once the
				// finger moves outside the view's bounds.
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
				// Every event, ACTION_DOWN included, still goes to the detector so it can
				// recognise taps and long presses.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private Runnable runnable = null;
	private UpDialog.OnMotionEvent longPressRunnable = null;

	/**
	 * All three strings are parsed as HTML. A null r or lr turns off tap or long-press handling.
	 */
	public void set(String titleStr, String contentStr, String footerStr, Runnable r, UpDialog.OnMotionEvent lr) {
		title.setText(Html.fromHtml(titleStr));
		content.setText(Html.fromHtml(contentStr));
		footer.setText(Html.fromHtml(footerStr));
		runnable = r;
		longPressRunnable = lr;
	}
	
	public void setCommand(int index, String text, int color, Runnable runnable) {
		// An index outside commands is ignored without error.
		if (index>commands.size()-1 || index<0) return;
		UpRoundRectText command = commands.get(index);
		command.paint.setColor(color);
		command.setText(text);
		command.setClickRunnable(runnable);
	}

}
