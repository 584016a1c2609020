/*
 * Builds one horizontal row from optional parts: an icon button inside a frame, a grey title, a
 * dark value and a trailing action icon. Each part is created only when its argument calls for it;
 * otherwise its field is left null. Title and value go through Html.fromHtml, so markup in them is
 * rendered. When an action Runnable is given, a touch listener paints the row with SELECTED_COLOR
 * while it is pressed and passes events to a GestureDetector, whose single-tap callback runs the
 * action. The setters afterwards update only the parts that were built.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.widget.ImageButton;

public class UpLineLayout extends LinearLayout {
	
	/**
	 * Kept so setLabel and setValue can look up the fallback string when they receive null.
	 */
	private final Context mContext;
	
	/**
	 * Shared pressed-state colour that UpLineProgress also reads; because it is a mutable static,
	 * changing it recolours every row pressed afterwards.
	 */
	public static int SELECTED_COLOR = Color.parseColor("#3FA5D6");
	
	/**
	 * Each of these view fields is null when the constructor argument that would create it was
	 * absent, so callers must check before using it.
	 */
	public final ImageButton icon;
	public final TextView titleView, valueView;
	public final ImageView actionIcon;
	
	public UpLineLayout(Context context, String text, String value) {
		// Text-only row: iconSize 96 is ignored because the drawable is null, and actionIconId -1
		// fails the "> 0" test below, so no action icon is added.
		this(context, null, 96, null, text, value, -1, null);
	}
	
	public UpLineLayout(Context context, String text, String value, final int actionIconId, final Runnable actionRunnable) {
		// Same as above, but with a trailing action icon and a tap action; UpListLayout uses this
		// form with a null value.
		this(context, null, 96, null, text, value, actionIconId, actionRunnable);
	}
	
	public UpLineLayout(Context context, final Drawable iconDrawable, final int iconSize, final Runnable iconRunnable, final String text, final String value, final int actionIconId, final Runnable actionRunnable) {
		super(context);
		this.mContext = context;
		
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding((int)UpActivity.scale(20), (int)UpActivity.scale(15), (int)UpActivity.scale(20), (int)UpActivity.scale(15));

		// The icon sits in a FrameLayout scale(24) pixels wider than the icon, which leaves a gap
		// before the title; for example, iconSize 96 gives a scale(96) square button in a frame
		// scale(96) + scale(24) wide.
		if (iconDrawable != null) {
			final FrameLayout iconLayout = new FrameLayout(context);
			iconLayout.setBackgroundColor(Color.TRANSPARENT);
			
			// The wrapper lets a null iconRunnable still produce an icon button, which simply does
			// nothing when tapped.
			icon = new ImageButton(context, iconDrawable, new Runnable() {
				@Override public void run() {
					if (iconRunnable != null) iconRunnable.run();
				}
			});
			icon.setRoundRectColor(Color.WHITE);
			int iconPixel = (int)UpActivity.scale(iconSize);
			iconLayout.addView(icon, new LinearLayout.LayoutParams(iconPixel, iconPixel));
		    
			this.addView(iconLayout, new LinearLayout.LayoutParams(iconPixel + (int)UpActivity.scale(24), iconPixel));
		} else {
			icon = null;
		}
		if (text != null) {
			titleView = new TextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setGravity(Gravity.LEFT);
			titleView.setTextSize(16);
			titleView.setTextColor(Color.parseColor("#888888"));
			titleView.setText(Html.fromHtml(text));
			titleView.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			// With a value, the title gets a fixed scale(120) width, so the value columns line up
			// from row to row; without a value, the title takes weight 1 and fills the row.
			if (value != null) {
				this.addView(titleView, new LinearLayout.LayoutParams((int)UpActivity.scale(120), LayoutParams.WRAP_CONTENT));
			} else {
				this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			}
		} else {
			titleView = null;
		}
		if (value != null) {
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Color.parseColor("#222222"));
			valueView.setText(Html.fromHtml(value));
			valueView.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			valueView.setSingleLine(false);
			this.addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		} else {
			valueView = null;
		}
		
		// Only positive resource ids add an action icon; 0 or -1 leave actionIcon null.
		if (actionIconId > 0) {
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(actionIconId);
			actionIcon.setPadding(0, 0, (int)UpActivity.scale(10), 0);
			this.addView(actionIcon, new LinearLayout.LayoutParams((int)UpActivity.scale(36), (int)UpActivity.scale(36)));
		} else {
			actionIcon = null;
		}
		
		// Without an action no touch listener is set, so the row gives no pressed feedback.
		if (actionRunnable != null) {
			// Clickable makes the view consume ACTION_DOWN itself, since onDown returns false;
			// without this, the later MOVE and UP events would not reach the listener and single
			// taps would never fire.
			this.setClickable(true);
			final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
				@Override public boolean onDown(MotionEvent e) {return false;}
				@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
				@Override public void onLongPress(MotionEvent e) {}
				@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
				@Override public void onShowPress(MotionEvent e) {}
				@Override public boolean onSingleTapUp(MotionEvent e) {
					actionRunnable.run();
					return false;
				}
			});
			this.setOnTouchListener(new OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						UpLineLayout.this.setBackgroundColor(SELECTED_COLOR);
						if (icon != null) icon.setRoundRectColor(SELECTED_COLOR);
					} else if (action == MotionEvent.ACTION_UP) {
						UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
						if (icon != null) icon.setRoundRectColor(Color.WHITE);
					} else if (action == MotionEvent.ACTION_MOVE) {
						float x = event.getX();
						float y = event.getY();
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
							if (icon != null) icon.setRoundRectColor(Color.WHITE);
						}
					} else if (action == MotionEvent.ACTION_CANCEL) {
						UpLineLayout.this.setBackgroundColor(Color.TRANSPARENT);
						if (icon != null) icon.setRoundRectColor(Color.WHITE);
					}
					// Every event, including those that changed colours above, still goes to the
					// detector so that it can recognise the tap.
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
	}
	
	/**
	 * Both icon setters do nothing if the row was built without an icon or the argument is null,
	 * so the current image stays.
	 */
	public void setIcon(final Bitmap bitmap) {
		if (icon != null && bitmap != null) icon.setImageBitmap(bitmap);
	}
	
	public void setIcon(final Drawable drawable) {
		if (icon != null && drawable != null) icon.setImageDrawable(drawable);
	}
	
	/**
	 * A null label shows the localized help_unknown string as plain text, while a non-null label
	 * is HTML-parsed as in the constructor; nothing happens if the row has no title.
	 */
	public void setLabel(final String label) {
		if (titleView != null) titleView.setText(label == null ? mContext.getString(R.string.help_unknown) : Html.fromHtml(label));
	}
	
	/**
	 * Uses the same null fallback as setLabel, applied to the value view only if one exists.
	 */
	public void setValue(final String value) {
		if (valueView != null) valueView.setText(value == null ? mContext.getString(R.string.help_unknown) : Html.fromHtml(value));
	}

}
