/*
 * Builds a panel of link buttons laid out four per row in a Table. Each button loads a fixed
 * address into the browser of the given UpLayout when tapped. The constructor takes the list from
 * getActions and wraps every item in a touch listener that drives its pressed look. It also feeds
 * a GestureDetector that fires the item's action on a single tap, then places the item by its
 * index. The getLinkItem overloads resolve resource ids into a drawable and a title before the
 * Drawable-based overload creates the ActionItem with its press styling.
 */
package torsalor.up.browser;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionRunnable;
import torsalor.up.action.ActionUnit;
import torsalor.up.widget.Table;

public class BrowserMenu extends FrameLayout {
	
	/**
	 * Icon width and height are passed unscaled, while the item width and height below go through
	 * UpActivity.scale.
	 */
	public static final int ICON_SIZE = 48;
	public static final int ITEM_WIDTH = (int) UpActivity.scale(108);
	public static final int ITEM_HEIGHT = (int) UpActivity.scale(96);
	
	public BrowserMenu(final UpLayout upLayout) {
		super(upLayout.getContext());
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(5), (int) UpActivity.scale(15), (int) UpActivity.scale(5));
		final ArrayList<ActionInterface> items = getActions(upLayout);
		// Rows are size / 4 + 1, so the twelve items from getActions give a table of 4 rows by 4
		// columns.
		final Table table = new Table(upLayout.getContext(), items.size() / 4 + 1, 4);
		for (int i = 0; i < items.size(); i++) {
			final ActionInterface action = items.get(i);
			// The cast assumes each action is also a View; getActions only returns ActionItem
			// instances built by getLinkItem.
			final View item = (View)action;
			// A clickable view's own touch handling consumes ACTION_DOWN when the listener returns
			// false, so the later MOVE and UP events still reach the listener.
			item.setClickable(true);
			final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}
				@Override
				public void onLongPress(MotionEvent e) {}
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}
				@Override
				public void onShowPress(MotionEvent e) {}
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Runs the item's load with a null unit; the runnable built in getLinkItem
					// ignores its argument.
					action.run(null);
					return false;
				}
			});
			item.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the pressed look is handled here; the tap itself is recognised by the
					// GestureDetector fed at the end.
					final int eventAction = event.getAction();
					if (eventAction == MotionEvent.ACTION_DOWN) {
						action.selectAction();
					}
					else if (eventAction == MotionEvent.ACTION_UP) {
						action.unselectAction();
					}
					else if (eventAction == MotionEvent.ACTION_MOVE) {
						final float x = event.getX();
						final float y = event.getY();
						// Coordinates are relative to the view, so dragging outside its bounds
						// clears the pressed look, and moving back in does not restore it.
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							action.unselectAction();
						}
					}
					else if (eventAction == MotionEvent.ACTION_CANCEL) {
						action.unselectAction();
					}
					// Every event goes to the detector so it can recognise the tap from the DOWN
					// and UP pair.
					return gestureDetector.onTouchEvent(event);
				}
	        });
			item.setSoundEffectsEnabled(true);
			// Item i lands at row i / 4, column i % 4; for example, the sixth item (i = 5) sits at
			// row 1, column 1.
			table.setCell(item, i / 4, i % 4);
		}
		this.addView(table, new LinearLayout.LayoutParams(-1, -1));
	}
	
	/**
	 * List order is grid order, so inserting an entry shifts every later item one cell along.
	 */
	private static ArrayList<ActionInterface> getActions(UpLayout upLayout) {
		final ArrayList<ActionInterface> result = new ArrayList<ActionInterface>();
		result.add(getLinkItem(upLayout, R.drawable.favicon, R.string.address, "torsalor:upnavigation"));
		result.add(getLinkItem(upLayout, R.drawable.sites, R.string.navigation, "http://up.portal.example/sites/index.php"));
		result.add(getLinkItem(upLayout, R.drawable.apps, R.string.appnavigation, "http://up.portal.example/apps/index.php"));
		result.add(getLinkItem(upLayout, R.drawable.history, R.string.history, "torsalor:uphistory"));
		result.add(getLinkItem(upLayout, R.drawable.friend, R.string.friendmanager, "torsalor:upfriends"));
		result.add(getLinkItem(upLayout, R.drawable.share, R.string.sharemanager, "upshare://"));
		result.add(getLinkItem(upLayout, R.drawable.snapshot, R.string.snapshot, "torsalor:upsnapshotmanager"));
		result.add(getLinkItem(upLayout, R.drawable.file_folder, R.string.file, "torsalor:filemanager"));
		result.add(getLinkItem(upLayout, R.drawable.readlater, R.string.readlater, "torsalor:readlatermanager"));
		result.add(getLinkItem(upLayout, R.drawable.download, R.string.download, "torsalor:downloadmanager"));
		result.add(getLinkItem(upLayout, R.drawable.tools, R.string.tools, "torsalor:uptools"));
		result.add(getLinkItem(upLayout, R.drawable.settings, TorsalorLanguage.ACTION_SETUP, "torsalor:upsettingsmanager"));
		return result;
	}
	
	
	/**
	 * The anonymous subclass dims the icon to alpha 127 and greys the label while pressed, and
	 * restores full alpha and white text on release. Its runnable captures url and, at tap time,
	 * loads it into the browser reached through upLayout.
	 */
	private static ActionItem getLinkItem(final UpLayout upLayout, final Drawable drawable, final String title, final String url) {
		return new ActionItem(upLayout.getContext(), drawable, title, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				upLayout.getBrowser().function.load(url);
			}
		}, ICON_SIZE, ICON_SIZE, Color.WHITE, Color.DKGRAY) {
			@Override
			public void selectAction() {
				icon.setAlpha(127);
				this.text.setTextColor(Color.LTGRAY);
			}
			@Override
			public void unselectAction() {
				icon.setAlpha(255);
				this.text.setTextColor(Color.WHITE);
			}
		}.setDefaultTouchEvent(null).setSize(ITEM_WIDTH, ITEM_HEIGHT, Color.WHITE);
	}
	
	/**
	 * Resolves the drawable id and forwards the call to the Drawable overload.
	 */
	private static ActionItem getLinkItem(final UpLayout upLayout, final int drawableId, final String title, final String url) {
		final Resources resources = upLayout.getResources();
		return getLinkItem(upLayout, resources.getDrawable(drawableId), title, url);
	}
	/**
	 * Resolves both the drawable id and the title string id before forwarding.
	 */
	private static ActionItem getLinkItem(final UpLayout upLayout, final int drawableId, final int stringId, final String url) {
		final Resources resources = upLayout.getResources();
		return getLinkItem(upLayout, resources.getDrawable(drawableId), resources.getString(stringId), url);
	}
}
