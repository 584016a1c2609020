/*
 * Contract for the floating layer that shows an icon or text under the pointer, moves it and hides
 * it.
 */
package torsalor.up.action;

import android.graphics.drawable.Drawable;

public interface ActionIconInterface {
	void hideIcon();
	void setMovingIcon(Drawable icon, int w, int h);
	void setMovingText(String text, int w, int h);
	void move(int x, int y);
	int getIconWidth();
	int getIconHeight();
}
