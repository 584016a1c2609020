/*
 * An icon-over-label button that serves either as one choice in a pop-up action layer or as a
 * standalone tappable view. Every constructor funnels into the eight-argument one, which scales
 * sizes, builds the icon, spacer and label, and loads an optional selection drawable. Selection
 * lives only in the background, and isCurrentSelected reads it back, so selectAction and
 * unselectAction are the one place that state changes. touch drives them from drag positions,
 * setDefaultTouchEvent drives them from direct taps, and run hands the ActionUnit to the stored
 * ActionRunnable.
 */
package torsalor.action;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

	protected final ImageView icon;
	protected final FrameLayout blank;
	protected final TextView text;

	private final Drawable selectedBg;

	private final ActionRunnable action;

	public ActionItem(Context context, int id, int textId, ActionRunnable action) {
		this(context, context.getResources().getDrawable(id), context
				.getResources().getString(textId), action);
	}

	public ActionItem(Context context, int id, int textId,
			ActionRunnable action, int width, int height) {
		this(context, context.getResources().getDrawable(id), context
				.getResources().getString(textId), action, width, height);
	}

	public ActionItem(Context context, int id, int textId,
			ActionRunnable action, int width, int height, int textColor,
			int textBg) {
		this(context, context.getResources().getDrawable(id), context
				.getResources().getString(textId), action, width, height,
				textColor, textBg);
	}

	public ActionItem(Context context, int id, String text, ActionRunnable action) {
		this(context, context.getResources().getDrawable(id), text, action);
	}

	public ActionItem(Context context, Drawable d, int textId,
			ActionRunnable action) {
		this(context, d, context.getResources().getString(textId), action);
	}

	public ActionItem(Context context, Drawable d, String name,
			ActionRunnable action) {
		// Defaults are a 48 by 48 icon before scaling, label text colour 0xffcccccc and a
		// transparent label background.
		this(context, d, name, action, 48, 48, 0xffcccccc, 0);
	}

	public ActionItem(Context context, Drawable d, String text,
			ActionRunnable action, int width, int height) {
		this(context, d, text, action, width, height, 0xffcccccc, 0);
	}

	public ActionItem(Context context, Drawable d, String text,
			ActionRunnable action, int width, int height, int textColor,
			int textBg) {
		super(context);
		this.setBackgroundColor(0);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		// Padding and icon size are given in unscaled units and passed through UpActivity.scale;
		// the label padding below gets the same treatment.
		int o = (int) UpActivity.scale(5);
		this.setPadding(o, o, o, o);

		width = (int) UpActivity.scale(width);
		height = (int) UpActivity.scale(height);

		this.action = action;

		icon = new ImageView(context);

		// Without a drawable the ImageView is still created but never added, so only the label
		// shows.
		if (d != null) {
			icon.setBackgroundColor(0);
			icon.setImageDrawable(d);
			this.addView(icon, new LayoutParams(width, height));
		}

		blank = new FrameLayout(context);
		blank.setBackgroundColor(0);
		// A 5-pixel, match-parent spacer that is not scaled; it is hidden and shown together with
		// the label.
		this.addView(blank, new LayoutParams(-1, 5));

		this.text = new TextView(context);
		this.text.setBackgroundColor(textBg);
		this.text.setTextColor(textColor);
		o = (int) UpActivity.scale(2);
		this.text.setPadding(o, o, o, o);
		this.text.setTextSize(12);
		this.text.setText(text == null ? "" : text);
		this.addView(this.text, new LayoutParams(-2, -2));

		// A null label keeps an empty TextView but collapses it and the spacer with GONE, so they
		// take no space.
		if (text == null)
			hideLabel();
		this.setLayoutParams(new LayoutParams(-2, -2));

		final Resources res = context.getResources();
		// getIdentifier returns 0 when no drawable named item_selected_bg exists, and selection
		// then falls back to a solid colour.
		final int selectedId = res.getIdentifier("item_selected_bg",
				"drawable", context.getPackageName());
		selectedBg = selectedId == 0 ? null : res.getDrawable(selectedId);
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
		// Switches the label to white so it contrasts with the highlight.
		text.setTextColor(0xffffffff);
	}

	public void unselectAction() {
		// Restores a transparent background and the fixed label colour 0xffcccccc, whatever
		// textColor was given at construction.
		this.setBackgroundColor(0);
		text.setTextColor(0xffcccccc);
	}

	/**
	 * True only while the background is the very selectedBg instance set by selectAction, or
	 * without one, while it is the plain orange colour.
	 */
	public boolean isCurrentSelected() {
		final Drawable d = this.getBackground();
		if (selectedBg == null)
			return (d instanceof ColorDrawable) && ((ColorDrawable) d).getColor() == Color.parseColor("#E3831D");
		if (d == null)
			return false;
		return d.equals(selectedBg);
	}

	/**
	 * Tests the raw screen coordinates against this view's on-screen rectangle with strict bounds,
	 * so border pixels count as outside. For a view at (100, 200) sized 80 by 60, a touch at (150,
	 * 230) selects it and one at (100, 230) unselects it. A null event only clears the selection.
	 */
	public boolean touch(MotionEvent event) {
		if (event == null) {
			unselectAction();
		} else {
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			final int[] Xy = new int[2];
			this.getLocationOnScreen(Xy);
			if (X > Xy[0] && X < Xy[0] + this.getWidth() && Y > Xy[1]
					&& Y < Xy[1] + this.getHeight()) {
				selectAction();
				return true;
			} else {
				unselectAction();
				return false;
			}
		}
		return false;
	}

	public void run(ActionUnit actionUnit) {
		if (action != null)
			action.run(actionUnit);
	}

	/**
	 * Attaching goes through the layer's addAction, so the layer decides placement; ActionLayout
	 * calls this on every show.
	 */
	public void setLayer(ActionLayerInterface actionLayer) {
		actionLayer.addAction(this);
	}

	/**
	 * Makes the item tappable by itself: the touch listener mirrors the finger in the highlight,
	 * and the gesture detector calls run on a single tap. Returns this for chaining.
	 */
	public ActionItem setDefaultTouchEvent(final ActionUnit actionUnit) {
		this.setClickable(true);
		final GestureDetector d = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent arg0) {
					}

					@Override
					public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent arg0) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {
						run(actionUnit);
						return false;
					}

				});
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					selectAction();
				} else if (action == MotionEvent.ACTION_UP) {
					unselectAction();
				} else if (action == MotionEvent.ACTION_CANCEL) {
					unselectAction();
				} else if (action == MotionEvent.ACTION_MOVE) {
					// These are local coordinates, so a value below zero or beyond the view's size
					// means the pressed finger has left the item.
					final float x = event.getX();
					final float y = event.getY();
					if (x < 0 || x > view.getWidth() || y < 0
							|| y > view.getHeight()) {
						unselectAction();
					}
				}
				// Every event is forwarded so the detector can recognise the tap, and its result
				// becomes the listener's return value.
				return d.onTouchEvent(event);
			}
		});
		return this;
	}

	/**
	 * A weight above zero needs LinearLayout params to carry it; otherwise generic params are
	 * used. Sizes here are raw pixels and are not scaled.
	 */
	public ActionItem setSize(int width, int height, int weight) {
		if (weight > 0) {
			this.setLayoutParams(new LayoutParams(width, height, weight));
		} else {
			this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		}
		return this;
	}

	public ActionItem setIconSize(int width, int height) {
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
