package com.github.bellatix.support.cache;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns cache keys into file names.
 */
public class CacheFileNames {

	/**
	 * The file name is the MD5 of the key's UTF-8 bytes in lower-case hex, so any key (a URL, for
	 * example) gives a safe name of 32 characters.
	 */
	public static String forKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder(digest.length * 2);
			for (byte part : digest) {
				// The mask maps the signed byte to 0 to 255, so %02x always gives two digits. For
				// example, byte -1 becomes "ff", not "ffffffff".
				name.append(String.format("%02x", part & 0xff));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so neither catch is expected to run.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
