package torsalor.core.menu;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;

/**
 * Popup list of PopMenuItems over the browser's Activity; titled by the style's label
 * (or the title given), shown with show() (Browser.menu.open).
 */
public class PopMenu extends Dialog {

	private final LinearLayout mList;

	public PopMenu(Browser browser, String title, String style) {
		super(browser.getContext());
		final StyleSheet s = new StyleSheet(getContext()).parseStyle(style);
		setTitle(s.get("label") != null ? s.get("label") : title);
		setCanceledOnTouchOutside(true);
		mList = new LinearLayout(getContext());
		mList.setOrientation(LinearLayout.VERTICAL);
		// items default to dark text, so the list defaults to white
		mList.setBackgroundColor(s.getColor("background-color", Color.WHITE));
		final ScrollView scroll = new ScrollView(getContext());
		scroll.addView(mList, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void add(final PopMenuItem item) {
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (item.mRunnable != null) {
					item.mRunnable.run();
				}
			}
		});
		mList.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
