/*
 * Shows a dialog listing items from a SelectorItems source and reports the chosen indices through
 * a SelectedRunnable. The constructor builds the whole view tree: an optional title, a main
 * ListView fed by MultiItemAdapter, and an optional shortcut ListView fed by ShortCutAdapter that
 * scrolls the main list. In multiple mode it also adds a row of unselect-all, select-all, cancel
 * and OK buttons. All handlers share the mSelection index list, adapter rows read it to choose the
 * selected or unselected style, and reload() makes the list redraw after a change. In single mode
 * one tap reports and dismisses; in multiple mode taps toggle and OK reports.
 */
package torsalor.up.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.style.StyleSheet;
import torsalor.core.widget.DivDialog;
import torsalor.natives.ViewStyle;
import torsalor.up.UpActivity;

public class MultiItemSelector extends DivDialog 
{
	/**
	 * Base declarations for every row; the selected and unselected styles are appended after this
	 * string, so caller values come later in the same declaration list.
	 */
	private final String ITEM_STYLE = "icon-width:40;icon-height:40;text-align:left;background-color:transparent;color:white;label-width:fillparent;label-height:wrapcontent;label-weight:1;label-padding:10 10 10 10;white-space:normal;font-size:20;";
	
	private final Browser mBrowser;
	private final SelectorItems mList;
	private final boolean mMultiple;
	private final boolean mShowValue;
	
	private final StyleSheet mSelectedStyle;
	private final StyleSheet mUnselectedStyle;
	
	/**
	 * Positions of chosen rows in tap order, not sorted; this same list object is handed to the
	 * callback, so the callback sees the dialog's live selection.
	 */
	private final ArrayList<Integer> mSelection = new ArrayList<Integer>();
	
	private final MultiItemAdapter adapter;
	
