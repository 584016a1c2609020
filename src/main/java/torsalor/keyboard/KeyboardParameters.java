package torsalor.keyboard;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Key layouts are written as rows of key codes: "19,20;21,22" is two rows of two keys.
 */
public class KeyboardParameters {

	public static ArrayList<ArrayList<Integer>> getKeys(String keys) {
		if (keys == null || keys.trim().length() == 0) return null;
		final ArrayList<ArrayList<Integer>> rows = new ArrayList<ArrayList<Integer>>();
		for (String row : keys.split(";")) {
			final ArrayList<Integer> codes = new ArrayList<Integer>();
			for (String code : row.split(",")) {
				try {
					codes.add(Integer.valueOf(code.trim()));
				} catch (NumberFormatException e) {
					// not a key code: skipped
				}
			}
			rows.add(codes);
		}
		return rows;
	}

	/**
	 * "top:0;left:10;icon-url:file:///a.png;" as a map; each value runs to the next ';'.
	 */
	static HashMap<String, String> getStyle(String style) {
		final HashMap<String, String> map = new HashMap<String, String>();
		if (style == null) return map;
		for (String item : style.split(";")) {
			final int colon = item.indexOf(':');
			if (colon > 0) map.put(item.substring(0, colon).trim().toLowerCase(), item.substring(colon + 1).trim());
		}
		return map;
	}

	static int getInt(HashMap<String, String> style, String key) {
		try {
			return Integer.parseInt(style.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	static void sendKey(View view, int keyCode, boolean down) {
		view.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}
}
