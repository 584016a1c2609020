package torsalor.up.sns;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import torsalor.up.UpActivity;
import torsalor.up.standard.UpBox;

/**
 * Grid of the 60 bundled smileys; a tap closes it and returns "resource://smileyNN".
 */
public class SmileySelector extends Dialog {
	
	private static final int COUNT = 60;
	
	/**
	 * Callback that receives the picked smiley's source string.
	 */
	public static abstract class OnSmileySelected {
		public abstract void run(String imgSrc);
	}
	
	public SmileySelector(final Context context, final OnSmileySelected onSelected) {
		super(context, android.R.style.Theme_Panel);
		// Cell edge of 48 scaled units, also used for the window width below.
		final int size = (int) UpActivity.scale(48);
		final GridView grid = new GridView(context);
		grid.setNumColumns(6);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() { return COUNT; }
			public Object getItem(int position) { return getName(position); }
			public long getItemId(int position) { return position; }
			public View getView(int position, View view, ViewGroup parent) {
				// Recycled views are reused, so the size and image are set again on every call.
				final ImageView image = view == null ? new ImageView(context) : (ImageView) view;
				image.setLayoutParams(new GridView.LayoutParams(size, size));
				// The drawable id is looked up by name at runtime, not through R, so the names
				// must match the bundled resources.
				image.setImageResource(context.getResources().getIdentifier(getName(position), "drawable", context.getPackageName()));
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes first, so the callback runs with the selector already gone.
				dismiss();
				onSelected.run("resource://" + getName(position));
			}
		});
		final Window window = getWindow();
		// Comes before setContentView, as Android requires window features to be requested before
		// content is added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(new UpBox(context, grid));
		show();
		// Applied after show(): six cells plus 40 scaled units for the box around the grid, with
		// the height following the content.
		final WindowManager.LayoutParams params = window.getAttributes();
		params.width = size * 6 + (int) UpActivity.scale(40);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}
	
	private static String getName(int position) {
		// Pads to two digits: position 0 gives "smiley01", 8 gives "smiley09", 9 gives "smiley10",
		// and 59 gives "smiley60".
		return (position < 9 ? "smiley0" : "smiley") + (position + 1);
	}
	
}
