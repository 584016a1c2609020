/*
 * Builds on-screen key pads from a list of rows of key codes and floats each one over the browser
 * in a popup window, one window per name. show parses the layout with KeyboardParameters.getKeys
 * and replaces any pad of the same name. It lays out one button row per layout row and places the
 * window after a post. Each button sends a key down on touch, and a key up on release or cancel,
 * through KeyboardParameters.sendKey. mKeyboards holds the open windows by name, and dismissAll
 * closes and forgets all of them.
 */
package torsalor.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * Named on-screen key pads floating over a browser; pressing a key sends its key events to the browser.
 */
public class TorsalorKeyboard {

	/**
	 * Width and height of each key in pixels, as given to LayoutParams.
	 */
	public static final int KEY_SIZE = 56;

	private final Browser mBrowser;
	/**
	 * Windows by pad name; a name maps to at most one window, because show removes and dismisses
	 * the old one first.
	 */
	private final HashMap<String, PopupWindow> mKeyboards = new HashMap<String, PopupWindow>();

	public TorsalorKeyboard(Browser browser) {
		mBrowser = browser;
	}

	/**
	 * Shows the pad "name" at the style's top/left with the style's icon-url as background; each key's
	 * image is theme + "/" + keyCode + ".png", or the key name when there is none.
	 */
	public void show(String name, String style, String keys, String theme) {
		final ArrayList<ArrayList<Integer>> rows = KeyboardParameters.getKeys(keys);
		// A blank layout leaves any pad already shown under this name in place.
		if (rows == null) return;
		final PopupWindow old = mKeyboards.remove(name);
		if (old != null) old.dismiss();
		final Context context = mBrowser.getContext();
		final StyleSheet styleSheet = new StyleSheet(context).parseStyle(style);
		final LinearLayout pad = new LinearLayout(context);
		pad.setOrientation(LinearLayout.VERTICAL);
		final String icon = styleSheet.get("icon-url");
		if (icon != null) pad.setBackgroundDrawable(TorsalorDrawable.getDrawable(mBrowser, icon));
		for (ArrayList<Integer> row : rows) {
			if (row == null) continue;
			final LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			for (Integer code : row) {
				// Codes that failed to parse were dropped by getKeys, so "19,x,20" gives a row of
				// two keys.
				line.addView(createKey(context, code, theme), new LinearLayout.LayoutParams(KEY_SIZE, KEY_SIZE));
			}
			pad.addView(line);
		}
		final PopupWindow window = new PopupWindow(pad, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		window.setTouchable(true);
		mKeyboards.put(name, window);
		final int left = styleSheet.getLeft();
		final int top = styleSheet.getTop();
		// posted, so the browser's window is attached before the pad is placed over it
		mBrowser.post(new Runnable() {
			@Override
			public void run() {
				// Skips the pad if show or dismissAll replaced or removed it before this ran, or
				// if the browser has no window to anchor to.
				if (mKeyboards.get(name) == window && mBrowser.getWindowToken() != null) {
					window.showAtLocation(mBrowser, Gravity.TOP | Gravity.LEFT, left, top);
				}
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	private View createKey(Context context, final int keyCode, String theme) {
		final Button key = new Button(context);
		// Without a theme, or without an image for this key, the button falls back to a text
		// label.
		final Drawable image = theme == null ? null : TorsalorDrawable.getDrawable(mBrowser, theme + "/" + keyCode + ".png");
		if (image != null) {
			key.setBackgroundDrawable(image);
		} else {
			// The KEYCODE_ prefix is stripped, e.g. key code 19 is labelled "DPAD_UP".
			key.setText(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", ""));
			key.setTextColor(Color.WHITE);
			// Semi-transparent dark grey behind the white label.
			key.setBackgroundColor(0x80404040);
		}
		key.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Moves are ignored, so sliding off a key keeps it held until the finger lifts or
				// the gesture is cancelled.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					KeyboardParameters.sendKey(mBrowser, keyCode, true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					KeyboardParameters.sendKey(mBrowser, keyCode, false);
					break;
				}
				// Every event is consumed, so the button's own click handling never runs.
				return true;
			}
		});
		return key;
	}

	public PopupWindow getKeyboard(String name) {
		return mKeyboards.get(name);
	}

	public void dismissAll() {
		for (PopupWindow window : mKeyboards.values()) {
			window.dismiss();
		}
		// Forgetting the windows also makes any pending post from show find no match, so it does
		// not reopen them.
		mKeyboards.clear();
	}
}
