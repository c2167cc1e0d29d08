package com.jallatix.base.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File-name-safe names for the loaders' cache files.
 */
public final class FileNameUtil {

	/** The MD5 of name and key in hex. */
	public static String encode(String name, String key) throws UnsupportedEncodingException {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest((name + key).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
