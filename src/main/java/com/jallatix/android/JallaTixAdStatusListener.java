package com.jallatix.android;

/**
 * Download state of a native ad, as the core reports it: the ad's id and its status (1 to
 * download, 2 downloading, 3 downloaded, 4 installed, 0 after a failed download).
 */
public interface JallaTixAdStatusListener {

	public void updateAdStatus(int adId, int status);

}
