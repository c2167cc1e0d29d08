package com.jallatix.base.toolbar;

import android.webkit.WebSettings;

/**
 * Settings for the ad pages: a local file page that loads the cached local files beside it.
 */
public final class WebSettingsHelper {

	public static void configure(WebSettings settings) {
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
	}

	public static void configure(WebSettings settings, boolean fileAccessFromFiles) {
		settings.setAllowFileAccessFromFileURLs(fileAccessFromFiles);
	}
}
