package com.jallatix.android;

/**
 * Splash callbacks.
 */
public interface JallaTixAdSplashListener {

	public void onJallaTixSplashShow();

	public void onJallaTixSplashClose();

	public void onJallaTixSplashError(String errorMessage);

}
