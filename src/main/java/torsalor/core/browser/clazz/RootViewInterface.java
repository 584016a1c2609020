package torsalor.core.browser.clazz;

import android.graphics.Rect;
import android.view.View;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;

/**
 * The root view that holds a Browser and the areas around it.
 */
public interface RootViewInterface {

	View getView();

	Browser getBrowser();

	Rect getRect();

	void addChild(String position, int index, View child);

	void removeChild(String position, View child);

	void startAnimation(String animation);

	void stopAnimation();

	void setStyle(String style);

	String getStyle(String key);

	StyleSheet getStyleSheet();
}
