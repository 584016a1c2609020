/*
 * Vertical list of tappable text rows, each an UpLineLayout with a "next" action icon and no
 * value, with an UpLine added between consecutive rows.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import torsalor.up.R;

public class UpListLayout extends LinearLayout {
  	
	public UpListLayout(Context context) {
		super(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
		
	}
	
	/**
	 * Resolves the string resource and passes it to the String overload.
	 */
	public void addLine(final int textId, final Runnable runnable) {
		addLine(this.getContext().getString(textId), runnable);
	}
	
	public void addLine(final String text, final Runnable runnable) {
		// An UpLine is added before every row except the first, so separators appear only between
		// rows.
		if (this.getChildCount() > 0) this.addView(new UpLine(this.getContext()));
		UpLineLayout layout = new UpLineLayout(this.getContext(), null, text, R.drawable.next, runnable);
		this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
}
