/*
 * Offers a fixed menu of thirteen browser functions in a list dialog and hands the chosen
 * ActionUnits to the caller's OnItemsSelected callback. In single-choice mode a tap selects one
 * item and confirms at once. Otherwise taps toggle items in the selection list, the adapter
 * redraws their selected state, and confirmation is left to onConfirm. The selection list is kept
 * across taps and passed to the callback itself.
 */
package torsalor.up.browser.apps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.action.ActionUnit;
import torsalor.up.standard.UpListDialog;

public class FunctionSelector extends UpListDialog {
	private final OnItemsSelected mRunnable;
	private ArrayList<ActionUnit> mList;
	private final ArrayList<ActionUnit> selection=new ArrayList<ActionUnit>();
	
	/**
	 * Callback for the confirmed selection; it receives the dialog's own selection list.
	 */
	public static abstract class OnItemsSelected{
		public abstract void run(ArrayList<ActionUnit> selection);
	}
	
	@Override
	protected BaseAdapter getAdapter(final boolean singleChoice) {
		final Context context=this.getContext();
		// The menu list is rebuilt on every getAdapter call; each entry's title, url and pic
		// fields feed its row.
		mList=new ArrayList<ActionUnit>();
		mList.add(new ActionUnit(context.getString(R.string.address),"torsalor:upnavigation","resource://favicon",null));
		mList.add(new ActionUnit(context.getString(R.string.navigation),"http://portal.example/sites/index.php","resource://sites",null));
		mList.add(new ActionUnit(context.getString(R.string.appnavigation),"http://portal.example/apps/index.php","resource://apps",null));
		mList.add(new ActionUnit(context.getString(R.string.history),"torsalor:uphistory","resource://history",null));
		mList.add(new ActionUnit(context.getString(R.string.myprofile),"torsalor:upprofile","resource://user",null));
		mList.add(new ActionUnit(context.getString(R.string.friendmanager),"torsalor:upfriends","resource://friend",null));
		mList.add(new ActionUnit(context.getString(R.string.sharemanager),"upshare://","resource://share",null));
		mList.add(new ActionUnit(context.getString(R.string.snapshot),"torsalor:upsnapshotmanager","resource://snapshot",null));
		mList.add(new ActionUnit(context.getString(R.string.file),"torsalor:filemanager","resource://file_folder",null));
		mList.add(new ActionUnit(context.getString(R.string.readlater),"torsalor:readlatermanager","resource://readlater",null));
		mList.add(new ActionUnit(context.getString(R.string.download),DownloadManager.SHORTCUT,"resource://download",null));
		mList.add(new ActionUnit(context.getString(R.string.tools),"torsalor:uptools","resource://tools",null));
		mList.add(new ActionUnit(TorsalorLanguage.ACTION_SETUP,"torsalor:upsettingsmanager","resource://settings",null));

		return new BaseAdapter(){
			@Override
			public int getCount() {return mList.size();}
			@Override
			public Object getItem(int position) {return position;}
			@Override
			public long getItemId(int position) {return position;}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ActionUnit historyItem=mList.get(position);
				if (historyItem==null) {return null;}
				String url=historyItem.url;
				// Rows receive !singleChoice, so each item is told whether multiple selection is
				// on.
				if (convertView==null) {convertView=new UpSelectorItem(FunctionSelector.this.context,!singleChoice);}
				// Each row shows the icon, title and URL, and is marked when its ActionUnit is in
				// selection; any exception here is swallowed and the row is returned as it is.
				try {((UpSelectorItem)convertView).set(TorsalorDrawable.getDrawable(upLayout.getBrowser(), historyItem.pic), historyItem.title, url, selection.contains(historyItem));} catch (Exception e) {}
				return convertView;
			}
		};
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(final boolean singleChoice) {
		return new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// mList is created by getAdapter; a click before that does nothing.
				if (mList==null) {return;}
				ActionUnit item=mList.get(position);
				if (singleChoice) {
					selection.clear();
					selection.add(item);
					// Single choice replaces any earlier pick and confirms at once.
					onConfirm();
				} else {
					// Multi-choice toggles membership, so a second tap on a row removes it, then
					// the list redraws to show the change.
					if (selection.contains(item)) {selection.remove(item);} else {selection.add(item);}
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	@Override
	protected void onConfirm() {
		// Confirming with nothing selected keeps the dialog open and does not call back.
		if (selection.size()==0) {return;}
		dismiss();
		// The dialog closes before the callback runs; with a null callback it only closes.
		if (mRunnable!=null) {mRunnable.run(selection);}
	}
	
	public FunctionSelector(UpLayout upLayout,OnItemsSelected runnable,boolean singleChoice) {
		super(upLayout,singleChoice,false);
		mRunnable=runnable;
	}
}
