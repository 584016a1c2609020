/*
 * Shows a full-screen list of nine developer tools as a dialog that appears as soon as it is
 * constructed. Each row is a CheckView held in mViews, and the list adapter hands those same views
 * back by index. A tap closes the dialog, sets the layout's menu height to 0, and then opens the
 * chosen target by row position. The target is either a URL loaded into the browser or a
 * SourceDialog, ResourceDialog or LogManager. The order in mViews and the branch order in the
 * click listener must change together.
 */
package torsalor.up.browser.apps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.widget.CheckView;

public class Developer extends Dialog {
	
	public static final String SHORTCUT = "torsalor:updeveloper";
	
	private final Context mContext;
	/**
	 * Rows in display order. The click listener relies on this index, so position 0 is the guide
	 * and position 8 is the log.
	 */
	private final ArrayList<View> mViews;
	
	public Developer(final UpLayout layout) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		mContext = layout.getContext();
		
		CheckView sourcecode = new CheckView(mContext, mContext.getString(R.string.page_source), null, false);
		CheckView resource = new CheckView(mContext, R.string.page_resource, -1, false);
		CheckView filemanager = new CheckView(mContext, R.string.developer_filemanager, -1, false);
		CheckView systemdata = new CheckView(mContext, R.string.developer_systemdata, -1, false);
		CheckView jcifs = new CheckView(mContext, R.string.app_jcifs, -1, false);
		CheckView lanshare = new CheckView(mContext, R.string.app_lanneighbor, -1, false);
		CheckView jftp = new CheckView(mContext, "FTP", null, false);
		CheckView log = new CheckView(mContext, R.string.developer_log, -1, false);
		CheckView menual = new CheckView(mContext, R.string.developer_guide, -1, false);
		
		// Insertion order, not creation order, fixes row positions. For example, sourcecode is
		// created first but sits at index 1 because menual is added before it.
		mViews = new ArrayList<View>();
		mViews.add(menual);
		mViews.add(sourcecode);
		mViews.add(resource);
		mViews.add(systemdata);
		mViews.add(filemanager);
		mViews.add(jcifs);
		mViews.add(lanshare);
		mViews.add(jftp);
		mViews.add(log);
		
		ListView listView = new ListView(mContext);
		listView.setBackgroundColor(Color.BLACK);
		listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Returns the stored row itself and ignores convertView, so each CheckView is tied
                // to a single position for the list's lifetime.
                return mViews.get(position);
            }

            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            	dismiss();
            	// Runs before any branch, so every tapped row collapses the menu even when the row
            	// opens another dialog.
            	layout.setMenuHeight(0);
            	if (position == 0) {
            		layout.getBrowser().function.load("http://docs.example/help/index.php");
            	} else if (position == 1) {
            		new SourceDialog(layout);
	            } else if (position == 2) {
	            	ResourceDialog.view(layout.getBrowser());
	            } else if (position == 3) {
                    layout.getBrowser().function.load("file:///android_asset/systemcontent.html");
                } else if (position == 4) {
                	layout.getBrowser().function.load("file:///");
	            } else if (position == 5) {
                    layout.getBrowser().function.load("smb://");
                } else if (position == 6) {
                    layout.getBrowser().function.load("lan://");
                } else if (position == 7) {
                    layout.getBrowser().function.load("ftp://");
	            } else if (position == 8) {
	            	new LogManager(layout);
            	}
            }
        });
		
		// requestFeature must precede setContentView, or Android throws; this is why the window is
		// fetched and configured first.
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// Back can close the dialog, but a touch outside it cannot; since it fills the screen,
		// there is hardly any outside area anyway.
		setCanceledOnTouchOutside(false);
		setContentView(listView);
		// Attributes are changed after show() and applied with setAttributes, so the 0.9 alpha and
		// full-screen size take effect on the visible window.
		show();
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
	}
}
