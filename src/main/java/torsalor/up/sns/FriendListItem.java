/*
 * Builds one reusable row of a friend list: an avatar button, then a column with nickname, grade
 * and property, a group tag, name and last-seen text, a one-line slogan, and an optional selection
 * mark. The constructor builds the view tree once, and setFriend rebinds it to a friend, its
 * callbacks and a display mode, so the same row can show different friends in turn. The touch
 * listener highlights the row while it is pressed and passes every event to a GestureDetector,
 * whose tap and long-press handlers run the callbacks stored by setFriend. When no tap or avatar
 * callback is set, the cached profile photo opens in ImageViewer instead. Each tap also flips the
 * `selected` flag.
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

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.standard.UpFrame;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpRoundRectText;
import torsalor.up.storage.Friend;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.ImageButton;

public class FriendListItem extends LinearLayout {
	
	private final UpLayout mUpLayout;
	/**
	 * Null when the bound friend has no photo. The avatar handler, the tap handler and the cache
	 * callback all read this field at run time, so a later setFriend call changes the image that
	 * earlier callbacks act on.
	 */
	private CachableImage mCachableImage = null;
	private final Bitmap mDefaultMan;
	private final Bitmap mDefaultWoman;
	private final Bitmap mSelectedIcon;
	private final Bitmap mUnselectedIcon;
	
	/**
	 * Set by setFriend. A null tap or avatar callback makes that gesture open the cached photo
	 * instead, and a null long-press callback makes long presses do nothing.
	 */
	private Runnable runnable = null;
	private Runnable iconRunnable = null;
	private UpFrame.OnMotionEvent longPressRunnable = null;
	
	public final ImageButton icon;
	public final TextView nickname;
	public final UpRoundRectText group;
	public final TextView name;
	public final ImageView gradeIcon;
	public final TextView grade;
	public final ImageView propertyIcon;
	public final TextView property;
	public final TextView before;
	public final TextView slogan;
	public final ImageView selectionIcon;
	
	/**
	 * Flipped on every single tap before the tap callback runs, whatever the mode is. It is shown
	 * only through selectionIcon, which is visible only in MODE_SELECTION.
	 */
	public boolean selected = false;
	/**
	 * Display modes that setFriend compares against. Any other value leaves each optional view's
	 * visibility as the previous bind left it.
	 */
	public static int MODE_NORMAL = 0;
	public static int MODE_SIMPLE = 1;
	public static int MODE_SELECTION = 2;
	
	/**
	 * The two default avatars are picked by profile.sex, where 1 selects the woman bitmap and any
	 * other value selects the man bitmap. The selected and unselected bitmaps are swapped in by
	 * setSelected. Paddings here are raw pixels, and only the avatar size goes through
	 * UpActivity.scale.
	 */
	public FriendListItem(final UpLayout upLayout, final Bitmap defaultMan, final Bitmap defaultWoman, final Bitmap selectedIcon, final Bitmap unselectedIcon) {
		super(upLayout.getContext());
		
		final Context context = upLayout.getContext();
		mUpLayout = upLayout;
		mDefaultMan = defaultMan;
		mDefaultWoman = defaultWoman;
		mSelectedIcon = selectedIcon;
		mUnselectedIcon = unselectedIcon;
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(15, 10, 15, 10);
		setBackgroundColor(Color.WHITE);
		
		// An avatar click runs iconRunnable when it is set. Otherwise it opens the photo only once
		// the image has a cache path. Exceptions are swallowed, so a failing callback or viewer
		// leaves the row unchanged.
		icon = new ImageButton(context, R.drawable.man, new Runnable() {
			public void run() {
				try {
					if (iconRunnable != null) {
						iconRunnable.run();
					} else {
						if ((mCachableImage == null)) {return;}
						final String photoPath = mCachableImage.getCachePath();
						if (photoPath != null) {
							ImageViewer.view(mUpLayout, photoPath);
						}
					}
				} catch (Exception e) {}
			}
		});
		icon.setRoundRectColor(Color.WHITE);
		addView(icon, new LayoutParams((int)UpActivity.scale(96),(int)UpActivity.scale(96)));
				
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 0, 10, 0);
				
		final LinearLayout line1 = new LinearLayout(context);
		line1.setBackgroundColor(Color.TRANSPARENT);
		line1.setOrientation(HORIZONTAL);
		
		nickname = new TextView(context);
		nickname.setTextColor(Color.DKGRAY);
		nickname.setBackgroundColor(Color.TRANSPARENT);
		nickname.setTextSize(16);
		nickname.setPadding(0, 0, 10, 0);
		
		gradeIcon = new ImageView(context);
		gradeIcon.setImageResource(R.drawable.grade);
		
		grade = new TextView(context);
		grade.setTextColor(Color.DKGRAY);
		grade.setBackgroundColor(Color.TRANSPARENT);
		grade.setTextSize(12);
		grade.setGravity(Gravity.CENTER_VERTICAL);
		grade.setPadding(0, 0, 10, 0);
		
		propertyIcon = new ImageView(context);
		propertyIcon.setImageResource(R.drawable.money);
		
		property = new TextView(context);
		property.setTextColor(Color.DKGRAY);
		property.setBackgroundColor(Color.TRANSPARENT);
		property.setTextSize(12);
		property.setGravity(Gravity.CENTER_VERTICAL);
		
		// Starts hidden and showing the unselected bitmap. setFriend makes it visible only in
		// MODE_SELECTION.
		selectionIcon = new ImageView(context);
		selectionIcon.setImageBitmap(unselectedIcon);
		selectionIcon.setVisibility(GONE);

		// Weight 1 lets the nickname take the leftover width, which pushes the grade, property and
		// selection views to the right end of the line.
		line1.addView(nickname, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		line1.addView(gradeIcon, new LayoutParams(32,32));
		line1.addView(grade, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		line1.addView(propertyIcon, new LayoutParams(32,32));
		line1.addView(property, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		line1.addView(selectionIcon, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		layout.addView(line1, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				
		final LinearLayout line2 = new LinearLayout(context);
		line2.setBackgroundColor(Color.TRANSPARENT);
		line2.setOrientation(HORIZONTAL);
		line2.setPadding(0, 5, 0, 0);
				
		group = new UpRoundRectText(context);
		
		name = new TextView(context);
		name.setTextColor(Color.GRAY);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(12);
		name.setPadding(10, 0, 10, 0);
		
		before = new TextView(context);
		before.setTextColor(Color.DKGRAY);
		before.setBackgroundColor(Color.TRANSPARENT);
		before.setTextSize(12);
		
		line2.addView(group, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		line2.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		line2.addView(before, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		layout.addView(line2, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				
		slogan = new TextView(context);
		slogan.setTextColor(Color.GRAY);
		slogan.setBackgroundColor(Color.TRANSPARENT);
		slogan.setTextSize(12);
		slogan.setSingleLine(true);
		slogan.setPadding(0, 5, 0, 0);
		layout.addView(slogan, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		addView(layout, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		
		// The detector's onDown returns false, so the view's own onTouchEvent has to consume
		// ACTION_DOWN. Being clickable makes it do that, which lets the later MOVE, UP and CANCEL
		// events reach the touch listener.
		setClickable(true);
		
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {return false;}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}

			@Override
			public void onLongPress(MotionEvent event) {
				if (longPressRunnable != null) {
					setBackgroundColor(Color.TRANSPARENT);
					icon.setRoundRectColor(Color.WHITE);
					postInvalidate();
					
					longPressRunnable.run(event);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}

			@Override
			public void onShowPress(MotionEvent e) {}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				setSelected(!selected);
				
				if (runnable != null) {
					runnable.run();
				} else {
					if ((mCachableImage == null)) {return false;}
					final String photoPath = mCachableImage.getCachePath();
					if (photoPath != null) {
						ImageViewer.view(mUpLayout, photoPath);
					}
				}
							
				return false;
			}
		});
		// Highlight the item while pressed and reset it once the touch ends or leaves the item
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	final int action = event.getAction();
		    	if (action == MotionEvent.ACTION_DOWN) {
		    		setBackgroundColor(UpLineLayout.SELECTED_COLOR);
		    		icon.setRoundRectColor(UpLineLayout.SELECTED_COLOR);
		    	} else if (action == MotionEvent.ACTION_UP) {
		    		setBackgroundColor(Color.TRANSPARENT);
		    		icon.setRoundRectColor(Color.WHITE);
		    	} else if (action == MotionEvent.ACTION_MOVE) {
		    		final float x = event.getX();
		    		final float y = event.getY();
		    		// Coordinates are relative to the row. For a row 480 wide, x = -3 or x = 490
		    		// clears the highlight. Moving back inside does not restore it, because only
		    		// ACTION_DOWN sets it.
		    		if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
			    		setBackgroundColor(Color.TRANSPARENT);
			    		icon.setRoundRectColor(Color.WHITE);
		    		}
		    	} else if (action == MotionEvent.ACTION_CANCEL) {
		    		setBackgroundColor(Color.TRANSPARENT);
		    		icon.setRoundRectColor(Color.WHITE);
		    	}
		    	// The detector sees every event, including the ones that only changed the
		    	// highlight, so that it can time long presses and recognise taps.
		    	return gestureDetector.onTouchEvent(event);
			}
	    });
	}
	
	/**
	 * Rebinds this row to a friend. The steps are: store the callbacks, set the avatar, set the
	 * texts and the group tag, shorten the slogan, and apply the mode's visibility. The `selected`
	 * flag is not reset here, so it carries over from the previous friend.
	 */
	public void setFriend(final FriendManager friendManager, final Friend friend, Runnable iconRunnable, Runnable newRunnable, UpFrame.OnMotionEvent longPressRunnable, int mode) {
		this.iconRunnable = iconRunnable;
		this.runnable = newRunnable;
		this.longPressRunnable = longPressRunnable;
		
		// A null or blank photo clears mCachableImage, which makes the photo fallback on tap and
		// avatar click do nothing.
		if (friend.profile.photo == null || friend.profile.photo.trim().equals("")) {
			mCachableImage = null;
			icon.setImageBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
		} else {
			// The OnCached callback may run off the UI thread, so it posts the bitmap update
			// through runOnUiThread. It is given the default avatar for the friend's sex.
			mCachableImage = new CachableImage(mUpLayout.getBrowser(), mUpLayout.user.id, null, null, friend.profile.photo, new CachableImage.OnCached() {
				public void run(String path, String url) {
					if (mCachableImage == null) {return;}
					((Activity)getContext()).runOnUiThread(new Runnable() {
						public void run() {
							try {
								Bitmap b = mCachableImage.getBitmap(friend.profile.sex == 1?mDefaultWoman:mDefaultMan);
								if (b != null) {
									icon.setImageBitmap(b);
								}
							} catch (Exception e) {}
						}
					});
				}
			});
			// Tries the image straight away, in case it is already cached. If this returns null,
			// the default avatar is shown until OnCached fires.
			final Bitmap b = mCachableImage.getBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
			if (b != null) {
				icon.setImageBitmap(b);
			} else {
				icon.setImageBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
			}
		}
		
		nickname.setText(friend.nickname);
		
		name.setText(friend.name);
		
		group.paint.setColor(friend.getGroupNameColor());
		group.setText(friend.getShortGroupName());
		// A tap on the group tag asks friendManager to switch to this friend's group. With a null
		// manager the tap does nothing.
		group.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				if (friendManager != null) {
					friendManager.setGroup(friend.groupname);	
				}
			}
		});
		
		if (friend.profile.slogan == null || friend.profile.slogan.trim().equals("")) {
			slogan.setText("");
		} else {
			String sloganText;
			// Slogans shorter than 18 characters are shown whole. Longer ones keep their first 16
			// characters plus "...". For example, a 20-character slogan becomes 19 characters,
			// while a 17-character one stays as it is.
			if (friend.profile.slogan.length() < 18) {
				sloganText = friend.profile.slogan;
			} else {
				sloganText = friend.profile.slogan.subSequence(0, 16)+"...";
			}
			slogan.setText(sloganText);
		}
		
		before.setText(friend.profile.getLastTime(getContext()));
		
		grade.setText(String.valueOf(friend.profile.grade));
		property.setText(String.valueOf(friend.profile.property));
		
		// NORMAL shows the grade, property and slogan. SIMPLE hides all of these. SELECTION hides
		// the grade and property but shows the slogan and the selection mark.
		if (mode == MODE_NORMAL) {
			gradeIcon.setVisibility(VISIBLE);
			grade.setVisibility(VISIBLE);
			propertyIcon.setVisibility(VISIBLE);
			property.setVisibility(VISIBLE);
			slogan.setVisibility(VISIBLE);
			selectionIcon.setVisibility(GONE);
		} else if (mode == MODE_SIMPLE) {
			gradeIcon.setVisibility(GONE);
			grade.setVisibility(GONE);
			propertyIcon.setVisibility(GONE);
			property.setVisibility(GONE);
			slogan.setVisibility(GONE);
			selectionIcon.setVisibility(GONE);
		} else if (mode == MODE_SELECTION) {
			gradeIcon.setVisibility(GONE);
			grade.setVisibility(GONE);
			propertyIcon.setVisibility(GONE);
			property.setVisibility(GONE);
			slogan.setVisibility(VISIBLE);
			selectionIcon.setVisibility(VISIBLE);
		}
	}

	/**
	 * Stores the flag and swaps the mark's bitmap on the UI thread, so it can be called from any
	 * thread. The posted Runnable reads `selected` when it runs, so two quick calls both show the
	 * last value. super is not called, so the View's own selected state is not changed.
	 */
	@Override
	public void setSelected(final boolean select) {
		selected = select;
		((Activity)getContext()).runOnUiThread(new Runnable() {
            public void run() {
            	selectionIcon.setImageBitmap(selected?mSelectedIcon:mUnselectedIcon);
            }
        });
	}
}
