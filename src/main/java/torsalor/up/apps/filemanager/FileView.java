/*
 * Builds one row of a file list: an icon on the left and, to its right, a name above a line
 * holding the date and the size, filled from a FileItem by set and tinted while touched. A touch
 * listener recolours the row and then passes each event to a GestureDetector, which calls the
 * onClick or onLongPress callbacks stored by setRunnable. The static helpers format byte counts
 * with thousands separators and choose or decode an icon for a file. CompratorForFileItem puts the
 * parent entry first and non-files before files, then orders by one of the MODE_ keys.
 */
package torsalor.up.apps.filemanager;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import torsalor.core.browser.Browser;
import torsalor.core.style.TorsalorDrawable;
import torsalor.fileSelector.MediaStoreCache;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpUrl;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.storage.Storage;

public class FileView extends LinearLayout {
	
	private final Browser browser;
	private final Context context;
	
	private final ImageView icon;
	private final TextView filename;
	private final TextView filedate;
	private final TextView filesize;
	
	/**
	 * Sort keys for CompratorForFileItem; any other value falls through the switch's default
	 * branch to name order.
	 */
	public static final int MODE_NAME = 0;
	public static final int MODE_TYPE = 1;
	public static final int MODE_MODIFY = 2;
	public static final int MODE_SIZE = 3;
	
