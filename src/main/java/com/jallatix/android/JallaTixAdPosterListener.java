package com.jallatix.android;

/**
 * Interstitial callbacks. PreShow means the poster is ready and show() will display it.
 */
public interface JallaTixAdPosterListener {

	public void onJallaTixPosterPreShow();

	public void onJallaTixPosterClick();

	public void onJallaTixPosterError(String errorMessage);

	public void onJallaTixPosterClose();

}
