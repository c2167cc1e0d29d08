package com.jallatix.android;

/**
 * Callbacks of one native ad. Each one receives the ad view that raised the event.
 */
public interface JallaTixAdNativeListener {

	public void onJallaTixNativeShow(JallaTixAdNative adNative);

	public void onJallaTixNativeClick(JallaTixAdNative adNative);

}
