package fr.drasaria.util;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet with '=' padding), on one line with no line breaks.
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Encodes data; "abc" bytes give "YWJj".
	 */
	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	/**
	 * Decodes Base64 text. Line breaks are skipped; other bad input throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
