/*
 * Shows a dialog that browses one folder at a time inside getRoot() and leaves the choices to
 * subclasses through hook methods. open picks a start folder and builds a path label, a list and
 * an optional bottom view, then load fills mEntries from mCurrent and EntryAdapter draws one row
 * per entry. A tap on a row goes through changeFolder, which checks canEnter, calls
 * onFolderChanged and reloads, or goes to onFileClick; a tap on a row's marker goes to
 * onMarkerClick. mPathView and mAdapter are only created in open, so load and refresh have views
 * to update only after open has run.
 */
package torsalor.fileSelector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.style.StyleSheet;
import torsalor.core.style.TorsalorDrawable;

/**
 * Shared base of the file, folder and save-as pickers: a dialog listing one folder under
 * getRoot(), with folders first, an ".." entry, per-extension icons and an extension filter.
 * Paths handed to the hooks are absolute file system paths; results are "file://" urls.
 */
public abstract class FileListDialog {

	protected final Browser mBrowser;
	protected final Context mContext;
	/** Absolute path of the folder shown. */
	protected String mCurrent = null;
	/**
	 * Icon url for folders and for the ".." row; it is protected so a subclass can set it without
	 * setFileIcons.
	 */
	protected String mFolderIcon = null;
	private String mUnknownIcon = null;
	/**
	 * Icon urls keyed by extension, looked up in getView with the lower-case extension; null until
	 * setFileIcons is called.
	 */
	private StyleSheet mIconUrls = null;
	/**
	 * Drawables by url for the dialog's lifetime; getIcon checks containsKey, so a url whose load
	 * gave null is stored too and is not fetched again.
	 */
	private final HashMap<String, Drawable> mIcons = new HashMap<String, Drawable>();
	/**
	 * Lower-case extensions without a leading dot; an empty list means no filter.
	 */
	private final ArrayList<String> mExtensions = new ArrayList<String>();
	/**
	 * Rows in display order; a null element stands for the ".." row and is only ever added first.
	 */
	private final ArrayList<File> mEntries = new ArrayList<File>();
	private TextView mPathView;
	/**
	 * Null until open runs, which is why refresh checks it.
	 */
	private BaseAdapter mAdapter;

	protected FileListDialog(Browser browser) {
		mBrowser = browser;
		mContext = browser.getContext();
	}

