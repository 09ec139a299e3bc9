package net.dorrovel.meepo.api;

import java.nio.charset.Charset;

/**
 * Encodes a value the way JavaScript's encodeURIComponent does.
 */
public class MyURLEncoder {
	private static final String UNRESERVED = "-_.!~*'()";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Every character but A-Z a-z 0-9 - _ . ! ~ * ' ( ) is percent-encoded from its UTF-8 bytes,
	 * so "/" becomes %2F and a space %20.
	 */
	public static String encodeURIComponent(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(Charset.forName("UTF-8"))) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| UNRESERVED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}
}
