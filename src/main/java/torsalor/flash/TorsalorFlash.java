package torsalor.flash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Probes the installed Adobe Flash Player app.
 */
public class TorsalorFlash {

	public static final String FLASH_PACKAGE = "com.adobe.flashplayer";

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(FLASH_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isReady(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info != null && info.applicationInfo != null && info.applicationInfo.enabled;
	}

	/**
	 * versionCode of the installed player, -1 when none is installed.
	 */
	public static int getVersionCode(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null ? -1 : info.versionCode;
	}

	/**
	 * versionName of the installed player, null when none is installed.
	 */
	public static String getVersionName(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}
}
