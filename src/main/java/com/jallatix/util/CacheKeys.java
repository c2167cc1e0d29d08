package com.jallatix.util;

import com.jallatix.base.security.CryptoUtil2;

import java.io.UnsupportedEncodingException;

/**
 * Keys for cached files and stored values that belong to a URL.
 */
public final class CacheKeys {

	public static String keyFor(String url) {
		try {
			return CryptoUtil2.encode(url, "");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
