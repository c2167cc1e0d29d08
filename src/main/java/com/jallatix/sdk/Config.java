package com.jallatix.sdk;

/**
 * Host-settable SDK options.
 */
public final class Config {
	/** Clears the download notification once the download has completed. */
	public static boolean autoCancel = true;
}
