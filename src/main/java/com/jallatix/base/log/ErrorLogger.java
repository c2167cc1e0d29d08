package com.jallatix.base.log;

import android.util.Log;

import com.jallatix.base.DebugConfig;

/**
 * Writes SDK errors to the log when DebugConfig.ErrorLogger is enabled.
 */
public final class ErrorLogger {

	public static void log(Class<?> source, Throwable e) {
		if (DebugConfig.ErrorLogger.enabled) {
			Log.e(source.getSimpleName(), String.valueOf(e), e);
		}
	}

	public static void log(Class<?> source, String message) {
		if (DebugConfig.ErrorLogger.enabled) {
			Log.e(source.getSimpleName(), message);
		}
	}

	public static void log(Class<?> source, String message, Exception e) {
		if (DebugConfig.ErrorLogger.enabled) {
			Log.e(source.getSimpleName(), message, e);
		}
	}
}
