/*
 * Builds a one-pixel horizontal rule across the parent's width, gray unless a color is given;
 * UpListLayout places one between its rows.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class UpLine extends FrameLayout {
	
	public UpLine(Context context){
		this(context, Color.GRAY);
	}
	
	public UpLine(Context context, int color){
		super(context);
		this.setBackgroundColor(color);		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
	}

}
