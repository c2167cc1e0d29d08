package com.jallatix.android;

import android.content.Context;

import java.io.File;

/**
 * Decides whether the downloaded core jar may be tried. It needs the update switch on and the jar
 * on disk; a failed external load turns the path off for the rest of the process.
 */
final class AdCoreController {
	private static AdCoreController instance;
	private static boolean usable = true;
	private static boolean bannerCoreEnabled = true;

	private final SdkConfig config;

	private AdCoreController(Context context) {
		config = SdkConfig.getInstance(context);
	}

	static synchronized AdCoreController getInstance(Context context) {
		if (instance == null) {
			instance = new AdCoreController(context);
		}
		return instance;
	}

	static void setUsable(boolean value) {
		usable = value;
	}

	static void setBannerCoreEnabled(boolean value) {
		bannerCoreEnabled = value;
	}

	final boolean isUsable() {
		return usable && config.isUSwitch() && new File(config.getJarPath()).isFile();
	}

	final boolean isBannerCoreEnabled() {
		return bannerCoreEnabled && config.isBannerSwitch() && isUsable();
	}

	final boolean isActivityCoreEnabled() {
		return isUsable();
	}
}
