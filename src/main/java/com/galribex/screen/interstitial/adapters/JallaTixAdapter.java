package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.Ration;
import com.jallatix.android.JallaTixAdPoster;
import com.jallatix.android.JallaTixAdPosterListener;
import com.jallatix.android.JallaTixManager;

/**
 * Interstitial adapter for JallaTix; the poster is created in initAdapter, so handle() and clean()
 * have nothing to do.
 */
public class JallaTixAdapter extends AdViewAdapter {
	private Context activity;
	private JallaTixAdPoster adv;

	private String key;
	private boolean isReceived = false;

	private static int networkType() {
		return 6;
	}

	public static void load(AdapterRegistry registry) {
		try {
			Class<?> adapterClass = Class
					.forName("com.jallatix.android.JallaTixAdPoster");
			if (adapterClass != null) {
				registry.register(networkType() + "_instl", JallaTixAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		key = ration.rationKey;
		activity = (Activity) AdViewManager.getAdRationContext(key);
		/** 初始化JallaTixManager */
		JallaTixManager.getInstance()
				.initJallaTixManager(context, ration.key2);
		// The context argument must be an Activity here, or this cast throws.
		adv = new JallaTixAdPoster((Activity) context, ration.adSlotId, 0);
		adv.setJallaTixAdPosterListener(mListener);
	}

	@Override
	public void handle() {
	}

	@Override
	public void clean() {
	}

	@Override
	public void showInstl(Context context) {
		// An ad is shown at most once per load: the flag is cleared before showing.
		if (isReceived) {
			isReceived = false;
			show();
		}
		super.showInstl(context);
	}

	public void show() {
		adv.show();
		super.onAdDisplyed(activity, key, ration);
	}

	private JallaTixAdPosterListener mListener = new JallaTixAdPosterListener() {

		@Override
		public void onJallaTixPosterClose() {
			AdViewUtil.logDebug("onJallaTixAdViewClose");
			onAdClosed(activity, key, ration);
		}

		@Override
		public void onJallaTixPosterError(String message) {
			onAdFailed(activity, key, ration);
		}

		@Override
		public void onJallaTixPosterPreShow() {
			AdViewUtil.logDebug("onJallaTixPosterPreShow");
			isReceived = true;
			onAdRecieved(activity, key, ration);
			// A show was requested before the ad arrived: show it now
			if (isShow) {
				// Both flags are cleared so showInstl cannot show the same ad a second time.
				isReceived = false;
				isShow = false;
				show();
			}
		}

		@Override
		public void onJallaTixPosterClick() {
			AdViewUtil.logDebug("onJallaTixPosterClick");
			onAdClick(activity, key, ration);
		}

	};
}
