/*
 * Shows a floating copy of a dragged item, either a text label or a translucent icon, that follows
 * the finger inside an absolute layout. One of the two setMoving calls must come first, because it
 * stores the size that move uses to place the floating view and picks its look. A wider text copy
 * in mSign appears only in text mode, and hideIcon hides both views.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import torsalor.core.widget.LabelDiv;
import torsalor.natives.widget.AbsoluteLayout;
import torsalor.up.action.ActionIconInterface;

public class SimpleMovingIcon extends AbsoluteLayout implements ActionIconInterface {
	
	public static final float ADJUST_Y = 1.5f;//adjust yPosition
	
	private int mIconWidth = 0;
	private int mIconHeight = 0;
	private final LabelDiv mIcon = new LabelDiv(getContext());
	private final TextView mSign;
	
	public SimpleMovingIcon(Context context){
		super(context);
		mSign = new TextView(context);
		mSign.setBackgroundColor(Color.TRANSPARENT);
		mSign.setPadding(10, 10, 10, 10);
		mSign.setTextSize(14);
		mSign.setTextColor(Color.GRAY);
		mSign.setSingleLine(false);
		mSign.setVisibility(GONE);
		
		setBackgroundColor(Color.TRANSPARENT);
		// Starts at 1×1 in the corner until a setMoving call and move give it its real size and
		// position.
		addView(mIcon, new AbsoluteLayout.LayoutParams(1, 1, 0, 0));
		addView(mSign, new AbsoluteLayout.LayoutParams(-1, -2, 0, 0));
	}
	
	@Override
	public int getIconWidth() {
		return mIconWidth;
	}
	
	@Override
	public int getIconHeight() {
		return mIconHeight;
	}
	
	private int getNoticeBarHeight(){
		final Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
	
	@Override
	public void move(int x, int y) {
		final int iconX = x - mIconWidth / 2;
		// Centres the view horizontally on x and lifts it above y by two-thirds of its height,
		// then subtracts the visible frame's top offset. For example, height 60 at y 500 with a
		// 24-pixel offset puts its top at 436.
		final int iconY = y - Math.round(mIconHeight / ADJUST_Y) - getNoticeBarHeight();
		mIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(mIconWidth, mIconHeight, iconX, iconY));
	}
	
	@Override
	public void setMovingText(String text, int textWidth, int textHeight) {
		mIconWidth = textWidth;
		mIconHeight = textHeight;
		
		mIcon.setStyle("padding:4px;label-type:text;text-align:left;text-vertical-align:top;white-space:normal;" +
		"font-size:12;color:#888888;border-color:#444444;icon-visibility:hidden;background-color:transparent;");
		mIcon.mLabel.setText(text);
		mIcon.setVisibility(VISIBLE);
		
		mSign.setText(text);
		mSign.setVisibility(VISIBLE);
	}

	@Override
	public void setMovingIcon(Drawable icon, int iconWidth, int iconHeight) {
		mIconWidth = iconWidth;
		mIconHeight = iconHeight;
		
		mIcon.setStyle("padding:0;border-width:0;icon-url:;icon-visibility:visible;label-visibility:hidden;" +
		"icon-width:fillparent;icon-height:fillparent;background-color:transparent;");
		mIcon.mIcon.setImageDrawable(icon);
		// Alpha 192 of 255 leaves the dragged icon partly see-through.
		mIcon.mIcon.setAlpha(192);
		mIcon.setVisibility(VISIBLE);
		
		mSign.setText("");
		mSign.setVisibility(GONE);
	}

	@Override
	public void hideIcon() {
		mIcon.setVisibility(GONE);
		mSign.setVisibility(GONE);
	}
}
