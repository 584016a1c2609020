/*
 * Contract for the floating marker that follows the finger, showing text or a drawable until it is
 * hidden.
 */
package torsalor.action;

import android.graphics.drawable.Drawable;

public interface ActionIconInterface {
	public int getIconWidth();
	public int getIconHeight();
	public void move(int left, int top);
	public void setMovingText(String text, int w, int h);
	public void setMovingIcon(Drawable d, int w, int h);
	public void hideIcon();
}
