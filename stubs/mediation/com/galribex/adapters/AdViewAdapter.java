/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 */
package com.galribex.adapters;

import android.content.Context;

import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.Ration;

import java.util.List;

/** Base of a network adapter: the host calls initAdapter, handle, showInstl and clean; the
 * adapter reports back through the onAd* methods. */
public class AdViewAdapter {
	protected Ration ration;
	/** Set when the host asked to show an interstitial that had not arrived yet. */
	protected boolean isShow;
	private AdViewManager manager;

	public void initAdapter(Context context, AdViewManager adViewManager, Ration ration) {
		this.manager = adViewManager;
		this.ration = ration;
	}

	public void handle() {
	}

	public void clean() {
	}

	public void showInstl(Context context) {
		// the host's own bookkeeping of show requests is not part of this stand-in
	}

	public void onAdReturned(Context context, String key, Ration ration, List<?> ads) {
		manager.nativeAds = ads;
		manager.report("onAdReturned", key);
	}

	public void onAdFailed(Context context, String key, Ration ration) {
		manager.report("onAdFailed", key);
	}

	public void onAdClick(Context context, String key, Ration ration) {
		manager.report("onAdClick", key);
	}

	public void onAdDisplyed(Context context, String key, Ration ration) {
		manager.report("onAdDisplyed", key);
	}

	public void onAdRecieved(Context context, String key, Ration ration) {
		manager.report("onAdRecieved", key);
	}

	public void onAdClosed(Context context, String key, Ration ration) {
		manager.report("onAdClosed", key);
	}
}
