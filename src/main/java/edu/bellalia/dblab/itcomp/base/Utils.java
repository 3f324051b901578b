package edu.bellalia.dblab.itcomp.base;

import java.nio.charset.StandardCharsets;

public class Utils {
	/** One byte a character: the packets size their keys by String.length(). */
	public static byte[] getBytesFromString(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String getStringFromBytes(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
