package com.jallatix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jallatix.manager.ad.BaseAdView;

/**
 * Splash ad whose listener gets onJallaTixSplashError("no ads") 2000 ms after construction.
 */
class JallaTixAdCoreSplash extends BaseAdView{
	
	Handler handler = new Handler(Looper.getMainLooper());
	@Override
	protected void noticeShow() {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixSplashShow");
	}

	@Override
	protected void noticeClose() {
		if (mDevListener != null)
			invokeMethod(mDevListener,"onJallaTixSplashClose");
	}

	@Override
	protected void noticeError(String pMsg) {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixSplashError", pMsg);
	}

	public JallaTixAdCoreSplash(Activity pContext, String slotToken,View contentView,byte placeholderType) {
		// The content view and placeholder type are not used. The display type is always the
		// splash type.
		this(pContext, slotToken, DISPLAY_TYPE_SPLASH_SCREEN);
	}
	
	private JallaTixAdCoreSplash(Context pContext,String slotToken,int pDisplayType){
		super(pContext, slotToken, DISPLAY_TYPE_SPLASH_SCREEN);
		// Posted on the main looper, so the callback runs on the UI thread whatever thread built
		// the object.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				noticeError("no ads");
			}
		}, 2000);
	}

	


	public void setJallaTixAdSplashListener(Object listener){
		this.mDevListener = listener;
	}




}
