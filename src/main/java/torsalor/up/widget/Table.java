/*
 * Builds a grid of rowNumber by columnNumber centred LinearLayout frames that share the table
 * width, then reads and fills cells by row and column. The frames stay in place while their
 * content changes.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

public class Table extends TableLayout{

	public Table(Context context, int rowNumber, int columnNumber) {
		super(context);
		setShrinkAllColumns(true);
		setStretchAllColumns(true);
		setBackgroundColor(Color.TRANSPARENT);
		for (int i = 0; i < rowNumber; i++){
			final TableRow row = new TableRow(context);
			for (int j = 0; j < columnNumber; j++){
				final LinearLayout cell = new LinearLayout(context);
				cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				row.addView(cell);
			}
			addView(row);
		}
	}
	
	public View getCell(int rowIndex, int columnIndex){
		final LinearLayout cellFrame = getCellFrame(rowIndex, columnIndex);
		// Only a frame's first child counts as the cell's content; setCell appends, so after a
		// second call this still returns the first view.
		return cellFrame != null ? cellFrame.getChildAt(0) : null;
	}
	
	public LinearLayout getCellFrame(int rowIndex, int columnIndex){
		// Negative indices return null, and indices past the end also yield null because
		// getChildAt returns null there.
		if(rowIndex < 0 || columnIndex < 0) return null;
		final TableRow row = (TableRow)getChildAt(rowIndex);
		return row != null ? (LinearLayout)row.getChildAt(columnIndex) : null;
	}
	
	public void setCell(View view, int rowIndex, int columnIndex){
		final LinearLayout cellFrame = getCellFrame(rowIndex, columnIndex);
		if(cellFrame != null) cellFrame.addView(view);
	}
}