	/** Top folder of the dialog. */
	protected String getRoot() {
		// Default root; subclasses may narrow it, and isInRoot and canEnter then keep browsing
		// inside it.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Whether a path may be entered or chosen. */
	protected boolean isValidPath(String path) {
		return true;
	}

	/** Whether a path is left out of the listing. */
	protected boolean isHiddenPath(String path) {
		return false;
	}

	/** Comma-separated extensions of the files listed, e.g. "jpg,jpeg,png"; empty lists all. */
	public void setExtensions(String extensions) {
		// Example: " .JPG, png ,,x" yields [jpg, png, x]; blanks are dropped by the length check,
		// and null just clears the filter.
		mExtensions.clear();
		if (extensions == null) return;
		for (String ext : extensions.split(",")) {
			ext = ext.trim().toLowerCase();
			if (ext.startsWith(".")) ext = ext.substring(1);
			if (ext.length() > 0) mExtensions.add(ext);
		}
	}

	/** Icon urls: for unknown files, for folders, and "ext:url;ext:url;…" for known extensions. */
	public void setFileIcons(String unknownIcon, String folderIcon, String icons) {
		mUnknownIcon = unknownIcon;
		mFolderIcon = folderIcon;
		mIconUrls = new StyleSheet(mContext).parseStyle(icons);
	}

	protected boolean hasExtensions() {
		return !mExtensions.isEmpty();
	}

	/**
	 * Compares only the text after the last dot: "archive.tar.GZ" matches "gz", "README" matches
	 * nothing once a filter is set, and ".profile" gives "profile".
	 */
	protected boolean matchesExtension(String name) {
		if (mExtensions.isEmpty()) return true;
		final int dot = name.lastIndexOf('.');
		return dot >= 0 && mExtensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/** Whether a file (not a folder) is listed. */
	protected boolean acceptFile(File file) {
		return matchesExtension(file.getName());
	}

	/** Marker drawn at the end of a row, or null for none. */
	protected Drawable getMarker(File file) {
		return null;
	}

	protected void onMarkerClick(File file) { }

	protected void onFileClick(File file) { }

	protected void onFolderChanged() { }

	/** Called on OK; the runnable given to open runs only when this returns true. */
	protected abstract boolean onConfirm();

	protected static String toUrl(String path) {
		return "file://" + path;
	}

	protected static String toPath(String url) {
		if (url == null) return null;
		String path = url.trim();
		if (path.startsWith("file://")) path = path.substring(7);
		while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path;
	}

	protected Drawable getIcon(String url) {
		if (url == null || url.length() == 0) return null;
		if (!mIcons.containsKey(url)) mIcons.put(url, TorsalorDrawable.getDrawable(mBrowser, url));
		return mIcons.get(url);
	}

	/**
	 * Matches the root itself or anything under root plus "/", so with root "/sdcard" the path
	 * "/sdcard2" is outside; a root of "/" already ends in a slash and takes every absolute path.
	 */
	private boolean isInRoot(String path) {
		final String root = toPath(getRoot());
		return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
	}

	/**
	 * Cheap file checks run first; the subclass hook isValidPath runs last, only for readable
	 * folders inside the root.
	 */
	private boolean canEnter(String path) {
		final File dir = new File(path);
		return dir.isDirectory() && dir.canRead() && isInRoot(path) && isValidPath(path);
	}

	/** Shows the dialog at path (a path or "file://" url; null opens the storage card or the root). */
	protected void open(String path, String title, View bottom, final Runnable onConfirmed) {
		// Start folder fallback: the requested path if it can be entered, then external storage,
		// then the root without a further check.
		String start = toPath(path);
		if (start == null || !canEnter(start)) start = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!canEnter(start)) start = toPath(getRoot());
		mCurrent = start;

		// Converts dp to pixels: at density 2 the 10 dp padding becomes 20 px.
		final float density = mContext.getResources().getDisplayMetrics().density;
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(mContext);
		mPathView.setTypeface(Typeface.DEFAULT_BOLD);
		mPathView.setPadding((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
		layout.addView(mPathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final ListView list = new ListView(mContext);
		mAdapter = new EntryAdapter(density);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null entry is the ".." row; getParent returns null at the file system top, and
				// changeFolder still rejects a parent outside the root.
				final File file = mEntries.get(position);
				if (file == null) {
					final String up = new File(mCurrent).getParent();
					if (up != null) changeFolder(up);
				} else if (file.isDirectory()) {
					changeFolder(file.getAbsolutePath());
				} else {
					onFileClick(file);
				}
			}
		});
		// The list is fixed at half the screen height in pixels so the bottom view and buttons
		// stay visible.
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources().getDisplayMetrics().heightPixels / 2));
		if (bottom != null) layout.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Fills the list before the dialog is shown, so it opens with content.
		load();

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// onConfirm runs first and may refuse; the runnable only runs when it returns
					// true, while the dialog closes either way as any AlertDialog button does.
					if (onConfirm() && onConfirmed != null) onConfirmed.run();
				}
			})
			.setNegativeButton(android.R.string.cancel, null);
		if (title != null && title.trim().length() > 0) builder.setTitle(title);
		builder.show();
	}

	/**
	 * onFolderChanged runs before load so subclass state, such as a selection, is already updated
	 * when the new rows are drawn.
	 */
	private void changeFolder(String path) {
		if (!canEnter(path)) return;
		mCurrent = path;
		onFolderChanged();
		load();
	}

	/** Lists mCurrent again. */
	protected void refresh() {
		// Only redraws the rows from mEntries as they are; reading the folder again is done by
		// load.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	private void load() {
		mEntries.clear();
		final String root = toPath(getRoot());
		final File parent = new File(mCurrent).getParentFile();
		// The ".." row appears only below the root and only when the parent is still inside it.
		if (!mCurrent.equals(root) && parent != null && isInRoot(parent.getAbsolutePath())) mEntries.add(null);
		// listFiles gives null for an unreadable folder, which leaves at most the ".." row.
		final File[] files = new File(mCurrent).listFiles();
		if (files != null) {
			// Folders before files, then by name ignoring case: entries b.txt, dir A, a.jpg, dir z
			// are listed as A, z, a.jpg, b.txt.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File file : files) {
				if (isHiddenPath(file.getAbsolutePath())) continue;
				// Folders skip acceptFile, so the extension filter never hides a folder;
				// isHiddenPath is applied to both.
				if (file.isDirectory() || acceptFile(file)) mEntries.add(file);
			}
		}
		mPathView.setText(mCurrent);
		refresh();
	}

	/**
	 * Builds a new row on every call and ignores convertView, so each refresh shows the current
	 * icons and markers.
	 */
	private class EntryAdapter extends BaseAdapter {

		private final int mIconSize, mPadding;

		EntryAdapter(float density) {
			mIconSize = (int) (40 * density);
			mPadding = (int) (5 * density);
		}

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final File file = mEntries.get(position);
			final LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(mPadding, mPadding, mPadding, mPadding);
			final ImageView icon = new ImageView(mContext);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final TextView name = new TextView(mContext);
			name.setPadding(mPadding * 2, 0, mPadding, 0);
			name.setSingleLine(true);
			if (file == null) {
				icon.setImageDrawable(getIcon(mFolderIcon));
				name.setText("..");
			} else {
				if (file.isDirectory()) {
					icon.setImageDrawable(getIcon(mFolderIcon));
				} else {
					final String fileName = file.getName();
					final int dot = fileName.lastIndexOf('.');
					// "Photo.JPG" is looked up as "jpg"; with no dot, no parsed icons or no entry,
					// the unknown-file icon is used.
					final String url = dot < 0 || mIconUrls == null ? null : mIconUrls.get(fileName.substring(dot + 1).toLowerCase());
					icon.setImageDrawable(getIcon(url != null ? url : mUnknownIcon));
				}
				name.setText(file.getName());
			}
			row.addView(icon, new LinearLayout.LayoutParams(mIconSize, mIconSize));
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// The ".." row never gets a marker because getMarker is not called for it.
			final Drawable marker = file == null ? null : getMarker(file);
			if (marker != null) {
				final ImageView select = new ImageView(mContext);
				select.setImageDrawable(marker);
				select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMarkerClick(file);
					}
				});
				row.addView(select, new LinearLayout.LayoutParams(mIconSize, mIconSize));
			}
			return row;
		}
	}
}
