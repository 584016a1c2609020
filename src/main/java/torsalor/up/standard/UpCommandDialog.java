/*
 * Command popup built through UpCommands: callers add UpCommand entries, and start() passes the
 * list to the private constructor. The constructor turns each entry into a row and wraps the rows
 * in a scroll view inside a box 360 scaled units wide. It then shows the dialog centred and
 * dimmed.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;

/**
 * Small popup listing commands; tapping one closes the popup and runs it. Built with UpCommands.
 */
public class UpCommandDialog extends Dialog {
	
	/**
	 * Rows are built here from the list as it is now, so commands added to UpCommands later appear
	 * only on the next start().
	 */
	private UpCommandDialog(Context context, ArrayList<UpCommand> commands) {
		super(context, android.R.style.Theme_Panel);
		final UpListLayout list = new UpListLayout(context);
		for (final UpCommand command : commands) {
			// Row with a 48-unit icon slot, the label and a "next" arrow.
			list.addLine(new UpLineLayout(context, command.icon, 48, null, command.label, null, R.drawable.next, new Runnable() {
				@Override
				public void run() {
					// Dismisses first; a null runnable only closes the popup.
					dismiss();
					if (command.runnable != null) command.runnable.run();
				}
			}));
		}
		// Long lists scroll instead of growing past the screen, with the fading edge turned off.
		final ScrollView scroller = new ScrollView(context);
		scroller.setFadingEdgeLength(0);
		scroller.addView(list);
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new UpBox(context, scroller), new LinearLayout.LayoutParams((int) UpActivity.scale(360), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Window window = getWindow();
		// Requested before setContentView, as Android requires.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		show();
		// Set after show(): centred, dimmed to 0.6, and sized to the content.
		final WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.dimAmount = 0.6f;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}
	
	public static class UpCommand {
		final String label;
		final Drawable icon;
		final Runnable runnable;
		/**
		 * icon may be null for a text-only line.
		 */
		public UpCommand(String label, Drawable icon, Runnable runnable) {
			this.label = label;
			this.icon = icon;
			this.runnable = runnable;
		}
	}
	
	/**
	 * Collects commands; nothing is shown until start().
	 */
	public static class UpCommands {
		private final Context context;
		private final ArrayList<UpCommand> list = new ArrayList<UpCommand>();
		
		public UpCommands(Context context) {
			this.context = context;
		}
		
		public void addCommand(int labelRes, Runnable runnable) {
			addCommand(context.getString(labelRes), runnable);
		}
		
		public void addCommand(String label, Runnable runnable) {
			addCommand(new UpCommand(label, null, runnable));
		}
		
		public void addCommand(UpCommand command) {
			list.add(command);
		}
		
		/**
		 * Each call opens a new popup with every command added so far.
		 */
		public void start() {
			new UpCommandDialog(context, list);
		}
	}
	
}
