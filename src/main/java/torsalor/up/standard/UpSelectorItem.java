/*
 * One row for a selector list: a square icon, a white title over an optional light-grey subtitle
 * and, when built as selectable, a trailing selected/unselected marker. set() fills all parts at
 * once and keeps the values in public fields, so code holding the row can read back what it shows.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;

public class UpSelectorItem extends LinearLayout {
	
	private final ImageView iconView;
	/**
	 * text holds the title and text2 the subtitle.
	 */
	private final TextView text, text2;
	private final ImageView selectionView;
	
	public UpSelectorItem(Context context, boolean selectable) {
		super(context);		
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		int padding = (int)UpActivity.scale(10);
		this.setPadding(padding, padding, padding, padding);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		iconView = new ImageView(context);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(iconView, new LinearLayout.LayoutParams((int)UpActivity.scale(72), (int)UpActivity.scale(72)));
		
		LinearLayout centerLayout = new LinearLayout(context);
		centerLayout.setBackgroundColor(Color.TRANSPARENT);
		centerLayout.setOrientation(LinearLayout.VERTICAL);
		text = new TextView(context);
	    text.setBackgroundColor(Color.TRANSPARENT);
	    text.setSingleLine(false);
	    text.setTextSize(16);
	    text.setTextColor(Color.WHITE);
	    centerLayout.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    text2 = new TextView(context);
	    text2.setBackgroundColor(Color.TRANSPARENT);
	    text2.setSingleLine(false);
	    text2.setTextSize(14);
	    text2.setTextColor(Color.LTGRAY);
	    centerLayout.addView(text2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(centerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		// Selectable rows pad the text column on both sides to leave room for the marker; other
		// rows pad only the left.
		if (selectable) {
			centerLayout.setPadding(padding, 0, padding, 0);
			selectionView = new ImageView(context);
			selectionView.setImageResource(R.drawable.unselected);
			this.addView(selectionView, new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(48)));
		} else {
			centerLayout.setPadding(padding, 0, 0, 0);
			selectionView = null;
		}
		
	}
	
	/**
	 * Last values passed to set(), nulls included, even when a null left the shown view unchanged.
	 */
	public Drawable mIcon = null;
	public String mTitle = null;
	public String mSubTitle = null;
	
	/**
	 * Wraps the bitmap in a BitmapDrawable and passes it to the Drawable overload.
	 */
	public void set(final Bitmap icon, final String title, final String subTitle, final boolean selected) {
		set(new BitmapDrawable(icon), title, subTitle, selected);
	}
	
	public void set(final Drawable icon, final String title, final String subTitle, final boolean selected) {
		mIcon = icon;
		mTitle = title;
		mSubTitle = subTitle;
		// Sets the view's own selected state as well as the marker image below.
		this.setSelected(selected);
		// A null icon or title keeps whatever the view showed before, while a null subtitle hides
		// the subtitle line entirely.
		if (icon != null) iconView.setImageDrawable(icon);
		if (title != null) text.setText(title);
		if (subTitle != null) {
			text2.setVisibility(View.VISIBLE);
			text2.setText(subTitle);
		} else {
			text2.setVisibility(View.GONE);
		}
		// Non-selectable rows have no marker, so only the view's selected state records the
		// choice.
		if(selectionView != null) {
			selectionView.setImageResource(selected ? R.drawable.selected : R.drawable.unselected);
		}
	}
	
}
