/*
 * Shows one phone contact as a selectable row, with the name and a selection icon on the first
 * line and the number on the second. A touch listener highlights the row while a finger is down
 * inside it and passes every event to a GestureDetector. On a single tap, the detector flips
 * selected, swaps the icon and then runs the callback given to setContact. setContact only sets
 * the text and the callback, so a reused row keeps its earlier selection until setSelected is
 * called.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.UpLayout;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.widget.Contacts;

public class PhoneContactListItem extends LinearLayout {

	public final TextView name;
	public final TextView phonenumber;
	/**
	 * Shows one of the two caller-supplied bitmaps, depending on selected.
	 */
	public final ImageView selectionIcon;
	
	private Runnable runnable = null;
	/**
	 * Public so list owners can read it; setting it through setSelected keeps the icon in step.
	 */
	public boolean selected = false;
	private final Bitmap mSelectedIcon;
	private final Bitmap mUnselectedIcon;

	public PhoneContactListItem(UpLayout upLayout, Bitmap selectedIcon, Bitmap unselectedIcon) {
		super(upLayout.getContext());
		final Context context = upLayout.getContext();
		mSelectedIcon = selectedIcon;
		mUnselectedIcon = unselectedIcon;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(15, 10, 15, 10);
		setBackgroundColor(Color.WHITE);

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 0, 10, 0);

		LinearLayout line1 = new LinearLayout(context);
		line1.setBackgroundColor(Color.TRANSPARENT);
		line1.setOrientation(LinearLayout.HORIZONTAL);
		
		name = new TextView(context);
		name.setTextColor(Color.DKGRAY);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setPadding(0, 0, 10, 0);
		
		selectionIcon = new ImageView(context);
		selectionIcon.setImageBitmap(mUnselectedIcon);
		
		// Weight 1 lets the name take the spare width, which pushes the icon to the right edge.
		line1.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		line1.addView(selectionIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layout.addView(line1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout line2 = new LinearLayout(context);
		line2.setBackgroundColor(Color.TRANSPARENT);
		line2.setOrientation(LinearLayout.HORIZONTAL);
		line2.setPadding(0, 0, 0, 0);
		
		phonenumber = new TextView(context);
		phonenumber.setTextColor(Color.GRAY);
		phonenumber.setBackgroundColor(Color.TRANSPARENT);
		phonenumber.setTextSize(12);
		phonenumber.setPadding(0, 0, 10, 0);
		
		line2.addView(phonenumber, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layout.addView(line2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		setClickable(true);
		// Only single taps are acted on; the other gesture callbacks do nothing and return false.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent event) {
				return false;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			public void onLongPress(MotionEvent event) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onShowPress(MotionEvent event) {
			}

			// The selection is toggled before the callback runs, so the callback sees the new
			// state.
			public boolean onSingleTapUp(MotionEvent event) {
				setSelected(!selected);
				if (runnable != null) {
					runnable.run();
				}
				return false;
			}
		});
		
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// The highlight appears on press; release, cancel or a move out of bounds sets
					// the background to transparent.
					setBackgroundColor(UpLineLayout.SELECTED_COLOR);
				} else if (action == MotionEvent.ACTION_UP) {
					setBackgroundColor(Color.TRANSPARENT);
				} else if (action == MotionEvent.ACTION_MOVE) {
					float x = event.getX();
					float y = event.getY();
					// A move counts as out of bounds when x leaves 0..width or y leaves 0..height
					// of the row.
					if (x<0 || x>view.getWidth() || y<0 || y>view.getHeight()) {
						setBackgroundColor(Color.TRANSPARENT);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					setBackgroundColor(Color.TRANSPARENT);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	public void setContact(Contacts.Contact contact, Runnable runnable) {
		this.runnable = runnable;
		name.setText(contact.name);
		phonenumber.setText(contact.phonenumber);
	}
	
	/**
	 * View's own setSelected is not called, so only the field and the icon change. The icon is
	 * updated through runOnUiThread, which requires the context to be an Activity.
	 */
	@Override
	public void setSelected(boolean select) {
		selected = select;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				selectionIcon.setImageBitmap(selected?mSelectedIcon:mUnselectedIcon);
			}
		});
	}
}
