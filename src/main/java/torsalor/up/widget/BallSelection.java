/*
 * Shows a horizontal row of dot images, at most one of which is marked selected. setTotal rebuilds
 * the row with every dot unselected and wires each dot's click to select itself and then notify
 * the listener with its zero-based position. select can also be called directly to move the mark,
 * and it reads whatever dots the row currently holds.
 */
package torsalor.up.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.up.R;
import torsalor.up.UpActivity;

public class BallSelection extends LinearLayout {

	Drawable selected;
	Drawable unselected;
	
	public BallSelection(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setPadding((int)UpActivity.scale(5), 0, (int)UpActivity.scale(5), (int)UpActivity.scale(10));
		selected = context.getResources().getDrawable(R.drawable.ball_selected);
		unselected = context.getResources().getDrawable(R.drawable.ball_unselected);
	}	
	
	/**
	 * The context must be an Activity, since the rebuild is posted through runOnUiThread; this
	 * lets callers on a background thread use it. A select issued from such a thread may run
	 * before the rebuild does.
	 */
	public void setTotal(final int total,final OnBallClicked listener){
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				removeAllViews();
				for (int i=0;i<total;i++){
					final int index = i;
					ImageView iv = new ImageView(getContext());
					iv.setBackgroundColor(Color.TRANSPARENT);						
					iv.setImageDrawable(unselected);
					iv.setClickable(true);
					iv.setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							select(index);
							if (listener!=null) listener.run(index);
						}
					});
					addView(iv,new LinearLayout.LayoutParams((int)UpActivity.scale(36),(int)UpActivity.scale(18)));	
				}
			}
		});				
	}
	public void select(int index){
		// Out-of-range indexes, including any call while the row is empty, are ignored and leave
		// the current mark as it was.
		if ((index>=0)&&(index<=this.getChildCount()-1)){
			for (int i=0;i<this.getChildCount();i++){
				ImageView iv = (ImageView)this.getChildAt(i);
				if (i==index){
					iv.setImageDrawable(selected);
				} else {
					iv.setImageDrawable(unselected);
				}
			}
		}
	}
	
	public static abstract class OnBallClicked{public abstract void run(int index);}
}
