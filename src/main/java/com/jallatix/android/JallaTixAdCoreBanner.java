/*
 * A banner ad view whose setup is posted through AppContext. When setup runs, it checks the slot's
 * switch and token, sizes the banner from device density and width, builds a web view and requests
 * an ad through getDe. A background thread counts the seconds in which the banner is both visible
 * and focused, and it requests again once the refresh interval has passed; the refreshed template
 * then goes to AdCacheManager as a carousel update. Listener callbacks reach an untyped listener
 * by method name.
 */
package com.jallatix.android;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.manager.ad.BaseAdView;
import com.jallatix.manager.ad.WebViewManager;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.DefaultAdLoader;
import com.jallatix.manager.cache.AdCacheManager;
import com.jallatix.manager.config.DeviceInfoManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class JallaTixAdCoreBanner extends BaseAdView{
	private boolean isFullWidth = false;
	/**
	 * Set from window visibility; the refresh thread counts a second only while this and
	 * hasWindowFocus are both true.
	 */
	private boolean isVisible = false;
	private boolean hasWindowFocus = true;
	/**
	 * Volatile so the refresh thread sees the false written by destroyAdView and leaves its loop
	 * on the next check, at most one sleep later.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Seconds spent visible and focused since the last request; it is reset to 0 after each
	 * refresh.
	 */
	private int visibleSeconds = 0;
	private boolean isRefreshPending = false;
	
	public JallaTixAdCoreBanner(Context context, String slotToken) {
		this(context,slotToken,false);
	}

	public JallaTixAdCoreBanner(final Context context, final String slotToken, final boolean isFullWidth) {
		super(context,slotToken,DISPLAY_TYPE_BANNER);
		// Setup runs later through AppContext.post, so the sizes, the web view and the refresh
		// thread do not exist yet when the constructor returns.
		AppContext.post(new Runnable(){
			@Override
			public void run(){
				// A closed ad switch or an invalid token ends setup here, so no web view or
				// refresh thread is created.
				if(!ConfigReader.isAdSwitchOn(slotToken)){
					Log.e("banner", "开关关闭");
					return;
				}
				if(!TokenVerifier.isTokenValid(slotToken,mDisplayType)){
					Log.e("banner", "token不合法");
					return;
				}
				// Server settings apply only when the interval switch type is 1, and the public
				// setters act only when it is 0. Intervals round to 0, 30 or 60: for example 45
				// becomes 30 and 14 becomes 0.
				if(ConfigReader.getIntervalSwitchType(slotToken)==1){
					mIntervalTime = ConfigReader.getIntervalTime(slotToken);
					mAnimeType = ConfigReader.getAdAnimation(slotToken);
					if(mIntervalTime<15){
						mIntervalTime = 0;
					}else if(mIntervalTime>=15 && mIntervalTime<60){
						mIntervalTime = 30;
					}else{
						mIntervalTime = 60;
					}
				}
				
				
				mDensity = (Float) DeviceInfoManager.getInstance().getParam("density");
				mDevWidth = (Integer) DeviceInfoManager.getInstance().getParam("sw");
				
				// Density is snapped to 1, 1.5, 2 or 3 and drops one step on narrow screens:
				// density 2.0 with an sw of 600 is below 640, so it becomes 1.5, which gives a 480
				// by 75 ad.
				if(mDensity<=1){
					mDensity = 1;
				}else if(mDensity >1 && mDensity<=1.5){
					mDensity = 480 > mDevWidth ? 1:1.5f;
				}else if(mDensity >1.5 && mDensity<=2){
					mDensity = 640 > mDevWidth ? 1.5f:2;
				}else{
					mDensity = 960 > mDevWidth ? 2:3;
				}
				mAdWidth = (int)(320 * mDensity);
				mAdHeight = (int)(50 * mDensity);
				
				JallaTixAdCoreBanner.this.isFullWidth = isFullWidth;
				mWebView = WebViewManager.create(mSlotId).setPageListener(onWebViewChangedListener);
				
				// Full width replaces the size with the device width at a 320:50 ratio; with a
				// width of 600, integer division gives a height of 30000/320 = 93.
				if(JallaTixAdCoreBanner.this.isFullWidth){
					mAdSize = 1;
					mAdWidth = mDevWidth;
					mAdHeight =50 * mDevWidth /320;
				}else{
					mAdSize = 0;
				}
				
				mWebView.setViewBounds(0,0,mAdWidth,mAdHeight);
				mWebView.setBackgroundColor(0);
				mWebView.build(mContext);
				// Detached first in case the view from WebViewManager already has a parent.
				if(mWebView.getView().getParent()!=null){
					((ViewGroup)mWebView.getView().getParent()).removeView(mWebView.getView());
				}
				if(JallaTixAdCoreBanner.this.isFullWidth){
					addView(mWebView.getView(), new FrameLayout.LayoutParams(mDevWidth, 50 * mDevWidth /320));
				}else{
					addView(mWebView.getView(), new FrameLayout.LayoutParams(mAdWidth, mAdHeight));
				}
				
				// First ad request; the loop below makes the later ones.
				getDe();
				// Counts visible seconds and requests a new ad once the refresh interval has elapsed
				new Thread(new Runnable(){
					@Override
					public void run() {
						while (isRunning) {
							if (isVisible && hasWindowFocus) {
								visibleSeconds++;
							}
							// With an mIntervalTime of 30, a request goes out after 30 visible,
							// focused seconds; an interval of 0 never refreshes.
							if (visibleSeconds >= mIntervalTime && mIntervalTime != 0) {
								// Tells onDownloadSuccess to hand the next template over as a
								// carousel update instead of loading it.
								isRefreshPending = true;
								getDe();
								visibleSeconds = 0;
							}

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}).start();
			}
		});
		
	}
 
	@Override
	protected final void init(Context context){
		super.init(context);
		TokenVerifier.init(context);
	}
	
	public final void setJallaTixAdBannerListener(Object devListener){
		this.mDevListener = devListener;
	}
	
	@Override
	protected final void getDe(){
		// The timestamp is a static field on JallaTixCoreManager, so a request from any banner
		// within 500 ms of the last one blocks this call, which reports error 5005 instead.
		if(System.currentTimeMillis() - JallaTixCoreManager.lastGetDeTime <500){
			if(mHandler!=null)mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5005:get de to fast"));
			return;
		}
		JallaTixCoreManager.lastGetDeTime = System.currentTimeMillis();
		// The size, format and action values go into mDeInfo, whose request body is what
		// DefaultAdLoader sends; mDEListener receives the response.
		HashMap<String, Object> tempParam = new HashMap<String, Object>();
		tempParam.put("w", mAdWidth);
		tempParam.put("h", mAdHeight);
		tempParam.put("tag", "\"\"");
		tempParam.put("admc", 1);
		mFormat = "json_compact7";
		tempParam.put("fmt", mFormat);
		tempParam.put("cot", 358);
		tempParam.put("actionType", 79);
		mDeInfo.putParams(tempParam);
		JSONObject root = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			content.put("adv", mDeInfo.buildRequestBody(""));
			root.put("pv", 18);
			root.put("enc_index", 1);
			root.put("data", CryptoUtil.encrypt(DeviceInfoManager.buildSecret(0), content.toString()));
			DefaultAdLoader.getInstance().request(mDeInfo.buildRequestBody(""),mDEListener);
		} catch (Exception e) {
		} 
	}
	
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		isVisible = visibility==View.VISIBLE;
		// notifyReady needs both a finished page and a visible window. This branch handles the
		// page finishing first, onPageFinished handles the other order, and mIsReady keeps it to a
		// single call.
		if(!mIsReady && mIsFinished && isVisible){
			AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp, mAdDatas, mSlotId, mSlotToken, mDisplayType, 79, mAdWidth, mAdHeight, mAdSize, mAnimeType, "");
			mIsReady = true;
		}
		
		super.onWindowVisibilityChanged(visibility);
	}
	
	@Override
	public final void onWindowFocusChanged(boolean hasFocus){
		this.hasWindowFocus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected final void noticeShow() {
		// The listener is untyped, so each callback is found by method name; the shell's
		// MyCoreBannerListener supplies the matching names.
		if(mDevListener!=null){
			invokeMethod(mDevListener, "onJallaTixBannerShow");
		}
	}
	
	@Override
	protected final void noticeClick() {
		if(mDevListener!=null){
			invokeMethod(mDevListener, "onJallaTixBannerClick");
		}
	}
	
	@Override
	protected final void noticeSuccess() {
		if(mDevListener!=null){
			invokeMethod(mDevListener, "onJallaTixBannerSuccess");
		}
	}
	
	@Override
	protected final void noticeError(String message) {
		if(mDevListener!=null){
			invokeMethod(mDevListener, "onJallaTixBannerError",message);
		}
	}
	
	@Override
	protected final void clickAd() {
		super.clickAd();
		// After the base handling, clicks within one second of the last counted click are ignored;
		// only later clicks send the click and run adClick.
		if(System.currentTimeMillis() - mClickTime < 1000){
			return;
		}
		mClickTime = System.currentTimeMillis();
		sendClick();
		adClick();
	}
	
	@Override
	protected final void handleDe(JSONArray dataArray, JSONObject data, String template) {
		super.handleDe(dataArray, data, template);
		analyticalDE(data, template);
	}
	
	public final Integer getAdRefreshInterval() {
		return mIntervalTime;
	}
	
	public final void setAdRefreshInterval(Integer interval) {
		// Ignored unless the interval switch type is 0; there, 0 maps to 0, 4 to 30 and any other
		// value to 60.
		if(ConfigReader.getIntervalSwitchType(mSlotToken)==0){
			if(interval==0){
				this.mIntervalTime = 0;
			}else if(interval==4){
				this.mIntervalTime = 30;
			}else{
				this.mIntervalTime = 60;
			}
		}
	}
	
	public final void setAdRefreshIntervalSeven(Integer interval) {
		if(ConfigReader.getIntervalSwitchType(mSlotToken)==0){
			if(interval<15){
				this.mIntervalTime = 0;
			}else if(interval>=15 && interval<60){
				this.mIntervalTime = 30;
			}else{
				this.mIntervalTime = 60;
			}
		}
	}
	
	public final int getAnimeType(){
		return mAnimeType;
	}
	
	public final void setAnimeType(int animeType){
		// Maps 1 to 1, 66 to 4, 67 to 3 and every other value to 2, and only when the interval
		// switch type is 0.
		if(ConfigReader.getIntervalSwitchType(mSlotToken)==0){
			if(animeType==1){
				mAnimeType = 1;
			}else if(animeType==66){
				mAnimeType = 4;
			}else if(animeType==67){
				mAnimeType = 3;
			}else{
				mAnimeType = 2;
			}
		}
	}
	
	public final void setAnimeTypeSeven(int animeType){
		if(ConfigReader.getIntervalSwitchType(mSlotToken)==0){
			mAnimeType = animeType;
		}
	}
	
	@Override
	protected final void analyticalDECustomize(JSONObject data,String template){
		downloadTemplate(template,data);
	}

	@Override
	protected final void destroyAdView(){
		isRunning = false;
		super.destroyAdView();
	}
	
	@Override
	protected final void onPageFinished() {
		super.onPageFinished();
		mIsFinished = true;
		if(isVisible && !mIsReady){
			AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp, mAdDatas, mSlotId, mSlotToken, mDisplayType, 79, mAdWidth, mAdHeight, mAdSize, mAnimeType, "");
			mIsReady = true;
		}
		// The success message is sent only for a first load, not for a refresh.
		if(!isRefreshPending){
			mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_SUCCESS));
		}
	}
	
	@Override
	protected final void onDownloadSuccess(String template) {
		super.onDownloadSuccess(template);
		// A refresh hands the stored data to AdCacheManager.notifyCarousel and leaves the web view
		// as it is; a first load sets the template as the web view's initial URL.
		if(isRefreshPending){
			AdCacheManager.getInstance().notifyCarousel(mSlotId, mLocalTemp, mAdDatas, mSlotId, mSlotToken, mDisplayType, 79, mAdWidth, mAdHeight, mAdSize, mAnimeType, "");
		}else{
			mWebView.setInitialUrl(template);
		}
	}
}
