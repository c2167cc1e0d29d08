package com.jallatix.base;

public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Cuts s to at most n characters. */
	public static String truncate(String s, int n) {
		return s.length() <= n ? s : s.substring(0, n);
	}
}