	public FileView(Browser browser) {
		super(browser.getContext());
		this.browser = browser;
		this.context = browser.getContext();
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(15, 10, 15, 10);
		this.setBackgroundColor(Color.WHITE);
		
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon box is a fixed 72 by 72, scaled by UpActivity.scale, so each row keeps one icon
        // size whatever the bitmap's own size.
        this.addView(icon, new LinearLayout.LayoutParams((int) UpActivity.scale(72), (int) UpActivity.scale(72)));
        
        // Horizontal inset for the text column and the gap after the date, scaled the same way as
        // the icon.
        int four = (int) UpActivity.scale(10);
        LinearLayout line = new LinearLayout(context); {
        	line.setBackgroundColor(Color.TRANSPARENT);
        	line.setOrientation(LinearLayout.VERTICAL);
        	line.setPadding(four, 0, four, 0);
        }
        
        filename = new TextView(context); {
        	filename.setTextColor(Color.DKGRAY);
        	filename.setBackgroundColor(Color.TRANSPARENT);
        	filename.setTextSize(16);    
        	filename.setSingleLine(false);
        	line.addView(filename, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        LinearLayout fileinfo = new LinearLayout(context); {
        	fileinfo.setBackgroundColor(Color.TRANSPARENT);
        	fileinfo.setOrientation(LinearLayout.HORIZONTAL);
        	fileinfo.setPadding(0, 5, 0, 0);
        	filedate = new TextView(context); {
	        	filedate.setTextColor(Color.GRAY);
	        	filedate.setBackgroundColor(Color.TRANSPARENT);
	        	filedate.setTextSize(12); 
	        	filedate.setSingleLine(true);
	        	filedate.setPadding(0, 0, four, 0);
        	}
        	filesize = new TextView(context); {
	        	filesize.setTextColor(Color.GRAY);
	        	filesize.setBackgroundColor(Color.TRANSPARENT);
	        	filesize.setTextSize(12); 
	        	filesize.setSingleLine(true);
        	}
        	fileinfo.addView(filedate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        	fileinfo.addView(filesize, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line.addView(fileinfo, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
		// Weight 1 gives the text column all the width left after the icon.
		this.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		// Because the view is clickable, its own touch handling claims the gesture even when the
		// detector returns false for ACTION_DOWN, so later MOVE and UP events still reach the
		// listener.
		this.setClickable(true);
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public void onLongPress(final MotionEvent event) {
	            ((Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(50);
	            // A long press fires while the finger is still down, so the highlight from
	            // ACTION_DOWN is cleared before the callback runs.
	            setBackgroundColor(Color.WHITE);
	            postInvalidate();
	            if (onLongPress != null) {onLongPress.run(event);}
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The detector does not report a tap after a long press. onClick stays null until
				// setRunnable is called.
				if (onClick != null) {onClick.run();}
                return true;
			}
		});
		
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The row stays tinted from ACTION_DOWN until the finger lifts, the gesture is
				// cancelled or a move leaves the view's bounds; moving back inside does not
				// restore the tint.
				int action = event.getAction();
				if (action == android.view.MotionEvent.ACTION_DOWN) {
					setBackgroundColor(UpLineLayout.SELECTED_COLOR);
				}
				else if (action == android.view.MotionEvent.ACTION_UP) {
					setBackgroundColor(Color.WHITE);
				}
				else if (action == android.view.MotionEvent.ACTION_MOVE) {
					float x = event.getX();
					float y = event.getY();
					if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
						setBackgroundColor(Color.WHITE);
					}
				}
				else if (action == android.view.MotionEvent.ACTION_CANCEL) {
					setBackgroundColor(Color.WHITE);
				}
				// Every event still goes to the detector after recolouring, so tap and long-press
				// detection see the full sequence.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * When an image has no cached thumbnail, the icon is decoded from disk on this call. The size
	 * shows only for regular files, and the date is hidden on the parent entry.
	 */
	public void set(FileItem fileItem) {
		File file = fileItem.file;
    	
		icon.setImageDrawable(getFileIcon(context, file, browser.mediaStore));
		
		filename.setText(fileItem.filename);
		if (file.isFile()) {
        	filesize.setText(size2str(file.length()));
        	filesize.setVisibility(View.VISIBLE);
        }
		else {filesize.setVisibility(View.GONE);}
        
        if (!fileItem.isParent) {
        	filedate.setText(Storage.getStandardTime(file.lastModified()));
        	filedate.setVisibility(View.VISIBLE);
        }
        else {filedate.setVisibility(View.GONE);}
	}
	
    /**
     * Callbacks for tap and long press. Both start null, and a null one is skipped.
     */
    private Runnable onClick = null;
    private UpDialog.OnMotionEvent onLongPress = null;
    public void setRunnable(Runnable onClick, UpDialog.OnMotionEvent onLongPress) {
    	this.onClick = onClick;
    	this.onLongPress = onLongPress;
    }
    
    /**
     * Groups digits in threes from the right. For 1234567 the length is 7, mod is 1 and n is 2, so
     * the result is "1," then "234", "," and "567", giving "1,234,567". For 123456, mod is 0, so
     * no leading group is written and the result is "123,456". Three digits or fewer come back
     * unchanged.
     */
    public static String size2str(long fileSize) {
		String src = String.valueOf(fileSize);
    	int length = src.length();
    	if (length > 3) {
    		String out = "";
    		int mod = length % 3;
    		int n = length / 3;
    		if (mod > 0) {out = out + src.substring(0, mod) + ",";}
    		for (int i = 0; i < n; i ++) {
    			if (i > 0) {out = out + ",";}
    			out = out + src.substring(i * 3 + mod, i * 3 + 3 + mod);
    		}
    		return out;
    	}
    	else return src;
    }
    
    /**
     * Returns a folder resource for directories, a thumbnail for jpg, jpeg, png and gif files,
     * UpUrl's icon for other files, and the unknown-file resource when the path is neither a file
     * nor a directory.
     */
    public static Drawable getFileIcon(Context context, File file, MediaStoreCache mediaStore) {
    	Drawable icon = null;
    	Resources resources = context.getResources();
    	if (file.isDirectory()) icon = resources.getDrawable(R.drawable.file_folder);
    	else if (file.isFile()) {
        	// The extension is the lower-cased text after the last dot. A path with no dot yields
        	// the whole path, which starts with "/" and so matches no image type.
        	String filepath = file.getAbsolutePath(), ext = filepath.substring(filepath.lastIndexOf(".") + 1).toLowerCase().trim();   	
        	if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
        		String url = mediaStore.getImageThumbnailFromMediaStore(context, file.getAbsolutePath());
        		if (url != null) icon = new BitmapDrawable(TorsalorDrawable.createBitmapByOrientation(url, 90));
        		else {
        			// No cached thumbnail: decode a downsampled copy of the image itself
        			BitmapFactory.Options options = new BitmapFactory.Options();
    	        	// This first decode fills in only outWidth and outHeight, so no pixel memory
    	        	// is allocated.
    	        	options.inJustDecodeBounds = true;
    	        	BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    	        	options.inJustDecodeBounds = false;
    	        	// The longer side is divided by 90 with integer division, and the result is at
    	        	// least 1. A 1800 by 1200 image gives max(20, 13) = 20 and decodes at about 90
    	        	// by 60. An image under 180 pixels on both sides gets 1 and decodes at full
    	        	// size.
    	        	options.inSampleSize = Math.max(1, Math.round(Math.max(options.outHeight / 90, options.outWidth / 90)));     	
    	        	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    	        	icon = new BitmapDrawable(bitmap);
        		}
        	}
        	else icon = UpUrl.getFileIcon(context, "file://" + file.getAbsolutePath());
		}
    	else icon = resources.getDrawable(R.drawable.file_unknown);
    	return icon;
    }
    
    /**
     * filename is the text shown in the row and is what type ordering compares. isParent marks the
     * entry that the comparator sorts first and whose date set hides.
     */
    public static class FileItem {
    	public File file;
    	public String filename;
    	public boolean isParent = false;
    }
    
    public static class CompratorForFileItem  implements Comparator<FileItem>{
        private final int mMode;
        /**
         * Names are compared with a Collator for the simplified-Chinese locale rather than by char
         * codes.
         */
        private final Collator mCollator = Collator.getInstance(Locale.CHINA);
        public CompratorForFileItem(int mode) {
            mMode = mode;
        }
        @Override
        public int compare(FileItem object1, FileItem object2) {
        	// Kept as a long because the date and size branches subtract longs. The last line
        	// reduces it to -1, 0 or 1, so a gap such as 5,000,000,000 bytes cannot be cut down to
        	// an int with the wrong sign.
        	long diff;
        	// A parent entry sorts ahead of everything. Entries that are not regular files, such
        	// as folders, come before files.
        	if (object1.isParent) diff = -1;
        	else if (object2.isParent) diff = 1;
        	else {
        		if (object1.file.isFile() && !object2.file.isFile()) diff = 1;
        		else if (!object1.file.isFile() && object2.file.isFile()) diff = -1;
        		else {
    	            switch (mMode) {
    		            default:
    		            case MODE_NAME:
    		            	diff = mCollator.compare(object1.file.getName(), object2.file.getName());
    		                break;
    		            case MODE_TYPE:
    		            	// Type order splits the displayed filename, while name order uses the
    		            	// file's own name.
    		            	diff = getDiff(object1.filename, object2.filename);
    		                break;
    		            case MODE_MODIFY:
    		            	diff = object1.file.lastModified() - object2.file.lastModified();
    		                break;
    		            case MODE_SIZE:
    		            	diff = object1.file.length() - object2.file.length();
    		                break;
    	            }
        		}
        	}
        	return (diff > 0) ? 1 : ((diff == 0) ? 0 : -1);
        }
        /**
         * Splits each name at its last dot, so "a.tar.gz" gives name "a.tar" and type "gz". A name
         * with no dot gets an empty type. Types are compared first, and names only break ties.
         */
        private int getDiff(String filename1, String filename2) {
        	String name1, type1, name2, type2;
        	if (filename1.contains(".")) {
        		int m = filename1.lastIndexOf(".");
        		name1 = filename1.substring(0, m);
        		type1 = filename1.substring(m + 1);
        	}
        	else {
        		name1 = filename1;
        		type1 = "";
        	}
        	if (filename2.contains(".")) {
        		int m = filename2.lastIndexOf(".");
        		name2 = filename2.substring(0, m);
        		type2 = filename2.substring(m + 1);
        	}
        	else {
        		name2 = filename2;
        		type2 = "";
        	}
        	int diff = mCollator.compare(type1, type2);
        	if (diff == 0) diff = mCollator.compare(name1, name2);
        	return diff;
        }
        @Override
        public boolean equals(Object object) {
            return true;
        }
    }
}
