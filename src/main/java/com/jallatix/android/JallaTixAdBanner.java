/*
 * Public banner view that hosts a JallaTixAdCoreBanner built reflectively through DexBackedView,
 * taken from the configured jar when AdCoreController allows the banner core, and forwards calls
 * to it by method name. Getters turn the forwarded result into an int, returning -1 when it is
 * null or not numeric. The app's listener is wrapped so that each callback receives this shell
 * rather than the inner view.
 */
package com.jallatix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallatix.manager.dex.DexBackedView;

/**
 * Public banner shell. The real view comes from the external or bundled JallaTixAdCoreBanner, and
 * calls are forwarded to it by method name.
 */
public class JallaTixAdBanner extends DexBackedView {
	
	public static final int AD_REFRESH_30 = 30;
	public static final int AD_REFRESH_60 = 60;
	public static final int AD_NO_REFRESH = 0x0000;

	public static final int ANIME_NOANIME = -1;
	public static final int ANIME_RANDOM = 1;
	public static final int ANIME_FADE = 2;
	public static final int ANIME_CUBEL2R = 3;
	public static final int ANIME_CUBET2B = 4;
	public static final int ANIME_FLIP = 5;
	public static final int ANIME_SLIDENLNRIGHT = 6;
	public static final int ANIME_ZOOMOUT = 7;
	public static final int ANIME_ROTATEOUT = 8;

	public JallaTixAdBanner(Context context, String slotToken) {
		this(context,slotToken,false);
	}
	
	public JallaTixAdBanner(Context context, String slotToken, boolean isFullWidth) {
		super(context);
		// The type array must match the core constructor (Context, String, boolean), and the jar
		// path decides where the external class is loaded from.
		init(context, new Class[]{Context.class,String.class,boolean.class}, new Object[]{context, slotToken,isFullWidth},SdkConfig.getInstance(context).getJarPath());
		// A view can have only one parent, so the created core view is detached from any earlier
		// parent before it is added here.
		View bannerView = (View) getTarget();
		if(bannerView.getParent()!=null){
			((ViewGroup) bannerView.getParent()).removeView(bannerView);
		}
		addView(bannerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected String getExternalClassPath(){
		return "com.jallatix.android.JallaTixAdCoreBanner";
	}
	
	@Override
	protected final String getCoreClassName(){
		return "com.jallatix.android.JallaTixAdCoreBanner";
	}

	@Override
	protected final boolean canUseExternal(Context context) {
		return AdCoreController.getInstance(context).isBannerCoreEnabled();
	}

	@Override
	protected final void markExternalFailed(Context context, boolean success) {
		// Turning the banner core flag off makes later canUseExternal checks return false.
		AdCoreController.getInstance(context);
		AdCoreController.setBannerCoreEnabled(false);
	}

	public void setJallaTixAdBannerListener(JallaTixAdBannerListener devListener){
		// The type is Object because the core setter takes an untyped listener and calls it back
		// by method name.
		Class[] types = new Class[]{Object.class};
		invokeMethod("setJallaTixAdBannerListener", types, new MyCoreBannerListener(devListener));
	}
	
	public int getAnimeType(){
		Object temp = invokeMethod("getAnimeType",null);
		try{
			if(temp==null){
				return -1;
			}
			return Integer.valueOf(temp.toString());
		}catch (Exception e) {
			return -1;
		}
	}
	
	public void setAnimeType(int animeType){
		Class[] types = new Class[]{int.class};
		// Forwards to the Seven variant, which in the bundled core stores the value unchanged, and
		// only when the slot's interval switch type is 0.
		invokeMethod("setAnimeTypeSeven", types, animeType);
	}
	
	public int getAdRefreshInterval(){
		Object temp = invokeMethod("getAdRefreshInterval",null);
		try{
			if(temp==null){
				return -1;
			}
			return Integer.valueOf(temp.toString());
		}catch (Exception e) {
			return -1;
		}
	}
	
	public void setAdRefreshInterval(Integer interval){
		Class[] types = new Class[]{Integer.class};
		// In the bundled core the Seven variant rounds the value: under 15 gives 0 (no refresh),
		// 15 to 59 gives 30, and 60 or more gives 60, so AD_REFRESH_30 and AD_REFRESH_60 pass
		// through unchanged.
		invokeMethod("setAdRefreshIntervalSeven", types, interval);
	}
	
	public void destroyAdView(){
		if(getParent()!=null){
			((ViewGroup) getParent()).removeView(this);
		}
		this.removeAllViews();
		invokeMethod("destroyAdView", null);
	}
	
	/**
	 * The core calls these methods by name, so each name must match the string used in the core's
	 * notice methods; each one adds this shell as the banner argument.
	 */
	private class MyCoreBannerListener{

		private JallaTixAdBannerListener realListener;
		public MyCoreBannerListener(JallaTixAdBannerListener devListener) {
			this.realListener = devListener;
		}

		public void onJallaTixBannerShow(){
			realListener.onJallaTixBannerShow(JallaTixAdBanner.this);
		}

		public void onJallaTixBannerError(String message){
			realListener.onJallaTixBannerError(JallaTixAdBanner.this, message);
		}

		public void onJallaTixBannerClick(){
			realListener.onJallaTixBannerClick(JallaTixAdBanner.this);
		}

		public void onJallaTixBannerSuccess(){
			realListener.onJallaTixBannerSuccess(JallaTixAdBanner.this);
		}
	}

}
