/*
 * Builds a translucent panel pinned to the bottom of the cover. The panel holds an info text, a
 * button row with a link and a contents toggle, and a fixed-height scrolling index that starts
 * hidden. setInfo refills the text and shows the link only when an action is given. addIndexItem
 * appends numbered rows on the UI thread; each row runs its onSelect and then closes the index.
 * show, hide and isShowing only switch this view's visibility. getContext must be an Activity, or
 * the cast in addIndexItem throws.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpActivity;

/**
 * Overlay on a gallery: the current picture's name and description, an optional link, and an
 * index of all pictures. Touches outside the panel go to the gallery under it.
 */
public class GalleryMenuCover extends FrameLayout {
	
	/**
	 * Holds one index entry. The description may be null or blank, and then no text is shown for
	 * it.
	 */
	public static class IndexItem {
		final String name;
		final String description;
		final Runnable onSelect;
		public IndexItem(String name, String description, Runnable onSelect) {
			this.name = name;
			this.description = description;
			this.onSelect = onSelect;
		}
	}
	
	private final TextView info;
	private final TextView link;
	private final ScrollView indexScroller;
	private final LinearLayout index;
	/**
	 * Read when the link button is clicked, so setInfo can replace the action without rebuilding
	 * the button.
	 */
	private Runnable linkAction = null;
	
	public GalleryMenuCover(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		final int p = (int) UpActivity.scale(10);
		final LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.parseColor("#CC000000"));
		panel.setPadding(p, p, p, p);
		// Clickable, so taps on the panel's empty areas stop at the panel instead of reaching the
		// view below.
		panel.setClickable(true);
		
		info = new TextView(context);
		info.setTextColor(Color.WHITE);
		info.setTextSize(16);
		panel.addView(info);
		
		final LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.RIGHT);
		link = getButton(context, R.string.link, new Runnable() {
			@Override
			public void run() {
				// The null check keeps a click harmless while no action is set.
				if (linkAction != null) linkAction.run();
			}
		});
		link.setVisibility(View.GONE);
		buttons.addView(link);
		buttons.addView(getButton(context, R.string.tableofcontents, new Runnable() {
			@Override
			public void run() {
				// Each tap flips the index between visible and gone.
				indexScroller.setVisibility(indexScroller.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}));
		panel.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		index = new LinearLayout(context);
		index.setOrientation(LinearLayout.VERTICAL);
		indexScroller = new ScrollView(context);
		indexScroller.addView(index);
		// Hidden until the contents button is first pressed.
		indexScroller.setVisibility(View.GONE);
		panel.addView(indexScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) UpActivity.scale(240)));
		
		// WRAP_CONTENT height with bottom gravity keeps the panel at the foot of the cover and
		// leaves the area above it free.
		addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
	
	private static TextView getButton(Context context, int label, final Runnable runnable) {
		final TextView button = new TextView(context);
		button.setText(label);
		button.setTextColor(Color.parseColor("#3FA5D6"));
		button.setTextSize(16);
		final int p = (int) UpActivity.scale(10);
		button.setPadding(p, p, p, p);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runnable.run();
			}
		});
		return button;
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	/**
	 * A null linkAction hides the link button.
	 */
	public void setInfo(String name, String description, Runnable linkAction) {
		this.linkAction = linkAction;
		// A null name becomes empty text. With name "A", a description of "  " gives "A", while
		// "B" gives "A" and "B" on two lines.
		info.setText((name == null ? "" : name) + (description == null || description.trim().equals("") ? "" : "\n" + description));
		link.setVisibility(linkAction == null ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * May be called from any thread; the row is added on the UI thread.
	 */
	public void addIndexItem(final IndexItem item) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reuses the button styling. The link label set here is overwritten by setText
				// below.
				final TextView row = getButton(getContext(), R.string.link, new Runnable() {
					@Override
					public void run() {
						item.onSelect.run();
						// Closes the index once the entry has been selected.
						indexScroller.setVisibility(View.GONE);
					}
				});
				row.setTextColor(Color.WHITE);
				// The number comes from the current row count, so the first row reads "1. name",
				// and a description adds " - description". Rows are numbered in the order the
				// posted runnables run.
				row.setText((index.getChildCount() + 1) + ". " + item.name + (item.description == null || item.description.trim().equals("") ? "" : " - " + item.description));
				index.addView(row);
			}
		});
	}
	
}
