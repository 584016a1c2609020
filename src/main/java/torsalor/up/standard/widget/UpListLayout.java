/*
 * Stacks rows vertically with a one-pixel UpLine inserted before every row except the first, so
 * rows are separated but the list has no outer rules.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.up.R;

public class UpListLayout extends LinearLayout {
	
	public UpListLayout(Context context){
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * The int overload resolves a string resource id first.
	 */
	public void addLine(int title, Runnable runnable){addLine(getContext().getString(title), runnable);}	
	public void addLine(String title, Runnable runnable){
		if (this.getChildCount() > 0) {
			this.addView(new UpLine(getContext()));
		}
		UpLineLayout line;
		// A row without a runnable is a plain label; with one it gets the next icon and becomes
		// tappable.
		if (runnable == null) {
			line = new UpLineLayout(getContext(), null, title);
		} else {
			line = new UpLineLayout(getContext(), null, title, R.drawable.next, runnable);
		}
		this.addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(UpLineLayout line){
		if (this.getChildCount() > 0) {
			this.addView(new UpLine(getContext()));
		}
		this.addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

}
