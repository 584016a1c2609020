/*
 * Builds the package-scoped action names for the app's service intents by appending a fixed suffix
 * to the running package name, so each installed package gets its own actions; UpReceiver and the
 * services match incoming actions against these values.
 */
package torsalor.up.service;

import android.content.Context;

public class UpIntent {

	public static String SAVELATER(Context context) {
		return context.getPackageName() + ".intent.action.SAVELATER";
	}

	/**
	 * The suffix word order differs from the method name, so always build this action through this
	 * method.
	 */
	public static String SAVELATER_SEQUENTIAL(Context context) {
		return context.getPackageName() + ".intent.action.SEQUENTIALSAVELATER";
	}

	public static String DOWNLOAD(Context context) {
		return context.getPackageName() + ".intent.action.DOWNLOAD";
	}

	public static String DOWNLOAD_STOP(Context context) {
		return context.getPackageName() + ".intent.action.STOPDOWNLOAD";
	}

	public static String UPLOAD(Context context) {
		return context.getPackageName() + ".intent.action.UPLOAD";
	}

	public static String UPLOAD_STOP(Context context) {
		return context.getPackageName() + ".intent.action.STOPUPLOAD";
	}

	public static String FTPSERVER_START(Context context) {
		return context.getPackageName() + ".intent.action.STARTFTPSERVER";
	}

	public static String FTPSERVER_STOP(Context context) {
		return context.getPackageName() + ".intent.action.STOPFTPSERVER";
	}

}
