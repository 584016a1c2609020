/*
 * A full-screen panel dialog that lays out a list of actions in a three-column grid and runs the
 * tapped one with a shared ActionUnit. All the work happens in the constructor. Each action view
 * gets a highlight touch listener and a tap detector and is moved into the table. The assembled
 * layout is then set and shown, and only after that are the window attributes adjusted.
 */
package torsalor.action;

import android.app.Dialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import torsalor.up.widget.Table;
import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionUnit;

public class ActionTableDialog extends Dialog {

	public ActionTableDialog(Context context,
			final ArrayList<ActionInterface> mMenu, final ActionUnit actionUnit) {
		super(context, android.R.style.Theme_Panel);

		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(0);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setPadding(40, 40, 40, 40);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		// Using size/3 + 1 rows always leaves room: 7 actions need 3 rows, and 6 actions also get
		// 3, leaving the last row empty. Cell i goes to row i/3 and column i%3, so action 4 lands
		// at row 1, column 1.
		Table mTable = new Table(context, (mMenu.size() / 3) + 1, 3);
		for (int i = 0; i < mMenu.size(); i++) {
			final ActionInterface action = mMenu.get(i);
			// Each action must be a View to be placed. Its touch listener is replaced here, so any
			// default listener set earlier no longer applies inside this dialog.
			final View view = (View) action;
			view.setClickable(true);
			final GestureDetector d = new GestureDetector(
					new GestureDetector.OnGestureListener() {

						@Override
						public boolean onDown(MotionEvent arg0) {
							return false;
						}

						@Override
						public boolean onFling(MotionEvent arg0,
								MotionEvent arg1, float arg2, float arg3) {
							return false;
						}

						@Override
						public void onLongPress(MotionEvent arg0) {
						}

						@Override
						public boolean onScroll(MotionEvent arg0,
								MotionEvent arg1, float arg2, float arg3) {
							return false;
						}

						@Override
						public void onShowPress(MotionEvent arg0) {
						}

						@Override
						public boolean onSingleTapUp(MotionEvent arg0) {
							// The panel is dismissed first, and then the action runs with the unit
							// given to the constructor.
							ActionTableDialog.this.dismiss();
							action.run(actionUnit);
							return false;
						}

					});
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					final int action2 = event.getAction();
					if (action2 == MotionEvent.ACTION_DOWN) {
						action.selectAction();
					} else if (action2 == MotionEvent.ACTION_UP) {
						action.unselectAction();
					} else if (action2 == MotionEvent.ACTION_MOVE) {
						final float x = event.getX();
						final float y = event.getY();
						if (x < 0 || x > view.getWidth() || y < 0
								|| y > view.getHeight()) {
							action.unselectAction();
						}
					} else if (action2 == MotionEvent.ACTION_CANCEL) {
						action.unselectAction();
					}
					return d.onTouchEvent(event);
				}
			});
			view.setSoundEffectsEnabled(true);
			// A view can have only one parent, so it is detached from wherever it was last shown,
			// such as an earlier dialog, before it joins the table.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			mTable.setCell(view, i / 3, i % 3);
		}
		mLinearLayout.addView(mTable, new LinearLayout.LayoutParams(-2, -2));

		final ScrollView body = new ScrollView(context);
		body.setBackgroundColor(0);
		body.addView(mLinearLayout);

		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(0xff000000);
		layout.setGravity(Gravity.CENTER);
		layout.addView(body, new LinearLayout.LayoutParams(-2, -2));

		final Window window = this.getWindow();
		// requestFeature must be called before setContentView, so the title is removed first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout, new LinearLayout.LayoutParams(-1, -1));
		// Attributes are applied after show and override the theme's window so it fills the
		// screen, centred, at 90% opacity.
		this.show();

		final WindowManager.LayoutParams params = window.getAttributes();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		params.windowAnimations = android.R.style.Animation_Dialog;
		params.alpha = 0.9f;
		params.gravity = Gravity.CENTER;
		params.width = -1;
		params.height = -1;
		window.setAttributes(params);
	}
}
