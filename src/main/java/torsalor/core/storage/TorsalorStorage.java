/*
 * Reports the total and available byte counts of the device's data partition, each read from a new
 * StatFs, and passes the browser and the name "Storage" to JavascriptObject.
 */
package torsalor.core.storage;

import android.os.Environment;
import android.os.StatFs;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorStorage extends JavascriptObject {

	public TorsalorStorage(Browser browser) {
		super(browser, "Storage");
	}

	// Bytes of the internal storage (data partition).
	public static long getTotalROMSize() {
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}

	/**
	 * Available bytes are the ones usable by apps, which can be fewer than the partition's free
	 * bytes.
	 */
	public static long getAvailableROMSize() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}
}
