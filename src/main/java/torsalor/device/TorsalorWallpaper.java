/*
 * Binds a JavascriptObject to the given browser under the interface name "Wallpaper", adding no
 * members of its own.
 */
package torsalor.device;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorWallpaper extends JavascriptObject {

	public TorsalorWallpaper(Browser browser) {
		super(browser, "Wallpaper");
	}
}
