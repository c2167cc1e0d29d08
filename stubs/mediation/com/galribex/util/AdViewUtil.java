/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 */
package com.galribex.util;

public class AdViewUtil {

	public static void logInfo(String message) {
		System.out.println("[mediation] " + message);
	}

	public static void logDebug(String message) {
		System.out.println("[mediation] " + message);
	}
}
