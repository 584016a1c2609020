/*
 * A scrollable list of HTML text rows: a tap runs clickAction, and a long press opens an
 * ActionLayout overlay at the finger where dragging highlights an action and lifting runs it for
 * the pressed row. The ScrollView's interception hook, the gesture detector and each row's touch
 * listener share two pieces of state. currentItem is the row under the finger, and longPress is
 * non-null only while the overlay is open. The interception hook sees each event before the rows
 * do, so it opens, feeds and closes the overlay, while rows handle highlighting only outside
 * long-press mode.
 */
package torsalor.action;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Vibrator;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.up.UpActivity;
import torsalor.up.widget.CycleLayout;
import torsalor.up.widget.SimpleMovingIcon;
import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionLayout;
import torsalor.up.action.ActionUnit;

public class ActionListLayout extends FrameLayout {
	private final Context mContext;

	public static final int ANIMATION_DURATION = 250;

	private final ScrollView mContent;
	private final LinearLayout mLayout;

	private final GestureDetector mGestureDetector;

	public final ActionLayout actionCover;

	private PointF longPress = null;

	/**
	 * Receives the row's ActionUnit on a single tap; while it is null, taps do nothing.
	 */
	public ActionInterface clickAction = null;

	public ActionListLayout(Context context) {
		super(context);
		mContext = context;
		this.setBackgroundColor(0);

		mContent = new ScrollView(context) {
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// Masking strips the pointer index so that multi-touch events compare equal to
				// their base action codes.
				final int action = ev.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					// Not scroll.
					longPress = null;
				} else if ((action == MotionEvent.ACTION_POINTER_DOWN
						|| action == MotionEvent.ACTION_CANCEL) && longPress != null) {
					// Quit long press mode.
					longPress = null;
					// A second finger or a cancel while the overlay is open closes it through
					// run(null), without running any action.
					actionCover.run(null);
					currentItem.unselect();
					currentItem = null;
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (longPress != null) {
						// Move.
						actionCover.processMoveEvent(ev);
					}
				} else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_POINTER_UP) {
					// Cancel long press mode.
					if (longPress != null) {
						// On release the row is packaged as type 0 with its index, its rendered
						// text as both url and title, and no picture. longPress is cleared before
						// run, so later events see normal mode.
						final ActionUnit actionUnit = new ActionUnit();
						actionUnit.type = 0;
						actionUnit.index = currentItem.getIndex();
						actionUnit.url = currentItem.getText();
						actionUnit.title = currentItem.getText();
						actionUnit.pic = null;
						longPress = null;
						actionCover.run(actionUnit);
						currentItem.unselect();
						currentItem = null;
					}
				}
				// Outside long-press mode the ScrollView may claim the gesture for scrolling;
				// while an action is being chosen, its own interception is skipped and only the
				// detector's answer is returned.
				if (longPress == null) {
					return super.onInterceptTouchEvent(ev)
							|| mGestureDetector.onTouchEvent(ev);
				} else {
					return mGestureDetector.onTouchEvent(ev);
				}
			}
		};
		mContent.setBackgroundColor(0);

		mLayout = new LinearLayout(context);
		mLayout.setBackgroundColor(0);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mContent.addView(mLayout, new LinearLayout.LayoutParams(-1, -1));
		this.addView(mContent, new LinearLayout.LayoutParams(-1, -1));

		// The overlay uses a SimpleMovingIcon and a CycleLayout built with two 96-unit scaled
		// sizes. It is added last, so it draws over the list.
		actionCover = new ActionLayout(context, new SimpleMovingIcon(context),
				new CycleLayout(context, (int) UpActivity.scale(96),
						(int) UpActivity.scale(96), true));
		this.addView(actionCover, new LinearLayout.LayoutParams(-1, -1));

		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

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
			public void onLongPress(MotionEvent event) {
				// Long press mode.
				if(currentItem == null) return;
				final Vibrator vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrates for 50 ms as feedback, then opens the overlay at the raw screen point
				// with a 160 by 100 label showing the row text.
				vibrator.vibrate(50);
				longPress = new PointF();
				longPress.x = event.getRawX();
				longPress.y = event.getRawY();
				actionCover.show((int) longPress.x, (int) longPress.y,
						160, 100, currentItem.getText());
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
				// This fires from the interception hook, which Android calls before the row's
				// listener clears currentItem for the same release, so the pressed row is still
				// set here.
				final ActionUnit actionUnit = new ActionUnit();
				actionUnit.type = 0;
				actionUnit.index = currentItem.getIndex();
				actionUnit.url = currentItem.getText();
				actionUnit.title = currentItem.getText();
				actionUnit.pic = null;
				longPress = null;
				if(clickAction != null) clickAction.run(actionUnit);
				return false;
			}
		});

	}
	
	public void setClickAction(ActionInterface a) {
		clickAction = a;
	}

	public void addAction(ActionInterface a) {
		actionCover.addAction(a);
	}

	/**
	 * A null list returns without touching the existing rows, whereas the array overload clears
	 * them on null.
	 */
	public void setContent(ArrayList<String> values) {
		if (values != null) {
			final String[] Values = new String[values.size()];
			for (int i = 0; i < Values.length; i++) {
				Values[i] = values.get(i);
			}
			setContent(Values);
		} else {
			return;
		}
	}

	public void setContent(String[] values) {
		// Rows are rebuilt from scratch, and each one keeps its position as the index later
		// reported in the ActionUnit.
		mLayout.removeAllViews();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				mLayout.addView(new ActionListItem(mContext, values[i], i),
						new FrameLayout.LayoutParams(-1, -2));
			}
		}
	}

	/**
	 * The row slides out and is then hidden with GONE, but it stays a child of mLayout, so the
	 * other rows keep their child positions and stored indices.
	 */
	public void remove(int index) {
		ActionListItem item = (ActionListItem) mLayout.getChildAt(index);
		item.remove();
	}

	private ActionListItem currentItem = null;

	private class ActionListItem extends FrameLayout {

		private final int mIndex;
		private final TextView textView;

		private final static String SELECTED_BG = "#E3831D";

		public ActionListItem(Context context, String text, int index) {
			super(context);

			mIndex = index;

			this.setBackgroundColor(0);
			textView = new TextView(context);
			textView.setBackgroundColor(0);
			textView.setPadding(10, 10, 10, 10);
			textView.setTextSize(14);
			textView.setTextColor(0xffffffff);
			textView.setText(Html.fromHtml(text));

			this.setClickable(true);
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// This listener only manages the highlight and currentItem; returning false
					// lets the view's own touch handling run as well.
					final int action = event.getAction() & MotionEvent.ACTION_MASK;
					if (action == MotionEvent.ACTION_DOWN) {
						currentItem = ActionListItem.this;
						select();
					} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
						// Scroll.
						longPress = null;
						// Besides clearing the row, this closes any open overlay without running
						// an action.
						unselect();
						currentItem = null;
						actionCover.run(null);
					} else if (action == MotionEvent.ACTION_MOVE) {
						// While the overlay is open, the row keeps its highlight and currentItem
						// even after the finger leaves it, because the overlay needs the row on
						// release.
						if (longPress == null) {
							final float x = event.getX();
							final float y = event.getY();
							if (x < 0 || x > view.getWidth() || y < 0
									|| y > view.getHeight()) {
								unselect();
								currentItem = null;
							}
						}
					} else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						// In long-press mode the release is left to the interception hook, which
						// runs the chosen action and then clears the row itself.
						if (longPress == null) {
							unselect();
							currentItem = null;
						}
					}
					return false;
				}
			});
			this.addView(textView, new FrameLayout.LayoutParams(-1, -2));
		}

		private void select() {
			textView.setBackgroundColor(Color.parseColor(SELECTED_BG));
		}

		private void unselect() {
			textView.setBackgroundColor(0);
		}

		public String getText() {
			return textView.getText().toString();
		}

		public int getIndex() {
			return mIndex;
		}

		private final float translateX = 0f;

		protected void onDraw(Canvas canvas) {
			Matrix m = canvas.getMatrix();
			m.postTranslate(0, 0);
			canvas.setMatrix(m);
			super.onDraw(canvas);
		}

		public void remove() {
			animateRun(new Runnable() {
				@Override
				public void run() {
					ActionListItem.this
							.setVisibility(View.GONE);
				}
			}, 0, 1);
		}

		/**
		 * Offsets are fractions of the row's own width, so 0 to 1 slides it right by exactly its
		 * width over ANIMATION_DURATION ms. The callback runs once the animation ends.
		 */
		public void animateRun(final Runnable afterAnimation, float fromX,
				float toX) {
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, fromX,
					TranslateAnimation.RELATIVE_TO_SELF, toX,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(ANIMATION_DURATION);
			animation.setRepeatCount(0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					if (afterAnimation != null)
						afterAnimation.run();
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			this.startAnimation(animation);
		}
	}
}
