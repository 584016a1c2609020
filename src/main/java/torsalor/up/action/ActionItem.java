/*
 * A vertically stacked icon and one-line label that acts as a selectable action in a pop-up action
 * layer, or as a standalone tappable button. Selection shows only through the background and text
 * colour, and isCurrentSelected reads the background back, so selectAction, unselectAction and
 * isCurrentSelected must stay consistent with one another. During a drag, touch is called with
 * each pointer event so that the item under the finger is selected. run forwards the ActionUnit to
 * the wrapped ActionRunnable, and setDefaultTouchEvent wires the same select, unselect and run
 * steps to the item's own touches.
 */
package torsalor.up.action;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpActivity;

public class ActionItem extends LinearLayout implements ActionInterface {
	
	/**
	 * Command invoked by run; when null, run does nothing.
	 */
	private final ActionRunnable action;
	
	protected final ImageView icon;
	protected final FrameLayout blank;
	protected final TextView text;
	/**
	 * Resolved once per item; null when the application has no drawable of that name, which
	 * switches selection to the fixed colour.
	 */
	private final Drawable selectedBg;
	
	/**
	 * Every overload resolves resource ids and fills defaults, then delegates to the full
	 * constructor; when omitted, the icon is 48 by 48 before scaling, the text is light grey and
	 * the label background transparent.
	 */
	public ActionItem(Context context, int icon, int title, ActionRunnable command, int w, int h) {
		this(context, context.getResources().getDrawable(icon), context.getResources().getString(title), command, w, h, Color.LTGRAY, Color.TRANSPARENT);
	}
	public ActionItem(Context context, int icon, int title, ActionRunnable command, int w, int h, int color, int bg) {
		this(context, context.getResources().getDrawable(icon), context.getResources().getString(title), command, w, h, color, bg);
	}
	public ActionItem(Context context, int icon, int title, ActionRunnable command) {
		this(context, context.getResources().getDrawable(icon), context.getResources().getString(title), command);
	}
	public ActionItem(Context context, int icon, String title, ActionRunnable command) {
		this(context, context.getResources().getDrawable(icon), title, command);
	}
	public ActionItem(Context context, Drawable icon, int title, ActionRunnable command) {
		this(context, icon, context.getResources().getString(title), command);
	}
	public ActionItem(Context context, Drawable icon, String title, ActionRunnable command) {
		this(context, icon, title, command, 48, 48, Color.LTGRAY, Color.TRANSPARENT);
	}
	public ActionItem(Context context, Drawable icon, String title, ActionRunnable command, int w, int h) {
		this(context, icon, title, command, w, h, Color.LTGRAY, Color.TRANSPARENT);
	}
	public ActionItem(Context context, Drawable icon, String title, ActionRunnable command, int w, int h, int color, int bg) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		// Padding and the icon size w and h go through UpActivity.scale, while the spacer height
		// of 5 is used as a raw pixel value.
		int padding = (int) UpActivity.scale(5);
		this.setPadding(padding, padding, padding, padding);
		int width = (int) UpActivity.scale(w);
		int height = (int) UpActivity.scale(h);
		this.action = command;
		this.icon = new ImageView(context);		
		// A null icon leaves the ImageView created but not attached, so getIcon never returns null
		// and the item shows only its label.
		if (icon != null) {			
			this.icon.setBackgroundColor(Color.TRANSPARENT);
			this.icon.setImageDrawable(icon);
			this.addView(this.icon, new LayoutParams(width, height));
		}
		blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		// Spacer between icon and label; showLabel and hideLabel toggle it together with the label
		// so no gap remains when the label is hidden.
		this.addView(blank, new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 5));
		text = new TextView(context);
		text.setBackgroundColor(bg);
		text.setTextColor(color);
		padding = (int) UpActivity.scale(2);
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(12);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		// A null title still gives the TextView an empty string, then hideLabel below hides both
		// label and spacer.
		text.setText(title == null ? "" : title);
		this.addView(text, new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		if (title == null) hideLabel();
		this.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		// Optional selection background supplied by the application's resources
		final Resources r = context.getResources();
		// getIdentifier returns 0 when no drawable of this name exists in the application's
		// package.
		final int selectedBgId = r.getIdentifier("item_selected_bg", "drawable", context.getPackageName());
		selectedBg = selectedBgId == 0 ? null : r.getDrawable(selectedBgId);
	}
	public void showLabel() {
		blank.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);
	}
	public void hideLabel() {
		blank.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
	}
	public void selectAction() {
		if (selectedBg != null) {
			this.setBackgroundDrawable(selectedBg);
		} else {
			this.setBackgroundColor(Color.parseColor("#E3831D"));
		}
		// The text turns white while selected; unselectAction sets light grey regardless of the
		// colour given to the constructor.
		text.setTextColor(Color.WHITE);
	}
	public void unselectAction() {
		this.setBackgroundColor(Color.TRANSPARENT);	
		text.setTextColor(Color.LTGRAY);
	}
	/**
	 * Derives the state from the current background rather than a flag, so anything else that
	 * changes this view's background also changes the answer.
	 */
	public boolean isCurrentSelected() {
		final Drawable d = this.getBackground();
		// Without selectedBg, selectAction paints the plain colour, and that colour means selected.
		if (selectedBg == null) return (d instanceof ColorDrawable) && ((ColorDrawable) d).getColor() == Color.parseColor("#E3831D");
		// With a selection drawable, selectAction sets that same instance, so equality against it
		// identifies the selected state.
		return (d != null) && d.equals(selectedBg);
	}
	/**
	 * Hit test in screen coordinates: the raw event position against the item's on-screen
	 * rectangle, selecting and returning true when inside. Bounds are strict, e.g. an item at
	 * 100,200 sized 80 by 60 selects only for x 101 to 179 and y 201 to 259.
	 */
	public boolean touch(MotionEvent event) {
		if (event == null) {
			unselectAction();
		} else {
			final int x = (int) event.getRawX();
			final int y = (int) event.getRawY();
			final int[] xy = new int[2];
			this.getLocationOnScreen(xy);
			if (x > xy[0] && x < xy[0] + this.getWidth() && y > xy[1] && y < xy[1] + this.getHeight()) {
				selectAction();
				return true;
			} else {
				unselectAction();
			}
		}
		return false;
	}
	public void run(ActionUnit unit) {
		// ActionLayout.run only reaches this with a non-null unit.
		if (action != null) action.run(unit);
	}
	public void setLayer(ActionLayerInterface layer) {
		// The item adds itself to the layer; ActionLayout.show calls this for each stored action
		// after clearing the layer, so repeated shows don't duplicate items.
		layer.addAction(this);
	}
	/**
	 * Makes the item respond to its own touches with the given unit, outside the drag-driven
	 * layer; returns this for chaining.
	 */
	public ActionItem setDefaultTouchEvent(final ActionUnit unit) {
		// Being clickable lets the view's default touch handling claim the down event when the
		// listener returns false, so the rest of the gesture still reaches the listener and the
		// detector.
		this.setClickable(true);
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent e) {
				return false;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
			public void onLongPress(MotionEvent e) {}
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			public void onShowPress(MotionEvent e) {}
			public boolean onSingleTapUp(MotionEvent e) {
				// Runs with the unit captured by setDefaultTouchEvent, not with anything from the
				// event.
				ActionItem.this.run(unit);
				return false;
			}
		});
		this.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	int action = event.getAction();
		    	if (action == MotionEvent.ACTION_DOWN) {
		    		ActionItem.this.selectAction();
		    	} else
		    	if (action == MotionEvent.ACTION_UP) {
		    		ActionItem.this.unselectAction();
		    	} else
		    	if (action == MotionEvent.ACTION_CANCEL) {
		    		ActionItem.this.unselectAction();
		    	} else
		    	if (action == MotionEvent.ACTION_MOVE) {
		    		float x = event.getX();
		            float y = event.getY();
		            // Move coordinates are view-relative, so leaving the 0 to width, 0 to height
		            // box drops the highlight; moving back in does not restore it.
		            if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
		            	ActionItem.this.unselectAction();
		            }
		    	}
		        // Every event goes to the detector so it can recognise the single tap.
		        return gestureDetector.onTouchEvent(event);
		    }
		});
		return this;
	}
	public ActionItem setSize(int width, int height, int weight) {
		// width and height are used as given, without UpActivity.scale; a positive weight needs
		// LinearLayout params so the parent can share space by weight.
		if (weight > 0) {
			this.setLayoutParams(new LayoutParams(width, height, weight));
		} else {
			this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		}
		return this;
	}
	public ActionItem setIconSize(int width, int height) {
		// Also unscaled, unlike the size given to the constructor.
		icon.setLayoutParams(new LayoutParams(width, height));
		return this;
	}
	public ImageView getIcon() {
		return icon;
	}
	public TextView getLabel() {
		return text;
	}
}