	public MultiItemSelector(final Browser parentBrowser, final String style, final String selectedStyle, final String unselectedStyle, SelectorItems list, final SelectedRunnable selectedRunnable) {
		// The caller's style is appended after these defaults; the parsed result becomes the
		// inherited styleSheet, whose mode and format fields set the two flags below.
		super(parentBrowser, MultiItemSelector.class.getName(), "border-width:0;vertical-spacing:1;horizontal-line:#444444;icon-width:40;icon-height:40;label-padding:5 10 5 10;white-space:normal;color:#FFFFFF;text-align:left;background-color:black;" + style);
		mBrowser = parentBrowser;
		mMultiple = styleSheet.mode.equalsIgnoreCase("multiple");
		mShowValue = styleSheet.format.equalsIgnoreCase("nameandvalue");
		mList = list;
		
		mSelectedStyle = new StyleSheet(mBrowser.getContext()).parseStyle(ITEM_STYLE + selectedStyle);
		mUnselectedStyle = new StyleSheet(mBrowser.getContext()).parseStyle(ITEM_STYLE + unselectedStyle);
		
		final ListView listView = new ListView(mContext);
		listView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// Boxing matters here: remove(Integer) deletes the matching value, while
				// remove(int) would delete by index, e.g. with selection [5] tapping row 5 would
				// try to remove index 5.
				Integer integer = new Integer(which);
				if (mMultiple) {
					if (mSelection.contains(integer)) {
						mSelection.remove(integer);
					} else {
						mSelection.add(integer);
					}
					reload();
				} else {
					// Single mode: the selection is reduced to exactly the tapped row, reported at
					// once, then the dialog closes with no OK step.
					mSelection.clear();
					mSelection.add(integer);
					if (selectedRunnable != null) selectedRunnable.run(mSelection);
					dismiss();
				}
			}
        });
		
		// The divider is set only if the horizontal-line value yields a drawable; its height comes
		// from vertical-spacing, 1 with the defaults above.
		Drawable divider = TorsalorDrawable.getDrawable(parentBrowser, styleSheet.horizontal_line);
		if (divider != null) {
			listView.setDivider(divider);
			listView.setDividerHeight(styleSheet.getVerticalSpacing());
		}
		adapter = new MultiItemAdapter();
		listView.setAdapter(adapter);
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		if (!styleSheet.label.trim().equals("")) {
			TextView title = new TextView(mContext);
			ViewStyle.setTextViewStyle(parentBrowser, title, styleSheet);
			layout.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		LinearLayout container = new LinearLayout(mContext);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setOrientation(LinearLayout.HORIZONTAL);
		
		container.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		// The shortcut column appears only when the source reports shortcuts; tapping entry i
		// scrolls the main list to the item index returned by getShortCutPointer(i), without
		// changing the selection.
		if (mList.shortCutSize() > 0) {
			final ListView shortcut = new ListView(mContext);
			shortcut.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			shortcut.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
					int pointer = mList.getShortCutPointer(which);
					listView.setSelection(pointer);
				}
			});
			shortcut.setAdapter(new ShortCutAdapter());
			// Fixed 64-pixel column beside the weight-1 main list, which takes the remaining
			// width.
			container.addView(shortcut, new LinearLayout.LayoutParams(64, LayoutParams.MATCH_PARENT));
		}
		
		layout.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		if (mMultiple) {
			Button buttonSelect = new Button(mContext);
			buttonSelect.setTextSize(12);
			buttonSelect.setText(TorsalorLanguage.ACTION_SELECT_ALL);
			buttonSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelection.clear();
					// Selects indices 0..size()-1, so 3 items give [0,1,2]; clearing first
					// prevents duplicates left from earlier taps.
					for (int i = 0; i < mList.size(); i++) {
						mSelection.add(new Integer(i));
					}
					reload();
				}
			});
			buttonSelect.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			
			Button buttonUnselect = new Button(mContext);
			buttonUnselect.setTextSize(12);
			buttonUnselect.setText(TorsalorLanguage.ACTION_UNSELECT_ALL);
			buttonUnselect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelection.clear();
					reload();
				}
			});
			buttonUnselect.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			
			Button buttonConfirm = new Button(mContext);
			buttonConfirm.setText(mContext.getResources().getString(android.R.string.ok));
			buttonConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty selection closes the dialog without calling back, the same as
					// Cancel.
					if (selectedRunnable != null && mSelection.size() > 0) selectedRunnable.run(mSelection);
					dismiss();
				}
			});
			buttonConfirm.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			
			Button buttonCancel = new Button(mContext);
			buttonCancel.setText(mContext.getResources().getString(android.R.string.cancel));
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			buttonCancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			
			LinearLayout buttonLayout = new LinearLayout(mContext);
			buttonLayout.setBackgroundColor(Color.TRANSPARENT);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonLayout.addView(buttonUnselect);
			buttonLayout.addView(buttonSelect);
			buttonLayout.addView(buttonCancel);
			buttonLayout.addView(buttonConfirm);
			// Each button has weight 1, in the order unselect, select, cancel, OK; the row height
			// is 60 passed through UpActivity.scale.
			layout.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)UpActivity.scale(60)));
		}
		
		addChild(layout);
	}
	
	/**
	 * Posts notifyDataSetChanged to the UI thread so every visible row re-reads mSelection; the
	 * browser context must be an Activity, or the cast throws ClassCastException.
	 */
	private void reload() {
		((Activity) mBrowser.getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			dismiss();
		}
		return false;
    }
	
	public static abstract class SelectedRunnable {
		public abstract void run(ArrayList<Integer> selection);
	}
	
	/**
	 * Item source: indices 0..size()-1 address items, and shortcut indices 0..shortCutSize()-1 map
	 * through getShortCutPointer to an item index.
	 */
	public interface SelectorItems {
		public abstract int size();
		public abstract int shortCutSize();
		public abstract String getShortcut(int shortcut_pointer);
		public abstract int getShortCutPointer(int shortcut_pointer);
		public abstract String getName(int item_pointer);
		public abstract String getValue(int item_pointer);
		public abstract Drawable getIcon(int item_pointer);
	}
	
	public static abstract class IconRunnable {
		public abstract Drawable getIcon(int item_pointer);
	}
	
	private class MultiItemAdapter extends BaseAdapter {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Context context = mBrowser.getContext();
			LinearLayout layout = convertView == null ? new LinearLayout(context) : (LinearLayout) convertView;
			layout.removeAllViews();
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			
			final ImageView icon = new ImageView(context);
			ViewStyle.setImageViewStyle(mBrowser, icon, styleSheet);
			icon.setLayoutParams(styleSheet.getIconLayoutParams());
			icon.setImageDrawable(mList.getIcon(position));
			layout.addView(icon);
			
			final TextView name = new TextView(context);
			final ImageView select = new ImageView(context);
			// contains autoboxes position to Integer, so it matches the Integer values stored by
			// the click handlers.
			if (mSelection.contains(position)) {
				ViewStyle.setTextViewStyle(mBrowser, name, mSelectedStyle);
				name.setLayoutParams(mSelectedStyle.getLabelLayoutParams());
				ViewStyle.setImageViewStyle(mBrowser, select, mSelectedStyle);
				select.setLayoutParams(mSelectedStyle.getIconLayoutParams());
			} else {
				ViewStyle.setTextViewStyle(mBrowser, name, mUnselectedStyle);
				name.setLayoutParams(mUnselectedStyle.getLabelLayoutParams());
				ViewStyle.setImageViewStyle(mBrowser, select, mUnselectedStyle);
				select.setLayoutParams(mUnselectedStyle.getIconLayoutParams());
			}
			
			// With format nameandvalue, name Alpha and value 42 give Alpha<br><font
			// color=#888888>42</font>, shown as two lines with the value in grey; otherwise only
			// the name, still parsed as HTML.
			name.setText(Html.fromHtml(mShowValue ? new StringBuilder().append(mList.getName(position)).append("<br><font color=#888888>").append(mList.getValue(position)).append("</font>").toString() : mList.getName(position)));
			layout.addView(name);
			
			// The marker image is added only in multiple mode, so single-mode rows show just the
			// icon and the label.
			if (mMultiple) layout.addView(select);
			
			return layout;
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private class ShortCutAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return MultiItemSelector.this.mList.shortCutSize();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = mBrowser.getContext();
			if (convertView == null) {
				convertView = new LinearLayout(context);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			LinearLayout layout = (LinearLayout) convertView;
			layout.removeAllViews();
			TextView name = new TextView(context);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextColor(Color.WHITE);
			name.setTextSize(14);
			name.setText(MultiItemSelector.this.mList.getShortcut(position));
			name.setGravity(Gravity.CENTER);
			layout.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return layout;
		}
	}
}
