/*
 * A list dialog that lets the user pick one or several history entries and hands the chosen
 * BrowserHistory records to an OnItemsSelected callback. getAdapter loads every record into
 * mHistory. Each row shows its snapshot, title and URL, and is checked when the record is in
 * selection. In single-choice mode a click confirms at once; otherwise it toggles the record and
 * redraws the list. onConfirm dismisses the dialog and calls back only when the selection is not
 * empty.
 */
package torsalor.up.browser.apps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import torsalor.up.UpLayout;
import torsalor.up.standard.UpListDialog;
import torsalor.up.storage.BrowserHistory;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Storage;

public class HistorySelector extends UpListDialog {
	
	private ArrayList<DatabaseInterface> mHistory;
	
	public static abstract class OnItemsSelected {
		/**
		 * Receives the dialog's own selection list.
		 */
		public abstract void run(ArrayList<BrowserHistory> selection);
	}
	private final OnItemsSelected mRunnable;
	private final ArrayList<BrowserHistory> selection = new ArrayList<BrowserHistory>();
	
	public HistorySelector(UpLayout upLayout, OnItemsSelected runnable, boolean singleChoice) {
		super(upLayout, singleChoice, false);
		this.mRunnable = runnable;
	}
	
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		mHistory = new BrowserHistory(upLayout.user).getAll();
		return new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final BrowserHistory historyItem = (BrowserHistory) mHistory.get(position);
				// A null record yields a null row view.
				if (historyItem == null) return null;
				String path = historyItem.url;
				if (convertView == null) {
					convertView = new UpSelectorItem(context, !singleChoice);
				}
				try {
					((UpSelectorItem) convertView).set(Storage.getSnapshot(context, historyItem.url, user.id), historyItem.title, path, selection.contains(historyItem));
				} catch (Exception e) {
					((UpSelectorItem) convertView).set((android.graphics.Bitmap) null, historyItem.title, path, selection.contains(historyItem));
				}
				return convertView;
			}
			@Override
			public int getCount() {
				return mHistory.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
	}

	@Override
	protected OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (mHistory == null) return;
				BrowserHistory file = (BrowserHistory) mHistory.get(index);
				if (singleChoice) {
					selection.clear();
					selection.add(file);
					onConfirm();
				} else {
					// Toggling relies on BrowserHistory equality for contains and remove.
					if (selection.contains(file)) {
						selection.remove(file);
					} else {
						selection.add(file);
					}
					// Redraws the rows so each check mark matches the selection.
					adapter.notifyDataSetChanged();
				}
			}
		};
	}

	@Override
	protected void onConfirm() {
		if (selection.size() != 0) {
			dismiss();
			if (mRunnable != null) mRunnable.run(selection);
		}
	}
	
}
