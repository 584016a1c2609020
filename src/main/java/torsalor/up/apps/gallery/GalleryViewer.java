package torsalor.up.apps.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.storage.Storage;

/**
 * Full-screen GalleryLayout over one folder of pictures and videos, the camera folder by default.
 */
public class GalleryViewer extends Dialog {
	
	private GalleryViewer(UpLayout upLayout, String path) {
		super(upLayout.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final GalleryLayout layout = new GalleryLayout(upLayout);
		setContentView(layout);
		// Construction both shows the dialog and starts loading, so start keeps no reference to
		// it.
		show();
		layout.load(path, true);
	}
	
	public static void start(UpLayout upLayout, String path) {
		if (path == null) {
			final String root = Storage.getSdCardRoot();
			if (root == null) {
				upLayout.getBrowser().application.error(upLayout.getContext().getString(R.string.error_sdcard_notfound));
				return;
			}
			path = root + "/DCIM/Camera";
		} else if (!path.toLowerCase().startsWith("file://")) {
			path = "file://" + path;
		}
		new GalleryViewer(upLayout, path);
	}
	
	public static void showImageInfo(Context context, String url) {
		show(context, new FileListeners.ImageInfo(context, url));
	}
	
	public static void showVideoInfo(Context context, String url) {
		show(context, new FileListeners.VideoInfo(context, url));
	}
	
	/**
	 * Posts to the UI thread, so context must be an Activity. An info that carries an error shows
	 * that error text instead of the HTML.
	 */
	private static void show(final Context context, final FileListeners.FileInfo info) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(R.string.info)
					.setMessage(info.error == null ? Html.fromHtml(info.getHtml()) : info.error)
					.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
	
}
