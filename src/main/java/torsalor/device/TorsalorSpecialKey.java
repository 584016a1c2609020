package torsalor.device;

import android.view.KeyEvent;
import android.view.View;

import torsalor.core.browser.Browser;

/**
 * Hardware special keys (search, camera, focus) that a browser swallows instead of passing to pages.
 */
public class TorsalorSpecialKey {

	private static final int[] SPECIAL_KEYS = { KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_FOCUS };

	public static void disableAll(Browser browser) {
		browser.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				for (int key : SPECIAL_KEYS) {
					if (key == keyCode) return true;
				}
				return false;
			}
		});
	}
}
