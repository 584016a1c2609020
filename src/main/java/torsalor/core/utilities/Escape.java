/*
 * Converts text to and from JavaScript-style percent escapes. escape keeps ASCII letters, digits
 * and SAFE as they are, and writes any other char as %XX or %uXXXX. unescape reverses both forms,
 * using hex() to read the digits.
 */
package torsalor.core.utilities;

/** JavaScript's escape()/unescape(). */
public class Escape {

	private static final String SAFE = "@*_+-./";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String escape(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length() * 3);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				// Below 256, c >> 4 fits one hex digit, so a space (0x20) becomes %20.
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			} else {
				// Each UTF-16 unit is written separately, so a surrogate pair gives two %u
				// sequences.
				sb.append("%u").append(HEX[c >> 12]).append(HEX[(c >> 8) & 0xF]).append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns -1 when the count digits run past the end or one of them isn't hex.
	 */
	private static int hex(String s, int from, int count) {
		if (from + count > s.length()) return -1;
		int v = 0;
		for (int i = from; i < from + count; i++) {
			final int d = Character.digit(s.charAt(i), 16);
			if (d < 0) return -1;
			v = (v << 4) | d;
		}
		return v;
	}

	/** Malformed sequences are kept as they are, like JavaScript. */
	public static String unescape(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			final char c = s.charAt(i);
			if (c == '%') {
				int v;
				// When %u has bad digits, the two-digit check also fails on 'u', so the '%' is
				// copied unchanged.
				if (i + 1 < s.length() && s.charAt(i + 1) == 'u' && (v = hex(s, i + 2, 4)) >= 0) {
					sb.append((char) v);
					i += 6;
					continue;
				} else if ((v = hex(s, i + 1, 2)) >= 0) {
					sb.append((char) v);
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
