/*
 * Builds a tappable row laid out left to right as an optional icon button, a label, a value and an
 * action icon, each created only when its argument is present and otherwise left null in its
 * public field. If an action runnable is passed to the constructor, a touch listener tints the row
 * with SELECTED_COLOR while pressed and hands each event to a GestureDetector, which runs the
 * current action on a single tap and the long-press handler after a vibration. setRunnable and
 * setLongPress swap those handlers later, but touch handling exists only if the constructor got a
 * runnable.
 */
package torsalor.up.standard.widget;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.UpDialog;
import torsalor.up.widget.ImageButton;

public class UpLineLayout extends LinearLayout{
	
	/**
	 * Shared press tint that UpLineProgress also uses; it is static and not final, so changing it
	 * affects every row pressed afterwards.
	 */
	public static int SELECTED_COLOR = Color.parseColor("#3FA5D6");
	
	public final ImageButton icon;
	public final TextView titleView;
	public final TextView valueView;
	public final ImageView actionIcon;	
	
	private final Context mContext;
	/**
	 * Read at tap time rather than captured, so setRunnable takes effect on rows that already have
	 * touch handling.
	 */
	private Runnable mActionRunnable = null;
	private UpDialog.OnMotionEvent mLongPressRunnable = null;

	public UpLineLayout(Context context, String title, String text){
		this(context, null, 96, null, title, text, -1, null);
	}
	
	public UpLineLayout(Context context, String title, String text, int actionIcon, Runnable actionRunnable){
		this(context, null, 96, null, title, text, actionIcon, actionRunnable);
	}
	
	/**
	 * iconSize is the icon's side before scaling; an actionIconResource of zero or less means no
	 * action icon.
	 */
	public UpLineLayout(Context context, Drawable iconDrawable, int iconSize, final Runnable iconRunnable, String title, String text, int actionIconResource, Runnable actionRunnable){
		super(context);
		mContext = context;
		mActionRunnable = actionRunnable;
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding((int)UpActivity.scale(20), (int)UpActivity.scale(15), (int)UpActivity.scale(20), (int)UpActivity.scale(15));
		if (iconDrawable != null) {
			final FrameLayout holder = new FrameLayout(context);
			holder.setBackgroundColor(Color.TRANSPARENT);
			icon = new ImageButton(context, iconDrawable, new Runnable(){
				@Override
				public void run() {
					if (iconRunnable != null) {iconRunnable.run();}
				}
			});
			icon.setRoundRectColor(Color.WHITE);
			final int iconLength = (int)UpActivity.scale(iconSize);
			holder.addView(icon, new LinearLayout.LayoutParams(iconLength, iconLength));
			// The holder is 24 scaled units wider than the icon, which leaves a gap before the
			// label.
			this.addView(holder, new LinearLayout.LayoutParams(iconLength + (int)UpActivity.scale(24), iconLength));
		} else {
			icon = null;
		}
		if (title != null) {
			titleView = new TextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setGravity(Gravity.LEFT);
			titleView.setTextSize(16);
			titleView.setTextColor(Color.parseColor("#888888"));
			titleView.setText(Html.fromHtml(title));
			titleView.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			// With a value present the label gets a fixed 120-unit column; on its own it takes all
			// remaining width through weight 1.
			if (text != null) {
				this.addView(titleView, new LinearLayout.LayoutParams((int)UpActivity.scale(120), ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				this.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		} else {
			titleView = null;
		}
		if (text != null) {
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Color.parseColor("#222222"));
			valueView.setText(Html.fromHtml(text));
			valueView.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			valueView.setSingleLine(false);
			this.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		} else {
			valueView = null;
		}
		if (actionIconResource > 0) {
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(actionIconResource);
			actionIcon.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			this.addView(actionIcon, new LinearLayout.LayoutParams((int)UpActivity.scale(36), (int)UpActivity.scale(36)));
		} else {
			actionIcon = null;
		}
		if (actionRunnable != null) {
			// The detector returns false for ACTION_DOWN, so the listener does too; being
			// clickable makes the view's own touch handling consume the down event, which keeps
			// the later MOVE and UP events arriving at the listener.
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
				public void onLongPress(MotionEvent e) {
					// Vibrates for 50 ms on every long press, even when no long-press handler is
					// set.
					Vibrator vibrator = (Vibrator)getContext().getSystemService(Service.VIBRATOR_SERVICE);
		        	vibrator.vibrate(50);
		        	if (mLongPressRunnable != null) {
		        		// The row is painted white before the handler runs, and the handler
		        		// receives the long-press event itself.
		        		UpLineLayout.this.setBackgroundColor(Color.WHITE);
		        		UpLineLayout.this.postInvalidate();
		        		mLongPressRunnable.run(e);
		        	}
				}
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
					return false;
				}		
				@Override
				public void onShowPress(MotionEvent e) {}
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (mActionRunnable != null) {
						mActionRunnable.run();
					}
					return false;
				}
			});
			this.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Press state is drawn by hand: DOWN tints the row and icon, UP and CANCEL
					// restore them, and a MOVE outside the row's bounds clears the tint early.
					final int event_action = event.getAction();
		    		if (event_action == MotionEvent.ACTION_DOWN) {
		    			UpLineLayout.this.setBackgroundColor(SELECTED_COLOR);
		    			if (icon != null) {icon.setRoundRectColor(SELECTED_COLOR);}
		    		} else if (event_action == MotionEvent.ACTION_UP) {
		    			UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
		    			if (icon != null) {icon.setRoundRectColor(Color.WHITE);}
		            } else if (event_action == MotionEvent.ACTION_MOVE) {
		            	final float x = event.getX();
		            	final float y = event.getY();
		            	if (x<0 || x>view.getWidth() || y<0 || y>view.getHeight()) {
		            		UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
		            		if (icon != null) {icon.setRoundRectColor(Color.WHITE);}
		            	}
		            } else if (event_action == MotionEvent.ACTION_CANCEL) {
		            	UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
		            	if (icon != null) {icon.setRoundRectColor(Color.WHITE);}
		            }
		    		return gestureDetector.onTouchEvent(event);
				}
			});
		}
	}
	
	public void setIcon(Bitmap bitmap){
		// Ignored when the row was built without an icon or the bitmap is null.
		if (icon != null && bitmap != null) {icon.setImageBitmap(bitmap);}
	}
	
	public void setIcon(Drawable drawable){
		if (icon != null && drawable != null) {icon.setImageDrawable(drawable);}
	}
	
	public void setLabel(String text){
		// Null shows the help_unknown string as plain text, other text is parsed as HTML, and rows
		// without a label ignore the call; setValue follows the same rules for the value view.
		if (titleView != null) {titleView.setText(text == null ? mContext.getString(R.string.help_unknown) : Html.fromHtml(text));}
	}
	
	public void setValue(String text){
		if (valueView != null) {valueView.setText(text == null ? mContext.getString(R.string.help_unknown) : Html.fromHtml(text));}
	}
		
	public void setRunnable(Runnable runnable){
		mActionRunnable = runnable;
	}
	
	public void setLongPress(UpDialog.OnMotionEvent runnable){
		mLongPressRunnable = runnable;
	}
	
	public void setTitleWidth(int length){
		// length is given before scaling, like the 120 the constructor uses.
		this.titleView.setLayoutParams(new LinearLayout.LayoutParams((int)UpActivity.scale(length), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

}
