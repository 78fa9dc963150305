/*
 * Static string helpers: lower-case MD5 hex, an emptiness check, cutting to a length, and number
 * parsing with a fallback value.
 */
package com.zalrinor.util;

import java.security.MessageDigest;

public class StringUtil {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives "" instead of a hash.
			return "";
		}
	}

	public static boolean isNotNull(String str) {
		// "  " and "null" count as empty, but " null" does not, because the literal compare is
		// made on the untrimmed text.
		return str != null && !str.trim().equals("") && !str.equals("null");
	}

	/**
	 * The first n characters, with "..." when the text was cut.
	 */
	public static String getLengthString(String str, int n) {
		if (str == null)
			return "";
		return str.length() > n ? str.substring(0, n) + "..." : str;
	}

	public static int toInt(String str, int defValue) {
		try {
			// null, "" or "4.2" give defValue (the NullPointerException or NumberFormatException
			// is caught); " 42 " gives 42.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long toLong(String str, long defValue) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static String toTrim(String str) {
		return str == null ? "" : str.trim();
	}
}
