package com.jallatix.base;

/**
 * Debug switches of the SDK.
 */
public final class DebugConfig {

	public static final class ErrorLogger {
		/** Logs SDK errors and lets the ad pages be debugged. */
		public static boolean enabled = false;
	}
}
