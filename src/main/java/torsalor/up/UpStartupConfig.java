/*
 * Parses startup text whose first line is the start URL and whose later lines each describe a
 * favorite as key=value pairs split by semicolons. It then adds those favorites to a user's
 * bookmarks. UpStart.init reads url and calls addFavorite only when the list is non-empty.
 */
package torsalor.up;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.utilities.Utilities;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.DatabaseInterface;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class UpStartupConfig {
	
	/**
	 * Built from one parsed line. name and url stay null when their keys are missing, and force is
	 * true only for the exact value "true". icon is always a snapshot-sized bitmap, left blank
	 * when no icon path is given or the file cannot be decoded.
	 */
	public static class UpFavoriteItem {
		public final String name;
		public final String url;
		public final Bitmap icon;
		public final boolean force;
		public UpFavoriteItem(HashMap<String, String> map) {
			name = map.containsKey("name") ? map.get("name") : null;
			url = map.containsKey("url") ? map.get("url") : null;
			force = map.containsKey("force") ? map.get("force").equals("true") : false;
			icon = Bitmap.createBitmap(BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
			final String path = map.containsKey("icon") ? map.get("icon") : null;
			if (path != null) {
				final Bitmap bmp = BitmapFactory.decodeFile(Uri.parse(path).getPath());
				if (bmp != null) {
					final Canvas canvas = new Canvas(icon);
					canvas.drawColor(Color.DKGRAY);
					final Rect dst = new Rect();
					// The decoded image is scaled by screen density and centered on a dark gray
					// fill. For example, a 40 px image at density 1.5 becomes 60 px and is placed
					// at (width-60)/2.
					final float scale = UpActivity.screenDensity;
					final int w = (int) (bmp.getWidth() * scale);
					final int h = (int) (bmp.getHeight() * scale);
					dst.top = (icon.getHeight()-h)/2;
					dst.bottom = dst.top + h;
					dst.left = (icon.getWidth()-w)/2;
					dst.right = dst.left + w;
					canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), dst, null);
					bmp.recycle();
				}
			}
		}
	}
	
	public final String url;
	public final ArrayList<UpFavoriteItem> favorites;
	
	public UpStartupConfig(String cfg) {
		if (cfg == null) {
			url = null;
			favorites = null;
		} else {
			// Carriage returns are dropped so CRLF text splits the same way as LF text.
			cfg = cfg.replace("\r", "");
			String[] parts = cfg.split("\n");
			url = parts[0];
			if (parts.length == 1) {
				favorites = null;
			} else {
				favorites = new ArrayList<UpFavoriteItem>();
				for(int i=1; i<parts.length; i++) {
					HashMap<String, String> map = Utilities.string2map(parts[i], ";", "=", true);
					if (map != null) {
						UpFavoriteItem favorite = new UpFavoriteItem(map);
						// Lines without a name or url are skipped.
						if (favorite.name != null && favorite.url != null) {
							favorites.add(favorite);
						}
					}
				}
			}
		}
	}
	
	public void addFavorite(final User user) {
		final BrowserFavorite manager = new BrowserFavorite(user);
		final ArrayList<DatabaseInterface> array = manager.getAll();
		// blank is taken once, before adding. On an empty store every item is added; otherwise
		// only forced items are.
		final boolean blank = array.size() == 0;
		final int length = favorites.size();
		if (length != 0) {
			for(int i=0; i<length; i++) {
				final UpFavoriteItem favorite = favorites.get(i);
				if (favorite.name != null && favorite.url != null && (favorite.force || blank)) {
					try {
						BrowserFavorite.add(user, favorite.name, favorite.url, favorite.icon);
					} catch (Exception e) {
						Storage.log("UpStartupConfig.addFavorite:"+favorite.url, 1, e.getLocalizedMessage(), user.id);
					}
				}
			}
		}
	}

}
