package com.jallatix.manager.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler on which AdCacheManager runs script in the ad web views: the main thread.
 */
final class ThreadHelper {
	private static Handler handler;

	/**
	 * Synchronized so concurrent calls create a single handler. getHandler returns null until init
	 * has run.
	 */
	static synchronized void init() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
	}

	static Handler getHandler() {
		return handler;
	}
}
