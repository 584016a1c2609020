package torsalor.fileSelector;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * Looks up the MediaStore thumbnails of image files, remembering what was found.
 */
public class MediaStoreCache {

	private final HashMap<String, String> mThumbnails = new HashMap<String, String>();

	/** "file://" url of the MediaStore thumbnail of the image at path, or null. */
	public String getImageThumbnailFromMediaStore(Context context, String path) {
		synchronized (mThumbnails) {
			// containsKey tells a cached null apart from a path not looked up yet, so a miss is
			// not queried again.
			if (mThumbnails.containsKey(path)) return mThumbnails.get(path);
		}
		String result = null;
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// Matches the DATA column exactly, so the path must be written the same way MediaStore
			// stores it.
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				final long id = cursor.getLong(0);
				// The first cursor is closed here because the variable is reused; finally then
				// closes the thumbnail cursor.
				cursor.close();
				cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(resolver, id,
						MediaStore.Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA });
				if (cursor != null && cursor.moveToFirst()) {
					final String thumbnail = cursor.getString(0);
					// A thumbnail row is used only if its file exists on disk.
					if (thumbnail != null && new java.io.File(thumbnail).isFile()) result = "file://" + thumbnail;
				}
			}
		} catch (Exception e) {
			// Any failure of either query is treated as no thumbnail and cached as such.
			result = null;
		} finally {
			if (cursor != null) cursor.close();
		}
		synchronized (mThumbnails) {
			mThumbnails.put(path, result);
		}
		return result;
	}
}
