/*
 * Subclasses the platform AbsoluteLayout with only the context constructor and no behaviour of its
 * own.
 */
package torsalor.natives.widget;

import android.content.Context;

public class AbsoluteLayout extends android.widget.AbsoluteLayout {

	public AbsoluteLayout(Context context) {
		super(context);
	}
}
