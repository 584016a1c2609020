package torsalor.fileSelector;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.style.StyleSheet;

/**
 * File picker: tick one or several files (and folders, when allowed), then OK.
 */
public class TorsalorFileSelector extends FileListDialog implements JavascriptInterface {

	/**
	 * Urls in selection order; toggle removes a url that is already present, so there are no
	 * duplicates.
	 */
	private final ArrayList<String> mSelection = new ArrayList<String>();
	private boolean mMultiple = false;
	private boolean mCrossFolder = false;
	private boolean mFolderSelectable = false;
	private String mUnselectedIcon = null;
	private String mSelectedIcon = null;

	public TorsalorFileSelector(Browser browser) {
		super(browser);
	}

	@Override
	public String getInterfaceName() {
		return mBrowser.application.resources.prefix + "FileSelector";
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser childBrowser) {
		// Child browsers get their own selector, sharing no selection with this one.
		return new TorsalorFileSelector(childBrowser);
	}

	@Override
	public JavascriptInterface getNewInterface(Browser childBrowser) {
		return new TorsalorFileSelector(childBrowser);
	}

	public void setMulptipleSelection(boolean multiple) {
		mMultiple = multiple;
	}

	/** Keep the selection when changing folder. */
	public void setCrossFolderSelection(boolean crossFolder) {
		mCrossFolder = crossFolder;
	}

	public void setFolderSelectable(boolean folderSelectable) {
		mFolderSelectable = folderSelectable;
	}

	/** Row styles for unselected and selected items; their "icon-url" is the row's marker. */
	public void setItemStyle(String unselectedStyle, String selectedStyle) {
		// Only each style's "icon-url" is kept; getMarker falls back to platform checkboxes when
		// it yields no drawable.
		mUnselectedIcon = new StyleSheet(mContext).parseStyle(unselectedStyle).get("icon-url");
		mSelectedIcon = new StyleSheet(mContext).parseStyle(selectedStyle).get("icon-url");
	}

	/** Opens at path; onSelected runs after OK when something is selected. */
	public void start(String path, String title, Runnable onSelected) {
		// Cleared before open so results of an earlier run do not carry over.
		mSelection.clear();
		open(path, title, null, onSelected);
	}

	/** Selected entries as "file://" urls. */
	public ArrayList<String> getSelectionList() {
		// A copy, so callers cannot change mSelection.
		return new ArrayList<String>(mSelection);
	}

	@Override
	protected Drawable getMarker(File file) {
		// Folders get no marker unless selectable; a tap on a folder row enters it, so a folder
		// can only be ticked through its marker.
		if (file.isDirectory() && !mFolderSelectable) return null;
		final boolean selected = mSelection.contains(toUrl(file.getAbsolutePath()));
		final Drawable icon = getIcon(selected ? mSelectedIcon : mUnselectedIcon);
		if (icon != null) return icon;
		return mContext.getResources().getDrawable(selected ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
	}

	@Override
	protected void onMarkerClick(File file) {
		toggle(file);
	}

	@Override
	protected void onFileClick(File file) {
		toggle(file);
	}

	/**
	 * In single mode, ticking b while a is ticked leaves [b], and tapping b again leaves []; paths
	 * refused by isValidPath are ignored.
	 */
	private void toggle(File file) {
		if (!isValidPath(file.getAbsolutePath())) return;
		final String url = toUrl(file.getAbsolutePath());
		if (mSelection.contains(url)) {
			mSelection.remove(url);
		} else {
			if (!mMultiple) mSelection.clear();
			mSelection.add(url);
		}
		refresh();
	}

	@Override
	protected void onFolderChanged() {
		// Runs before the new folder is listed, so without cross-folder mode the new rows show
		// nothing ticked.
		if (!mCrossFolder) mSelection.clear();
	}

	@Override
	protected boolean onConfirm() {
		return !mSelection.isEmpty();
	}
}
