/*
 * A lazily made shared instance holds one ICU transliterator. get walks the input once, taking a
 * whole ASCII letter-and-digit run at a time and otherwise one char at a time.
 */
package torsalor.up.widget;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a string into tokens: runs of Latin letters and digits (type LATIN), single Han characters
 * with their pinyin (type PINYIN), and anything else (type UNKNOWN).
 */
public class HanziToPinyin {

	private static HanziToPinyin sInstance;

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;
		public final int type;
		public final String source;
		public final String target;
		Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	/**
	 * The ICU chain turns Han to Latin, folds it to ASCII and upper-cases it, so PINYIN targets
	 * are upper-case ASCII without tone marks.
	 */
	private final Transliterator mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) sInstance = new HanziToPinyin();
		return sInstance;
	}

	public ArrayList<Token> get(String input) {
		final ArrayList<Token> tokens = new ArrayList<Token>();
		// Null input gives an empty list.
		if (input == null) return tokens;
		int i = 0;
		while (i < input.length()) {
			final char c = input.charAt(i);
			// Only chars below 128 start a LATIN run, so accented letters become single UNKNOWN
			// tokens. For example, "ab12中" gives LATIN "ab12" and then one PINYIN token.
			if (c < 128 && Character.isLetterOrDigit(c)) {
				int j = i;
				while (j < input.length() && input.charAt(j) < 128 && Character.isLetterOrDigit(input.charAt(j))) j++;
				tokens.add(new Token(Token.LATIN, input.substring(i, j), input.substring(i, j)));
				i = j;
			} else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				final String s = String.valueOf(c);
				tokens.add(new Token(Token.PINYIN, s, mTransliterator.transliterate(s)));
				i++;
			} else {
				tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
				i++;
			}
		}
		return tokens;
	}
}
