/*
 * Stores and reads string and int values in the app context's private "JallaTix" shared
 * preferences.
 */
package com.jallatix.manager.prefs;

import android.content.Context;

import com.jallatix.base.app.AppContext;

public final class CacheStore {
	public final static void putString(final String key, final String value) {
		// The commit writes to disk synchronously before returning.
		AppContext.getContext()
				.getSharedPreferences("JallaTix", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public final static String getString(final String key) {
		// A missing key returns the empty default rather than null.
		return AppContext.getContext()
				.getSharedPreferences("JallaTix", Context.MODE_PRIVATE)
				.getString(key, "");
	}

	public final static void putInt(final String key, final int value) {
		AppContext
				.getContext()
				.getSharedPreferences("JallaTix",
						Context.MODE_PRIVATE).edit().putInt(key, value)
				.commit();
	}
}
