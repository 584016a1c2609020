package torsalor.keyboard;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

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

	static void sendKey(View view, int keyCode, boolean down) {
		view.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}
}
