/*
 * Callbacks an app implements to learn when a banner is shown, fails with a message, is clicked,
 * or loads successfully.
 */
package com.jallatix.android;

public interface JallaTixAdBannerListener {
	
	public void onJallaTixBannerShow(JallaTixAdBanner JallaTixAdBanner);
	
	public void onJallaTixBannerError(JallaTixAdBanner JallaTixAdBanner, String errorMessage);
	
	public void onJallaTixBannerClick(JallaTixAdBanner JallaTixAdBanner);
	
	public void onJallaTixBannerSuccess(JallaTixAdBanner JallaTixAdBanner);
	
}
