/*
 * Maps a Configuration orientation value to "portrait" or "landscape"; any other value gives
 * "undefined".
 */
package torsalor.core.application;

import android.content.res.Configuration;

public class TorsalorConfiguration {

	// Configuration.orientation as the name passed to pages
	public static String getOrientation(int orientation) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return "portrait";
		case Configuration.ORIENTATION_LANDSCAPE:
			return "landscape";
		default:
			return "undefined";
		}
	}
}
