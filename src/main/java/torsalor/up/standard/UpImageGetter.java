package torsalor.up.standard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import java.io.File;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;
import torsalor.up.widget.PageSaver;

/**
 * Html.ImageGetter that loads http and https images through a per-user cache and passes other
 * sources straight to TorsalorDrawable.
 */
public class UpImageGetter implements Html.ImageGetter {
	User mUser = null;
	Context mContext = null;
	
	/**
	 * Takes its Context from the user, so user must not be null.
	 */
	public UpImageGetter(User user) {
		mUser = user;
		mContext = user.mContext;
	}
	
	@Override
	public Drawable getDrawable(String source) {
        Drawable drawable = null;
        if (source.toLowerCase().startsWith("http://") || source.toLowerCase().startsWith("https://")) {
    		// Remote images are downloaded to the user's cache first and loaded from there
    		String cache = Storage.getCachePath(source, mUser.id);
    		File file = new File(Uri.parse(cache).getPath());
    		// A cached file is reused only when it exists and is not empty; a zero-length file is
    		// downloaded again.
    		if (file.exists() && file.length() > 0) {
    			drawable = TorsalorDrawable.getDrawable(mContext, null, cache);
    		} else {
        		try {
        			// PageSaver gets callbacks that return null or do nothing; only
        			// downloadDownloadable's write to the cache path is used.
        			PageSaver pageSaver = new PageSaver(mContext, new PageSaver.PageSaveInterface() {
        				public String getNonHtmlPath(String url) {return null;}
        				public String getHtmlPath(String url) {return null;}
        				public String getFilesDir(String url) {return null;}
        				public void remove(String url) {}
        				public void log(String url, String func, String message) {}
        				public String getConfigPath(String url) {return null;}
        			});
        			pageSaver.downloadDownloadable(source, cache);
        			drawable = TorsalorDrawable.getDrawable(mContext, null, cache);
        		} catch (Exception e) {
        			drawable = TorsalorDrawable.getDrawable(mContext, null, "resource://file_image");
        		}
    		}
        } else {
        	drawable = TorsalorDrawable.getDrawable(mContext, null, source);
        }
        // An ImageSpan draws within its drawable's bounds, so without these bounds the image would
        // take no space.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
