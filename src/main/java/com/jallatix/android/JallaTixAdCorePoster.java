/*
 * Shows a floating-window poster ad in a web view dialog. The constructor posts setup work through
 * AppContext: it checks the slot's switch and token, picks the ad size and a bucketed density,
 * builds the web view and calls getDe for ad data. Returned data reaches analyticalDECustomize,
 * which downloads the template on mHandler. onDownloadSuccess loads the template, the first
 * finished page sends the pre-show message, and preShow sets posterReady. show works only once
 * posterReady is set; it sends message 8777, which handleViewMessage turns into the dialog, and
 * back press or close tears everything down through destroyAdView.
 */
package com.jallatix.android;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.base.device.DeviceInfo;
import com.jallatix.manager.ad.BaseAdView;
import com.jallatix.manager.ad.WebViewDialog;
import com.jallatix.manager.ad.WebViewManager;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.DefaultAdLoader;
import com.jallatix.manager.cache.AdCacheManager;
import com.jallatix.manager.config.DeviceInfoManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class JallaTixAdCorePoster extends BaseAdView{

	
	/**
	 * Set in preShow and cleared in destroyAdView; show does nothing while it is false.
	 */
	private boolean posterReady = false;
	/**
	 * Set by the first successful show and never reset, so each instance shows its dialog at most
	 * once.
	 */
	private boolean posterShown = false;
	private WebViewDialog dialog = null;
	/**
	 * Set by destroyAdView so that later page loads do not send the pre-show message again.
	 */
	private boolean closed = false;
	
	/**
	 * Back press in the dialog runs close, which schedules destroyAdView.
	 */
	private WebViewDialog.BackPressListener dialogCloseListener = new WebViewDialog.BackPressListener(){
		@Override
		public void onBack() {
			close();
		}
	};
	
	@Override
	protected void preShow() {
		posterReady = true;
		if(mDevListener != null)
			invokeMethod(mDevListener,"onJallaTixPosterPreShow");
	}

	@Override
	protected void noticeClick() {
		if(mDevListener != null)
			invokeMethod(mDevListener,"onJallaTixPosterClick");
	}

	@Override
	protected void noticeError(String pMsg) {
		if(mDevListener != null)
			invokeMethod(mDevListener,"onJallaTixPosterError",pMsg);
	}

	@Override
	protected void noticeClose() {
		if(mDevListener != null)
			invokeMethod(mDevListener,"onJallaTixPosterClose");
	}

	
	public JallaTixAdCorePoster(Context pContext, String slotToken) {
		this(pContext, slotToken, 0);
	}
	
	public JallaTixAdCorePoster(final Context pContext, final String slotToken, final int adSize) {
		super(pContext, slotToken, DISPLAY_TYPE_FLOAT_WINDOW);
		
		AppContext.post(new Runnable() {
			@Override
			public void run() {
				if (!ConfigReader.isAdSwitchOn(slotToken)) {
					Log.e("poster", "开关关闭");
					return;
				}
				if (!TokenVerifier.isTokenValid(slotToken, mDisplayType)) {
					Log.e("poster", "token不合法");
					return;
				}
				
				mAdSize = adSize;
				// The slot config overrides the size passed in: 1 gives 0, 2 gives 3, and any
				// other value keeps the constructor's adSize.
				switch (ConfigReader.getSlotInt(mSlotToken, "adsize")) {
				case 1:
					mAdSize = 0;
					break;
				case 2:
					mAdSize = 3;
					break;
				}
				mDensity = (Float) DeviceInfoManager.getInstance().getParam("density");
				mDevWidth = (Integer) DeviceInfoManager.getInstance().getParam("sw");
				mDevHeight = (Integer) DeviceInfoManager.getInstance().getParam("sh");
				// Size 0 uses a 300x250 base and picks the density bucket by width alone; for
				// example density 2.0 on a 540 px wide screen is below 600, so it drops to 1.5 and
				// the ad is 450x375.
				if (mAdSize == 0) {
					if (mDensity <= 1.0f) {
						mDensity = 1.0f;
					} else if (mDensity <= 1.5) {
						if (450.0 > mDevWidth) {
							mDensity = 1.0f;
						} else {
							mDensity = 1.5f;
						}
					} else if (mDensity <= 2.0f) {
						if (600 > mDevWidth) {
							mDensity = 1.5f;
						} else {
							mDensity = 2.0f;
						}
					} else {
						if (900 > mDevWidth) {
							mDensity = 2.0f;
						} else {
							mDensity = 3.0f;
						}
					}
					mAdWidth = (int) (300 * mDensity);
					mAdHeight = (int) (250 * mDensity);
				} else {
					// Any other size uses a 320x480 base and needs both width and height for the
					// higher bucket; density 3.0 on 1080x1920 passes 960 and 1440, so it stays 3.0
					// and the ad is 960x1440.
					if (mDensity <= 1.0f) {
						mDensity = 1.0f;
					} else if (mDensity <= 1.5) {
						if (480.0 <= mDevWidth && 720.0 <= mDevHeight) {
							mDensity = 1.5f;
						} else {
							mDensity = 1.0f;
						}
					} else if (mDensity <= 2.0f) {
						if (640 <= mDevWidth && 960 <= mDevHeight) {
							mDensity = 2.0f;
						} else {
							mDensity = 1.5f;
						}
					} else {
						if (960 <= mDevWidth && 1440 <= mDevHeight) {
							mDensity = 3.0f;
						} else {
							mDensity = 2.0f;
						}
					}
					mAdWidth = (int) (320 * mDensity);
					mAdHeight = (int) (480 * mDensity);
				}
				// The web view must exist before getDe, since onDownloadSuccess and the dialog
				// both use mWebView.
				mWebView = WebViewManager.create(mSlotId).setPageListener(onWebViewChangedListener);
				
				mWebView.setScrollMode(0);
				mWebView.build(mContext);
				getDe();
			}
		});
	}
	
	@Override
	protected void init(Context pContext) {
		super.init(pContext);
		
		TokenVerifier.init(pContext);
		
	}
	
	@Override
	protected void handleDe(JSONArray dataArray, JSONObject data, final String template){
		super.handleDe(dataArray, data, template);
		analyticalDE(data, template);
	}
	
	@Override
	protected void analyticalDECustomize(final JSONObject data, final String template) {
		// Template download runs on mHandler rather than on the thread that delivered the data.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				downloadTemplate(template, data);
			}
		});
	}
	
	@Override
	protected void onPageFinished() {
		super.onPageFinished();
		// Send the pre-show message only for a first page load on an open poster. Reloads after
		// ready, or after close, send nothing.
		if (!closed && !posterReady) {
			Message msg = mHandler.obtainMessage(MSG_NOTICE_PRESHOW);
			mHandler.sendMessage(msg);
		}
	}

	
	@Override
	protected void onDownloadSuccess(String template) {
		super.onDownloadSuccess(template);
		mWebView.setInitialUrl(template);
	}

	@Override
	protected void getDe() {
		// Requests less than 500 ms after the last one from any instance are refused and reported
		// through the error message. The shared timestamp is updated only when a request goes ahead.
		if (System.currentTimeMillis() - JallaTixCoreManager.lastGetDeTime < 500) {
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5005:get de to fast"));
			}
			return;
		}
		JallaTixCoreManager.lastGetDeTime = System.currentTimeMillis();
		// Width and height sent here are the pixel sizes computed in the constructor, so getDe
		// must run after they are set.
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("w", mAdWidth);
		params.put("h", mAdHeight);
		mFormat = "json_compact7";
		params.put("fmt", mFormat);
		params.put("cot", 358);
		params.put("tag", "\"\"");
		params.put("admc", 1);
		params.put("actionType", 79);
		mDeInfo.putParams(params);
		
		JSONObject root = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			content.put("adv", mDeInfo.buildRequestBody(""));
			root.put("pv", 18);
			root.put("enc_index", 1);
			root.put("data", CryptoUtil.encrypt(DeviceInfoManager.buildSecret(0), content.toString()));
			DefaultAdLoader.getInstance().request(mDeInfo.buildRequestBody(""), mDEListener);
		} catch (Exception e) {
	    	return;
		}
	}

	@Override
	public void destroyAdView() {
		// A visible dialog is dismissed first; closed and posterReady are then set so that neither
		// a reload nor show can raise the poster again.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		closed = true;
		posterReady = false;
		dialog = null;
		super.destroyAdView();
	}
	
	@Override
	protected void clickAd() {
		super.clickAd();
		// super.clickAd runs on every tap, but clicks within 1000 ms of the last counted one are
		// not reported again.
		if ((System.currentTimeMillis() - mClickTime) < 1000)
			return;
		mClickTime = System.currentTimeMillis();
		sendClick();
		adClick();
	}

	
	@Override
	protected void close() {
		super.close();
		
		// Teardown is posted instead of run inline, so destroyAdView runs later on mHandler after
		// super.close returns.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				destroyAdView();
			}
		});
	}


	/**
	 * 显示插屏广告
	 */
	public void show(){
		if (posterReady && !posterShown) {
			// Uses the context given at construction; show(Context) lets the caller supply the
			// dialog's context instead.
			mHandler.sendMessage(mHandler.obtainMessage(8777, this.mContext));
			posterShown = true;
		}
	}
	
	
	/**
	 * 显示插屏广告
	 */
	public void show(Context pContext){
		if (posterReady && !posterShown) {
			mHandler.sendMessage(mHandler.obtainMessage(8777, pContext));
			posterShown = true;
		}
	}
	
	public void setJallaTixAdPosterListener(Object listener){
		this.mDevListener = listener;
	}

	@Override
	protected void handleViewMessage(Message msg) {
		switch(msg.what){
		case 8777:
			// Reports the ad as shown to the cache manager before building the dialog.
			AdCacheManager.getInstance().notifyReady(this.mSlotId, mLocalTemp, mAdDatas,
					mSlotId,mSlotToken,mDisplayType,79,mAdWidth,mAdHeight,mAdSize,0,"");
			
			DeviceInfo.init();
			// Landscape uses the translucent no-title theme, portrait the fullscreen variant of
			// it.
			int theme = DeviceInfo.isLandscape((Context)msg.obj)?android.R.style.Theme_Translucent_NoTitleBar:android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			dialog = 
					new WebViewDialog((Context)msg.obj, mWebView.getView(),theme, dialogCloseListener);
			dialog.show();
			break;
		}
	}
}
