package com.jallatix.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jallatix.manager.dex.DexBackedView;

/**
 * Public splash shell. The real splash comes from the external or bundled
 * JallaTixAdCoreSplash, and calls are forwarded to it by method name.
 */
public class JallaTixAdSplash extends DexBackedView {

	public JallaTixAdSplash(Activity context, String slotToken, View contentView, byte placeholderType) {
		super(context);
		// The core constructor is looked up by the exact types (Activity, String, View, byte).
		init(context, new Class[]{Activity.class, String.class, View.class, byte.class}, new Object[]{context, slotToken, contentView, placeholderType}, SdkConfig.getInstance(context).getJarPath());
	}

	@Override
	protected String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCoreSplash";
	}

	@Override
	protected final String getCoreClassName() {
		return "com.jallatix.android.JallaTixAdCoreSplash";
	}

	@Override
	protected final boolean canUseExternal(Context context) {
		return AdCoreController.getInstance(context).isUsable() && SdkConfig.getInstance(context).isSplashSwitch();
	}

	@Override
	protected final void markExternalFailed(Context context, boolean success) {
		AdCoreController.getInstance(context);
		AdCoreController.setUsable(false);
	}

	public void setJallaTixAdSplashListener(JallaTixAdSplashListener devListener) {
		invokeMethod("setJallaTixAdSplashListener", new Class[]{Object.class}, new MyCoreSplashListener(devListener));
	}

	/**
	 * Method names must match the ones the core invokes by reflection.
	 */
	private class MyCoreSplashListener {

		private JallaTixAdSplashListener realListener;

		public MyCoreSplashListener(JallaTixAdSplashListener devListener) {
			this.realListener = devListener;
		}

		public void onJallaTixSplashShow() {
			realListener.onJallaTixSplashShow();
		}

		public void onJallaTixSplashClose() {
			realListener.onJallaTixSplashClose();
		}

		public void onJallaTixSplashError(String message) {
			realListener.onJallaTixSplashError(message);
		}
	}
}
