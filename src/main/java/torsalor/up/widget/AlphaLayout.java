/*
 * Builds a one-line strip showing the letters A to Z and turns touches on it into letter picks. On
 * press and on each move, the touch's x position is mapped to a letter and passed to the slide
 * callback, and the strip is highlighted; on release the highlight is cleared and the up callback
 * runs. Either callback may be null.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.user.User;

public class AlphaLayout extends LinearLayout {
	
	public static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public final User.OnServerReturn mOnSlide;
	public final Runnable mOnUp;
	
	public AlphaLayout(Context context, User.OnServerReturn onSlide, Runnable onUp){
		super(context);
		mOnSlide = onSlide;
		mOnUp = onUp;
		this.setGravity(Gravity.CENTER);
		final TextView tv = new TextView(context);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setPadding(5, 5, 5, 5);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(12);
		tv.setSingleLine(true);
		tv.setText(LETTERS);
		tv.setClickable(true);
		tv.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					if (mOnSlide!=null) mOnSlide.run(getLetter(event.getX(), v.getWidth()));
					v.setBackgroundColor(Color.parseColor("#C0E1F1"));
				} else if (event.getAction()==MotionEvent.ACTION_UP){					
					v.setBackgroundColor(Color.TRANSPARENT);
					if (mOnUp!=null) mOnUp.run();
				} else if (event.getAction()==MotionEvent.ACTION_MOVE){
					if (mOnSlide!=null) mOnSlide.run(getLetter(event.getX(), v.getWidth()));
				}
				// Returning false lets the TextView's own touch handling run, and because it is
				// clickable that handling claims the press, so MOVE and UP events keep reaching
				// this listener.
				return false;
			}						
			public String getLetter(float x,int w){
				// The width is cut into 26 equal bands. With w = 260, x = 35 gives 3.5, truncated
				// to 3, which is D; touches past either edge clamp to A or Z.
				int index = (int)((x*26)/w);
				if (index<0) index = 0;
				if (index>25) index = 25;
				return String.copyValueOf(new char[] {LETTERS.charAt(index)});
			}
		});
		addView(tv,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));		
	}	
}
