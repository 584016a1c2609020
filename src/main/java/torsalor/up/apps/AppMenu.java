/*
 * Builds one grid page from the whole app list. Each of the 12 cells looks for the app whose
 * frame, row and column match its own, then gets an AppMenuItem, with a null app when none
 * matches. The items are kept in a 3x4 array for getItem.
 */
package torsalor.up.apps;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.storage.App;
import torsalor.up.widget.Table;

/**
 * One page of the app grid: 3 rows of 4 cells, each holding the app placed there or an empty cell.
 */
public class AppMenu extends FrameLayout {
	
	private final AppMenuItem[][] items = new AppMenuItem[3][4];
	
	public AppMenu(UpLayout upLayout, int frame, ArrayList<App> apps) {
		super(upLayout.getContext());
		setBackgroundColor(Color.TRANSPARENT);
		setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(5), (int) UpActivity.scale(15), (int) UpActivity.scale(5));
		final Table table = new Table(upLayout.getContext(), 3, 4);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 4; column++) {
				App app = null;
				// Every app is scanned for every cell. If two apps share a position, the last one
				// in the list wins.
				for (App a : apps) {
					if (a.frame == frame && a.row == row && a.column == column) app = a;
				}
				items[row][column] = new AppMenuItem(upLayout, app);
				table.setCell(items[row][column], row, column);
			}
		}
		// The table fills the padded frame in both directions.
		addView(table, new LinearLayout.LayoutParams(-1, -1));
	}
	
	/**
	 * There is no bounds check: row must be 0..2 and column 0..3, or the array access throws.
	 */
	public AppMenuItem getItem(int row, int column) {
		return items[row][column];
	}
	
}
