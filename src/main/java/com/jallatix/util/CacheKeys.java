package com.jallatix.util;

import com.jallatix.base.security.FileNameUtil;

import java.io.UnsupportedEncodingException;

/**
 * Keys for cached files and stored values that belong to a URL.
 */
public final class CacheKeys {

	public static String keyFor(String url) {
		try {
			// The same url always gives the same key; both the APK path and the saved ad data use
			// it.
			return FileNameUtil.encode(url, "");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
