/*
 * Base dialog that shows itself as soon as it is built, holding a ListView whose adapter and
 * item-click listener come from subclass overrides. In fill-parent mode it covers the screen in
 * black and, for multi-choice, adds a bottom bar with optional select-all and unselect-all buttons
 * plus OK and Cancel. Otherwise it is a dimmed, centred list of fixed width with no buttons. The
 * protected on-methods are hooks that the buttons call, and their default bodies do nothing.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.user.User;

public class UpSelector extends Dialog {
	
	public final UpLayout upLayout;
	public final Context context;
	public final User user;
	public final LinearLayout layout;
	public final ListView list;
	protected final BaseAdapter adapter;
	/**
	 * Called from this constructor before any subclass constructor body or field initializer has
	 * run, so an override must not depend on subclass fields; returning null leaves the list
	 * without an adapter.
	 */
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		return null;
	}
	/**
	 * Follows the same timing rule as getAdapter; null leaves item clicks unhandled.
	 */
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return null;
	}
	/**
	 * These button fields are null whenever the mode chosen in the constructor does not create
	 * them, so subclasses must check before using them.
	 */
	public final LinearLayout buttonslayout;
	public final Button selectAll, unselectAll;
	protected void onSelectAll() {}
	protected void onUnselectAll() {}
	public final Button confirm;
	/**
	 * The OK button only calls this hook; dismissing the dialog is left to the override.
	 */
	protected void onConfirm() {}
	public final Button cancel;
	protected void onCancel() {}  
	
	public UpSelector(final UpLayout upLayout, final boolean fillParent, final boolean singleChoice, final boolean couldSelectAll) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.getContext();
		this.user = upLayout.user;
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.LEFT);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		list = new ListView(context);
		list.setBackgroundColor(Color.TRANSPARENT);
		adapter = getAdapter(singleChoice);
		if (adapter != null) list.setAdapter(adapter);
		AdapterView.OnItemClickListener itemClickListener = getItemClickListener(singleChoice);
		if (itemClickListener != null) list.setOnItemClickListener(itemClickListener);
		// In fill-parent mode, multi-choice gets the button bar on screen, while single-choice
		// builds the bar but never adds it to the layout; the non-fill-parent mode creates no
		// buttons at all.
		if (fillParent) {
			layout.setBackgroundColor(Color.BLACK);
			layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			buttonslayout = new LinearLayout(context);
			buttonslayout.setBackgroundColor(Color.TRANSPARENT);
			buttonslayout.setOrientation(LinearLayout.HORIZONTAL);
			// Select-all buttons need both multi-choice and couldSelectAll.
			if (singleChoice || !couldSelectAll) {
				selectAll = null;
				unselectAll = null;
			} else {
				selectAll = new Button(context);
				selectAll.setText(TorsalorLanguage.ACTION_SELECT_ALL);
				selectAll.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						onSelectAll();
					}
				});
				buttonslayout.addView(selectAll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				unselectAll = new Button(context);
				unselectAll.setText(TorsalorLanguage.ACTION_UNSELECT_ALL);
				unselectAll.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						onUnselectAll();
					}
				});
				buttonslayout.addView(unselectAll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			if (!singleChoice) {
				confirm = new Button(context);
				confirm.setText(android.R.string.ok);
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View v) {
						onConfirm();
					}
				});
				buttonslayout.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				cancel = new Button(context);
				cancel.setText(android.R.string.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Cancel dismisses the dialog before the hook runs, so onCancel sees a
						// dialog that is already closed.
						UpSelector.this.dismiss();
						onCancel();
					}
				});
				buttonslayout.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				layout.addView(buttonslayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)UpActivity.scale(60)));
			} else {
				confirm = null;
				cancel = null;
			}
		} else {
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(list, new LinearLayout.LayoutParams((int)UpActivity.scale(320), LinearLayout.LayoutParams.WRAP_CONTENT));
			
			buttonslayout = null;
			selectAll = null;
			unselectAll = null;
			confirm = null;
			cancel = null;
		}
		final Window window = this.getWindow();
		// requestFeature has to come before setContentView; Android throws if it is called after
		// content is added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		if (!fillParent) window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // The back key cancels the dialog, but touches outside it do not.
	    this.setCancelable(true);
	    this.setCanceledOnTouchOutside(false);
	    this.setContentView(layout);
	    // The dialog is shown here, before the window attributes below are set, so constructing an
	    // UpSelector is enough to display it.
	    this.show();
		
	    // Size, gravity, animation and 0.9 opacity are applied to the shown window; in the small
	    // mode, dimAmount 0.9 works with the FLAG_DIM_BEHIND set earlier to darken what lies
	    // behind the dialog.
	    WindowManager.LayoutParams params = window.getAttributes();
	    params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	    params.windowAnimations = android.R.style.Animation_Dialog;
	    params.gravity = Gravity.CENTER;
	    params.alpha = (float)0.9; 
	    if (fillParent) {
		    params.width = WindowManager.LayoutParams.MATCH_PARENT;
		    params.height = WindowManager.LayoutParams.MATCH_PARENT;
	    } else {
	    	params.dimAmount = (float)0.9;
	    	params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    	params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    }
		window.setAttributes(params);
	}
	
}
