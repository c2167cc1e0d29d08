package com.jallatix.android;

import android.content.Context;

import com.jallatix.manager.dex.DexBackedView;

/**
 * Public interstitial shell. The real poster comes from the external or bundled
 * JallaTixAdCorePoster, and calls are forwarded to it by method name.
 */
public class JallaTixAdPoster extends DexBackedView {

	public JallaTixAdPoster(Context context, String slotToken, int adSize) {
		super(context);
		// The core constructor is looked up by the exact types (Context, String, int).
		init(context, new Class[]{Context.class, String.class, int.class}, new Object[]{context, slotToken, adSize}, SdkConfig.getInstance(context).getJarPath());
	}

	@Override
	protected String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCorePoster";
	}

	@Override
	protected final String getCoreClassName() {
		return "com.jallatix.android.JallaTixAdCorePoster";
	}

	@Override
	protected final boolean canUseExternal(Context context) {
		return AdCoreController.getInstance(context).isUsable() && SdkConfig.getInstance(context).isPosterSwitch();
	}

	@Override
	protected final void markExternalFailed(Context context, boolean success) {
		AdCoreController.getInstance(context);
		AdCoreController.setUsable(false);
	}

	public void setJallaTixAdPosterListener(JallaTixAdPosterListener devListener) {
		invokeMethod("setJallaTixAdPosterListener", new Class[]{Object.class}, new MyCorePosterListener(devListener));
	}

	/**
	 * Shows the poster once it is ready (after onJallaTixPosterPreShow); earlier or repeated calls
	 * show nothing.
	 */
	public void show() {
		invokeMethod("show", null);
	}

	/**
	 * Method names must match the ones the core invokes by reflection.
	 */
	private class MyCorePosterListener {

		private JallaTixAdPosterListener realListener;

		public MyCorePosterListener(JallaTixAdPosterListener devListener) {
			this.realListener = devListener;
		}

		public void onJallaTixPosterPreShow() {
			realListener.onJallaTixPosterPreShow();
		}

		public void onJallaTixPosterClick() {
			realListener.onJallaTixPosterClick();
		}

		public void onJallaTixPosterError(String message) {
			realListener.onJallaTixPosterError(message);
		}

		public void onJallaTixPosterClose() {
			realListener.onJallaTixPosterClose();
		}
	}
}
