/*
 * Extends Div with an icon above a text label inside innerLayout, both centered by default.
 * setStyle first lets Div apply the box keys, then parses the same style again for the icon and
 * label keys. Like Div, it only touches keys that are present, and it keeps text alignment in
 * fields between calls.
 */
package torsalor.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * A Div holding an icon above a label; icon-* and label/text keys style the two parts.
 */
public class LabelDiv extends Div {

	public final ImageView mIcon;
	public final TextView mLabel;

	/**
	 * These are kept across calls so a style that sets only text-align or text-vertical-align
	 * keeps the other axis.
	 */
	private int mHorizontalGravity = Gravity.CENTER_HORIZONTAL;
	private int mVerticalGravity = Gravity.CENTER_VERTICAL;

	public LabelDiv(Context context) {
		super(context);
		innerLayout.setGravity(Gravity.CENTER);
		mIcon = new ImageView(context);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mLabel = new TextView(context);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mLabel.setGravity(Gravity.CENTER);
		innerLayout.addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		innerLayout.addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setStyle(String style) {
		super.setStyle(style);
		final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
		String v;
		if (s.get("icon-visibility") != null) {
			mIcon.setVisibility(s.getVisibility("icon-visibility"));
		}
		if (s.get("label-visibility") != null) {
			mLabel.setVisibility(s.getVisibility("label-visibility"));
		}
		// The params come from the constructor's addView, so the cast to LinearLayout params
		// holds.
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mIcon.getLayoutParams();
		if (s.get("icon-width") != null) {
			lp.width = s.getPx("icon-width", 0);
		}
		if (s.get("icon-height") != null) {
			lp.height = s.getPx("icon-height", 0);
			// Weight 1 lets a MATCH_PARENT icon share the height left over in the vertical
			// innerLayout; any other height drops the weight.
			lp.weight = lp.height == LayoutParams.MATCH_PARENT ? 1 : 0;
		}
		mIcon.setLayoutParams(lp);
		// An empty icon-url is ignored, and a drawable that fails to load leaves the previous icon
		// in place.
		if ((v = s.get("icon-url")) != null && !v.equals("")) {
			final Drawable icon = TorsalorDrawable.getDrawable(getContext(), null, v);
			if (icon != null) {
				mIcon.setImageDrawable(icon);
			}
		}
		if ((v = s.get("label")) != null) {
			mLabel.setText(v);
		}
		if (s.get("font-size") != null) {
			mLabel.setTextSize(s.getFloat("font-size", 14));
		}
		if (s.get("color") != null) {
			mLabel.setTextColor(s.getColor("color", Color.TRANSPARENT));
		}
		if ((v = s.get("white-space")) != null) {
			// Any value other than "nowrap" turns wrapping back on.
			mLabel.setSingleLine(v.equalsIgnoreCase("nowrap"));
		}
		if ((v = s.get("text-align")) != null) {
			// Unknown values fall back to centering, as text-vertical-align does below.
			mHorizontalGravity = v.equalsIgnoreCase("left") ? Gravity.LEFT : v.equalsIgnoreCase("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
		}
		if ((v = s.get("text-vertical-align")) != null) {
			mVerticalGravity = v.equalsIgnoreCase("top") ? Gravity.TOP : v.equalsIgnoreCase("bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
		}
		mLabel.setGravity(mHorizontalGravity | mVerticalGravity);
		// a label without icon takes the whole box so that vertical alignment applies
		final LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) mLabel.getLayoutParams();
		// This reads the icon's visibility after icon-visibility was applied above, so that step
		// must stay before this one.
		labelParams.height = mIcon.getVisibility() == GONE ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
		mLabel.setLayoutParams(labelParams);
	}
}
