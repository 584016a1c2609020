/*
 * Supplies drawables for images referenced in HTML rendered through Html.fromHtml, caching remote
 * images on disk per user. An http or https source is looked up at the user's cache path and
 * downloaded there first when that file is missing or empty. Any other source string goes straight
 * to TorsalorDrawable.
 */
package torsalor.up.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import java.io.File;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.PageSaver;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class CachableDrawableGetter implements Html.ImageGetter {
	
	User mUser;
	Context mContext;
	
	public CachableDrawableGetter(User user){
		mUser = user;
		mContext = mUser.mContext;
	}
	
	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable;
		if (source.toLowerCase().startsWith("http://")||source.toLowerCase().startsWith("https://")){
			String cachePath = Storage.getCachePath(source,mUser.id);
			File file = new File(Uri.parse(cachePath).getPath());
			// A zero-length file counts as missing, so an empty cache file is downloaded again.
			if ((file.exists())&&(file.length()>0)){
				drawable = TorsalorDrawable.getDrawable(mContext, null,cachePath);
			} else {
				try{
					// The save interface returns null paths and ignores logging, because only
					// downloadDownloadable with an explicit target path is used here.
					PageSaver pageSaver = new PageSaver(mContext, new PageSaver.PageSaveInterface(){
						@Override public void remove(String url) { }
						@Override public String getConfigPath(String url) { return null; }
						@Override public String getFilesDir(String url) { return null; }
						@Override public String getHtmlPath(String url) { return null; }
						@Override public String getNonHtmlPath(String url) { return null; }
						@Override public void log(String url, String type,String string) { }
					});				
					pageSaver.downloadDownloadable(source, cachePath);
					drawable = TorsalorDrawable.getDrawable(mContext, null,cachePath);
				} catch (Exception e){
					// Any exception during download or loading falls back to the file_image
					// resource instead of propagating to the HTML renderer.
					drawable = TorsalorDrawable.getDrawable(mContext, null,"resource://file_image");	
				}
			}
		} else {
			drawable = TorsalorDrawable.getDrawable(mContext, null,source);
		}		
		// An ImageGetter drawable needs bounds set, or it is drawn with empty bounds; here it gets
		// its intrinsic size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());	
		return drawable;
	}	
}
