/*
 * Hashes a string with MD5 and formats the digest as hex.
 */
package com.obnenor.bkrestore.ext;

import java.security.MessageDigest;

/**
 * MD5 digests of texts, used as preference keys and cache file names.
 */
public class MD5 {

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits, or null on failure.
	 */
	public static String generateMD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// %02x keeps leading zeros, so byte 0x0a gives "0a" and the result is always 32
			// characters. A null s throws inside the try and so yields null.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
