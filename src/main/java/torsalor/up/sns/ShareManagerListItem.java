/*
 * Builds one reusable row of a share list: an avatar button, then a column with the nickname, a
 * group tag with a shortened name and last-seen text, and a direction arrow with a timestamp,
 * followed by a preview box on the right for the friend's latest share. The constructor builds the
 * views once, and setFriend rebinds them to a friend and its callbacks. Touch handling is the same
 * as FriendListItem: a highlight while pressed, a GestureDetector for taps and long presses, and a
 * fallback to ImageViewer for the cached photo. A tap here does not toggle any selection. The
 * preview's background marks incoming shares that have not been read, and it holds either the
 * message view or the first attachment's view.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.standard.UpFrame;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.UpRoundRectFrame;
import torsalor.up.standard.widget.UpRoundRectText;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.ImageButton;

public class ShareManagerListItem extends LinearLayout {
	
	private final UpLayout mUpLayout;
	/**
	 * Null when the friend has no photo. The click handlers and the cache callback read it at run
	 * time, so rebinding changes what they act on.
	 */
	private CachableImage mCachableImage = null;
	private final Bitmap mDefaultMan;
	private final Bitmap mDefaultWoman;
	
	/**
	 * Stored by setFriend. A null tap or avatar callback falls back to opening the cached photo,
	 * and a null long-press callback makes long presses do nothing.
	 */
	private Runnable runnable = null;
	private Runnable iconRunnable = null;
	private UpFrame.OnMotionEvent longPressRunnable = null;
	
	public final ImageButton icon;
	public final TextView nickname;
	public final UpRoundRectText group;
	public final TextView name;
	public final ImageView shareDirection;
	public final TextView time;
	public final TextView before;
	public final UpRoundRectFrame sharemessage;
	
	public ShareManagerListItem(final UpLayout upLayout, final Bitmap defaultMan, final Bitmap defaultWoman) {
		super(upLayout.getContext());
		
		final Context context = upLayout.getContext();
		mUpLayout = upLayout;
		mDefaultMan = defaultMan;
		mDefaultWoman = defaultWoman;
		// Paddings are scaled through UpActivity.scale here. Both the row and the text column
		// reuse these two values.
		final int outer = (int)UpActivity.scale(15);
		final int inner = (int)UpActivity.scale(10);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(outer, inner, outer, inner);
		setBackgroundColor(Color.WHITE);
		
		// An avatar click runs iconRunnable when it is set. Otherwise it opens the photo only once
		// a cache path exists. Exceptions are swallowed.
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
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(inner, 0, inner, 0);
		
		{
			final LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(HORIZONTAL);
			line1.setGravity(Gravity.CENTER_VERTICAL);
			nickname = new TextView(context);
			nickname.setTextColor(Color.DKGRAY);
			nickname.setBackgroundColor(Color.TRANSPARENT);
			nickname.setTextSize(16);
			nickname.setPadding(0, 0, inner, 0);
			// The nickname line wraps its content, so the weight has no spare width to share out.
			line1.addView(nickname, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1));
			layout.addView(line1, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		}
		
		{
			final LinearLayout line2 = new LinearLayout(context);
			line2.setBackgroundColor(Color.TRANSPARENT);
			line2.setOrientation(HORIZONTAL);
			line2.setPadding(0, 5, 0, 0);
			
			final Paint groupPaint = new Paint();
			groupPaint.setStyle(Paint.Style.FILL);
			groupPaint.setColor(Color.parseColor("#1D9E8B"));
			
			group = new UpRoundRectText(context);
			name = new TextView(context);
			name.setTextColor(Color.GRAY);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(12);
			name.setPadding(inner, 0, inner, 0);
			before = new TextView(context);
			before.setTextColor(Color.DKGRAY);
			before.setBackgroundColor(Color.TRANSPARENT);
			before.setTextSize(12);
			line2.addView(group, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			line2.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			line2.addView(before, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			layout.addView(line2, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		}
		
		{
			final LinearLayout line3 = new LinearLayout(context);
			line3.setBackgroundColor(Color.TRANSPARENT);
			line3.setOrientation(HORIZONTAL);
			line3.setPadding(0, 5, 0, 0);
			
			shareDirection = new ImageView(context);
			shareDirection.setBackgroundColor(Color.TRANSPARENT);
			shareDirection.setPadding(0, 0, inner, 0);
			
			time = new TextView(context);
			time.setTextColor(Color.DKGRAY);
			time.setBackgroundColor(Color.TRANSPARENT);
			time.setTextSize(10);
			time.setGravity(Gravity.CENTER_VERTICAL);
			
			// The direction arrow gets a fixed scaled box of 34 by 24, so goleft, goright and the
			// transparent placeholder all take the same space.
			line3.addView(shareDirection, new LayoutParams((int)UpActivity.scale(34),(int)UpActivity.scale(24)));
			line3.addView(time, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			layout.addView(line3, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		}
		
		// The preview box's children and colour are replaced on every setFriend call. It is added
		// last so that it sits at the right edge at its content's size.
		sharemessage = new UpRoundRectFrame(context);
		
		addView(icon, new LayoutParams((int)UpActivity.scale(96),(int)UpActivity.scale(96)));
		// Weight 1 makes the text column take the width that the avatar and the preview box leave
		// over.
		addView(layout, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		addView(sharemessage, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		// The detector's onDown returns false, so being clickable is what makes the view consume
		// ACTION_DOWN and keep receiving the rest of the gesture.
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
		    		// Coordinates are relative to the row, so a move past any edge clears the
		    		// highlight. Moving back inside does not restore it.
		    		if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
			    		setBackgroundColor(Color.TRANSPARENT);
			    		icon.setRoundRectColor(Color.WHITE);
		    		}
		    	} else if (action == MotionEvent.ACTION_CANCEL) {
		    		setBackgroundColor(Color.TRANSPARENT);
		    		icon.setRoundRectColor(Color.WHITE);
		    	}
		    	return gestureDetector.onTouchEvent(event);
			}
	    });
	}
	
	/**
	 * friend.name must not be null, because the shortening below calls length() on it. A return
	 * partway through the preview step leaves everything set before it in place.
	 */
	public void setFriend(final Friend friend, final Runnable iconRunnable, final Runnable newRunnable, final UpFrame.OnMotionEvent longPressRunnable, final int mode) {
		this.iconRunnable = iconRunnable;
		this.longPressRunnable = longPressRunnable;
		
		group.paint.setColor(friend.getGroupNameColor());
		group.setText(friend.getShortGroupName());
		group.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				// Dismisses any FriendManager dialog that is already open, which is held in the
				// static field, and then opens a new FriendManager for this friend's group.
				if (FriendManager.dialog != null) {FriendManager.dialog.dismiss();}
				new FriendManager(mUpLayout, friend.groupname);
			}
		});
		
		// A null or blank photo clears mCachableImage and shows the default avatar, where sex 1
		// gives the woman bitmap.
		if (friend.profile.photo == null || friend.profile.photo.trim().equals("")) {
			mCachableImage = null;
			icon.setImageBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
		} else {
			// OnCached may fire off the UI thread, so the avatar update is posted with
			// runOnUiThread.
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
			// Uses the cached bitmap if it is already available. On null, the default avatar stays
			// until OnCached fires.
			final Bitmap b = mCachableImage.getBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
			if (b != null) {
				icon.setImageBitmap(b);
			} else {
				icon.setImageBitmap(friend.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
			}
		}
		
		nickname.setText(friend.nickname);
		// Names shorter than 8 characters are shown whole. Otherwise the first 6 characters are
		// kept and "..." is added. For example, a 10-character name becomes 9 characters and a
		// 7-character one is unchanged.
		name.setText(friend.name.length()<8?friend.name:friend.name.substring(0, 6)+"...");
		
		runnable = newRunnable;
		
		final ShareContent lastShare = friend.getLastContent();
		// With no share, the box is emptied and given the neutral colour, the arrow becomes
		// transparent and the time is blanked. This clears whatever the previous friend left in
		// the row.
		if (lastShare == null) {
			final int bgColor = Color.parseColor("#F7F7F7");
			final ColorDrawable bgDrawable = new ColorDrawable(Color.TRANSPARENT);
			sharemessage.removeAllViews();
			sharemessage.paint.setColor(bgColor);
			shareDirection.setImageDrawable(bgDrawable);
			time.setText("");
		} else {
			final int bgColor;
			// The highlight colour is used only when the share came from someone else and its
			// status is not STATUS_READ. Outgoing shares and shares already read get the neutral
			// colour.
			if (lastShare.fromId.equals(mUpLayout.user.id) || lastShare.status == ShareContent.STATUS_READ) {
				bgColor = Color.parseColor("#F7F7F7");
			} else {
				bgColor = Color.parseColor("#DEBF96");
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// For an outgoing share, the goleft arrow is shown with the send time. For an incoming
			// share, the goright arrow is shown with toDate. Both are formatted to the second.
			if (lastShare.fromId.equals(mUpLayout.user.id)) {
				shareDirection.setImageResource(R.drawable.goleft);
				time.setText(simpleDateFormat.format(new Date(lastShare.fromDate)));
				
			} else {
				shareDirection.setImageResource(R.drawable.goright);
				time.setText(simpleDateFormat.format(new Date(lastShare.toDate)));
			}
			
			// The old preview is removed first because the row is reused for other friends.
			sharemessage.removeAllViews();
			sharemessage.paint.setColor(bgColor);
			
			final String message = lastShare.getMessage();
			// A non-blank message wins and is shown in a scaled 80 by 56 view. Otherwise the first
			// attachment is shown. With no attachments, the box stays empty but keeps its colour.
			if (message != null && !message.trim().equals("")) {
				sharemessage.addView(lastShare.getMessageView((int)UpActivity.scale(80), (int)UpActivity.scale(56), 10));
			} else {
				if (lastShare.attachments == null || lastShare.attachments.size()<=0) {
					return;
				} else {
					final ShareAttachment attachment = lastShare.attachments.get(0);
					if (attachment == null) {return;}
					// If building the attachment view throws, the exception is swallowed and the
					// box is left empty.
					try {
						sharemessage.addView(attachment.getView(mUpLayout, (int)UpActivity.scale(60), (int)UpActivity.scale(80), (int)UpActivity.scale(56), 10));
					} catch (Exception e) {}
				}
			}
		}
	}
}
