/*
 * Builds a full-screen, nearly opaque list dialog whose rows and selection logic come from
 * subclasses. The constructor asks the overridable getAdapter and getItemClickListener hooks for
 * the list's behaviour, places the list above an optional button bar, and then shows the dialog,
 * so constructing it is enough to display it. The buttons call empty hooks that subclasses
 * override. UpSelectorItem is a row view that a subclass's adapter can fill.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.user.User;

public class UpListDialog extends Dialog {
	
	public final UpLayout upLayout;
	public final Context context;
	public final User user;
	
	public final LinearLayout layout;
	public final ListView list;
	protected final BaseAdapter adapter;
	/**
	 * Called from this class's constructor before any subclass constructor body runs, so an
	 * override can use only the arguments and the fields assigned above it, not the subclass's own
	 * fields; returning null leaves the list without an adapter.
	 */
	protected BaseAdapter getAdapter(boolean single) { return null; }
	/**
	 * This hook has the same timing as getAdapter. In single mode there is no confirm button, so
	 * this listener is the only way a choice is made.
	 */
	protected AdapterView.OnItemClickListener getItemClickListener(boolean single) { return null; }
	
	public final LinearLayout buttonslayout;
	public final Button selectAll;
	public final Button unselectAll;
	public final Button cancel;
	public final Button confirm;
	
	/**
	 * With single=false and couldSelectAll=true the bar has four buttons: select all, unselect
	 * all, cancel and OK. With single=true there is no button bar at all.
	 */
	public UpListDialog(final UpLayout upLayout, boolean single, boolean couldSelectAll) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.getContext();
		this.user = upLayout.user;
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.LEFT);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		list = new ListView(context);
		list.setBackgroundColor(Color.TRANSPARENT);
		adapter = getAdapter(single);
		if (adapter != null) list.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = getItemClickListener(single);
		if (listener != null) list.setOnItemClickListener(listener);
		layout.setBackgroundColor(Color.BLACK);
		// Weight 1 gives the list all the height left over after the fixed-height button bar below
		// it.
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		buttonslayout = new LinearLayout(context);
		buttonslayout.setBackgroundColor(Color.TRANSPARENT);
		buttonslayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// These fields are final, so every branch must assign them; the else branch sets them to
		// null.
		if (!single && couldSelectAll) {
			selectAll = new Button(context);
			selectAll.setText(TorsalorLanguage.ACTION_SELECT_ALL);
			selectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectAll();
				}
			});
			buttonslayout.addView(selectAll, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			unselectAll = new Button(context);
			unselectAll.setText(TorsalorLanguage.ACTION_UNSELECT_ALL);
			unselectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUnselectAll();
				}
			});
			buttonslayout.addView(unselectAll, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		} else selectAll = unselectAll = null;
		
		if (!single) {
			cancel = new Button(context);
			cancel.setText(android.R.string.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes before the hook runs. The back key, which setCancelable
					// allows, also closes the dialog but never reaches onCancel.
					UpListDialog.this.dismiss();
					onCancel();
				}
			});
			buttonslayout.addView(cancel, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			confirm = new Button(context);
			confirm.setText(android.R.string.ok);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike cancel, this button does not dismiss the dialog, so the onConfirm
					// override decides whether it closes.
					onConfirm();
				}
			});
			buttonslayout.addView(confirm, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			layout.addView(buttonslayout, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int)UpActivity.scale(60)));
		} else confirm = cancel = null;
		
		Window window = getWindow();
		// Android requires window features to be requested before content is set, so this call
		// must come before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout);
		
		this.show();
		// Size, centering and the 0.95 alpha are written back to the window after it has been
		// shown.
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wl.windowAnimations = android.R.style.Animation_Dialog;
		wl.gravity = Gravity.CENTER;
		wl.alpha = 0.95f;
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height =  ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
	}
	
	/**
	 * None of these hooks run in single mode, and the select hooks run only when couldSelectAll
	 * was set.
	 */
	protected void onSelectAll() { }
	protected void onUnselectAll() { }
	protected void onConfirm() { }
	protected void onCancel() { }
	
	/**
	 * The row is laid out as a 72-unit icon, a text column with weight 1, and a 48-unit selection
	 * mark when the row is selectable; set fills it and can fill it again.
	 */
	public static class UpSelectorItem extends LinearLayout {
		
		/**
		 * These hold the last values passed to set, including nulls.
		 */
		public Drawable mIcon = null;
		public String mTitle = null;
		public String mSubTitle = null;
		
		private final ImageView iconView;
		private final TextView text;
		private final TextView text2;
		private final ImageView selectionView;
		
		public UpSelectorItem(Context context, boolean selectable) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			final int space = (int)UpActivity.scale(10);
			this.setPadding(space, space, space, space);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			iconView = new ImageView(context);
			iconView.setBackgroundColor(Color.TRANSPARENT);
			this.addView(iconView, new LinearLayout.LayoutParams((int)UpActivity.scale(72), (int)UpActivity.scale(72)));
			
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			text = new TextView(context);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setSingleLine(false);
			text.setTextSize(16);
			text.setTextColor(Color.WHITE);
			layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			text2 = new TextView(context);
			text2.setBackgroundColor(Color.TRANSPARENT);
			text2.setSingleLine(false);
			text2.setTextSize(14);
			text2.setTextColor(Color.LTGRAY);
			layout.addView(text2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			this.addView(layout, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			
			// With a selection mark, the text column is padded on both sides to keep it clear of
			// the mark; otherwise only the left side is padded.
			if (selectable) {
				layout.setPadding(space, 0, space, 0);
				selectionView = new ImageView(context);
				selectionView.setImageResource(R.drawable.unselected);
				this.addView(selectionView, new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(48)));
			} else {
				selectionView = null;
				layout.setPadding(space, 0, 0, 0);
			}
		}
		
		public void set(Bitmap icon, String title, String subTitle, boolean selected) {
			set(new BitmapDrawable(icon), title, subTitle, selected);
		}
	
		/**
		 * A null icon or title leaves the view showing its earlier content, and a null subtitle
		 * hides the second line. selected sets both the row's selected state and, if the row has a
		 * mark, the mark's image.
		 */
		public void set(Drawable icon, String title, String subTitle, boolean selected) {
			mIcon = icon;
			mTitle = title;
			mSubTitle = subTitle;
			this.setSelected(selected);
			if (icon != null) iconView.setImageDrawable(icon);
			if (title != null) text.setText(title);
			if (subTitle != null) {
				text2.setVisibility(View.VISIBLE);
				text2.setText(subTitle);
			} else text2.setVisibility(View.GONE);
			if (selectionView != null)
				selectionView.setImageResource(selected ? R.drawable.selected : R.drawable.unselected);
		}
		
	}
	
}
