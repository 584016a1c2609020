package torsalor.core.utilities;

import java.nio.charset.Charset;

public class Base64 {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Decodes Base64 text; null if it isn't valid. */
	public static byte[] decode(String s) {
		if (s == null) return null;
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Base64 of the UTF-8 bytes, on one line. */
	public static String encodeString(String s) {
		if (s == null) return null;
		return android.util.Base64.encodeToString(s.getBytes(UTF8), android.util.Base64.NO_WRAP);
	}
}
