/*
 * Opens a translucent full-screen panel for finding text in the current page, with an edit bar at
 * the bottom and a list of earlier search words above it. A word entered through the bar's find
 * button is recorded in the static hintMap, which all instances share, and then passed to execute;
 * tapping a listed word calls execute directly. execute highlights matches in the browser, shows a
 * toast, switches the layout into find mode (always on API 16 and up, only when something matched
 * below that) and closes the dialog.
 */
package torsalor.up.browser.apps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.widget.Div;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.widget.ImageButton;

public class FindDialog extends Dialog {
	public static final String SHORTCUT="torsalor:upfind";

	private final UpLayout mUpLayout;
	private final Context mContext;
	private final Browser mBrowser;
	private final NavigationBar mEditBar;
	private final ListView mList;
	private final HintAdapter mAdapter;

	/**
	 * Static, so earlier search words outlive the dialog and appear in every later FindDialog;
	 * insertion order is kept, and the find button skips duplicates.
	 */
	private static final ArrayList<String> hintMap=new ArrayList<String>();
	
	private class HintAdapter extends BaseAdapter {
		@Override
		public int getCount() {return hintMap.size();}
		@Override
		public Object getItem(int position) {return position;}
		@Override
		public long getItemId(int position) {return position;}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				// New rows get their look set once; recycled rows only get new text.
				convertView=new TextView(getContext());
				((TextView)convertView).setBackgroundColor(Color.TRANSPARENT);
				((TextView)convertView).setPadding(10, 10,10,10);
				((TextView)convertView).setTextSize(14);
				((TextView)convertView).setTextColor(Color.LTGRAY);
				((TextView)convertView).setSingleLine(false);
			}
			((TextView)convertView).setText(hintMap.get(position));
			return convertView;
		}
	}
	
	private void execute(String findWord) {
		// findAndHighlight returns the match count, but that count is shown or used only below API
		// 16.
		int found=mBrowser.findAndHighlight(findWord);
		if (Build.VERSION.SDK_INT>=16) {
			mUpLayout.enableFindMode();
			mUpLayout.getBrowser().application.toast(mContext.getString(R.string.msg_found_hint));
		} else {
			// Each n in the found message is replaced by the count; for example, n matches with 3
			// hits becomes 3 matches.
			String msg=mContext.getString(R.string.msg_found).replace("n", String.valueOf(found));
			if (found>0) {
				msg=msg+"\r\n"+mContext.getString(R.string.msg_found_hint);
				mUpLayout.getBrowser().application.toast(msg);
				mUpLayout.enableFindMode();
			} else {
				mUpLayout.getBrowser().application.toast(msg);
			}
		}
		// The dialog closes after every search, whatever was found.
		dismiss();
	}

	public FindDialog(final UpLayout upLayout) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		mUpLayout=upLayout;
		mContext=upLayout.getContext();
		mBrowser=upLayout.getBrowser();
		LinearLayout mLinearLayout=new LinearLayout(mContext){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
			}
		};
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		mLinearLayout.setClickable(true);
		
		mList=new ListView(mContext);
		mList.setBackgroundColor(Color.TRANSPARENT);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A tapped hint is searched again without being added to hintMap a second time.
				execute(hintMap.get(position));
			}
		});
		LinearLayout mListContainer=new LinearLayout(upLayout.getContext());
		mListContainer.setBackgroundColor(Color.TRANSPARENT);
		mListContainer.setGravity(Gravity.BOTTOM);
		mListContainer.addView(mList, new LinearLayout.LayoutParams(-1,-2));
		mLinearLayout.addView(mListContainer, new LinearLayout.LayoutParams(-1,-1,1));
		
		mEditBar=new NavigationBar(mContext);
		mLinearLayout.addView(mEditBar,new ViewGroup.LayoutParams(-1,-2));
		
		Window window = getWindow();
		// Window features must be requested before setContentView adds content, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(mLinearLayout,new ViewGroup.LayoutParams(-1,-1));
		// The attributes below are applied after show(): full-screen size, the dialog animation
		// and 0.8 alpha.
		show();
		
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations=android.R.style.Animation_Dialog;
		attr.alpha = 0.8f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		
		// The edit box takes focus and the soft keyboard is requested, so typing can start at
		// once.
		mEditBar.mEdit.requestFocus();
		InputMethodManager imm=(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditBar.mEdit, 0);

		// The adapter reads the static hintMap, so the list shows every word kept from earlier
		// dialogs.
		mAdapter=new HintAdapter();
		mList.setAdapter(mAdapter);
	}

	public class NavigationBar extends Div {
		private final EditText mEdit;
		private final LinearLayout mContainer;
		
		/**
		 * This is a field initializer, but the runnable reads mEdit only when clicked, after the
		 * constructor has assigned it.
		 */
		private final ImageButton mOpen=new ImageButton(getContext(),R.drawable.find,new Runnable(){
			@Override
			public void run() {
				String find=mEdit.getText().toString();
				// Blank or whitespace-only input is ignored; the untrimmed text is what gets
				// stored and searched.
				if (!find.trim().equals("")) {
					if (!hintMap.contains(find)) {hintMap.add(find);}
					execute(find);
				}
			}
		});
		
		public NavigationBar(Context context) {
			super(context);
			
			mEdit=new EditText(context);
			int margin=(int)UpActivity.scale(5);
			mEdit.setPadding(margin, margin, margin, margin);
			mEdit.setTextSize(14);
			mEdit.setTextColor(Color.WHITE);
			mEdit.setBackgroundColor(Color.TRANSPARENT);
			mEdit.setGravity(Gravity.LEFT);
			mEdit.setSingleLine(false);
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdit.setSelectAllOnFocus(true);
			
			mContainer=new LinearLayout(context);
			mContainer.setBackgroundColor(Color.TRANSPARENT);
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			mContainer.setGravity(Gravity.CENTER_VERTICAL);
			mContainer.addView(mEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			mContainer.addView(mOpen, new LinearLayout.LayoutParams((int)UpActivity.scale(36),(int)UpActivity.scale(36)));
			
			// Div style: a 1-unit #CCCCCC border, padding 5, transparent background, full width
			// and content height.
			this.setStyle("border-width:1;border-color:#CCCCCC;margin:0;padding:5;margin-background:transparent;background-color:transparent;width:fillparent;height:wrapcontent;");
			innerLayout.addView(mContainer, new LinearLayout.LayoutParams(-1,-2));
		}
	}
	
}
