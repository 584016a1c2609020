package torsalor.core.browser.clazz;

import android.content.Context;

import torsalor.core.browser.Browser;

/**
 * Handles URLs and files whose name ends with one of the extensions ("swf", "cartoon.php" ...).
 */
public abstract class ExtensionListener {

	private final String[] mExtensions;

	public ExtensionListener(String[] extensions) {
		mExtensions = extensions;
	}

	/** Whether http(s) and other remote URLs with these extensions are handled. */
	public abstract boolean shouldProcessOnline();

	/** Whether local files (file:// or a path) with these extensions are handled. */
	public abstract boolean shouldProcessLocal();

	public abstract boolean shouldAddToHistory(String url);

	public abstract void run(Context context, Browser browser, String url);

	/** True if the path (without query and fragment) ends with "." + an extension; a compound one ("gallery.php") may also be the whole file name. */
	public boolean isListeningTo(String path) {
		if (path == null || mExtensions == null) return false;
		final String lower = path.toLowerCase();
		for (int i = 0; i < mExtensions.length; i++) {
			final String ext = mExtensions[i].toLowerCase();
			if (lower.endsWith("." + ext)) return true;
			if (ext.indexOf('.') > 0 && (lower.equals(ext) || lower.endsWith("/" + ext))) return true;
		}
		return false;
	}
}
