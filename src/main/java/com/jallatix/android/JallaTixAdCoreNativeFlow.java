/*
 * Builds and runs one native feed ad view. It either requests ad data or takes data that was
 * already fetched, then parses it into display fields and tracking lists. When preloadEnabled is
 * set, it also sizes and loads an HTML template into a web view. Results go two ways: to the
 * factory callback as an argument list, and to a developer listener object through invokeMethod by
 * method name. Impression and click handling depend on a parse-then-visible order, and download
 * progress arrives through the DownloadManager observer that is added at view init and removed in
 * destroyAdView.
 */
package com.jallatix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.jallatix.base.security.CryptoUtil;
import com.jallatix.base.security.JsonUtil;
import com.jallatix.manager.PackageHelper;
import com.jallatix.manager.ad.BaseAdView;
import com.jallatix.manager.ad.WebViewManager;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.DefaultAdLoader;
import com.jallatix.manager.cache.AdCacheManager;
import com.jallatix.manager.config.DeviceInfoManager;
import com.jallatix.manager.download.DownloadManager;
import com.jallatix.manager.prefs.CacheStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息流广告
 */
final class JallaTixAdCoreNativeFlow extends
		BaseAdView {

	/**
	 * Takes ad data that was already fetched and parses it at once. A deJson string that is not
	 * valid JSON is dropped silently, with no error notice and no factory callback. The
	 * disableCache argument is stored as preloadEnabled as it is, so true here means the template
	 * is downloaded and rendered.
	 */
	public JallaTixAdCoreNativeFlow(Context context, String slotToken, int width,
			int height, String deJson, String localTemp,
			boolean disableCache, int requestId, int layoutId, int closeId,
			int confirmId, JallaTixAdCoreNativeFlowFactory.NativeDeListener factoryCallback, boolean contentMode, JSONArray ja, String style) {
		// Field initializers run inside the delegated constructor, so the assignments below
		// replace defaults such as style "image" and preloadEnabled true.
		this(context, slotToken);
		this.contentMode = contentMode;
		this.mContext = context;
		mAdWidth = width;
		mAdHeight = height;
		this.style = style;
		this.requestId = requestId;
		// Must be set before parseAd, because it decides whether a web view is built and a
		// template is downloaded.
		preloadEnabled = disableCache;
		this.layoutId = layoutId;
		this.closeId = closeId;
		this.confirmId = confirmId;
		this.factoryCallback = factoryCallback;
		try {
			parseAd(new JSONObject(deJson), localTemp, ja);
		} catch (JSONException e) {
		}
	}

	@Override
	protected final void init(Context context) {
		super.init(context);
		// Sets up TokenVerifier for this context on top of the base initialisation; the request
		// constructor later checks the slot token with it.
		TokenVerifier.init(context);
	}

	@Override
	protected final void initJallaTixAdView() {
		super.initJallaTixAdView();
		// Subscribes this view to download progress handled in update; destroyAdView removes the
		// subscription again.
		DownloadManager.getInstance().addObserver(this);
	}

	/**
	 * Request constructor: it validates the slot and sizes, then calls getDe. Each early return
	 * leaves the view without data and without any listener notice, only a log line.
	 */
	public JallaTixAdCoreNativeFlow(Context context, String slotToken, int width,
			int height, HashMap<String, Object> extras, String categoryName,
			int category, String[] tags, int tagMode,
			HashMap<String, Object> extraParams) {
		this(context, slotToken);
		contentMode = true;
		// screenShort is the smaller of the sw and sh params, and screenLong is the sum minus
		// that; for sw=1080 and sh=1920 they are 1080 and 1920.
		screenShort = (Integer) DeviceInfoManager.getInstance().getParam("sw") > (Integer) DeviceInfoManager.getInstance()
				.getParam("sh") ? (Integer) DeviceInfoManager.getInstance()
				.getParam("sh") : (Integer) DeviceInfoManager.getInstance()
				.getParam("sw");
		screenLong = (Integer) DeviceInfoManager.getInstance().getParam("sw")
				+ (Integer) DeviceInfoManager.getInstance().getParam("sh")
				- screenShort;
		// The requested size is normalised the same way, so orientation does not matter: 1200x600
		// becomes tWidth 600 and tHeight 1200, which passes against a 1080x1920 screen.
		int tWidth = width > height ? height : width;
		int tHeight = width + height - tWidth;
		if (!ConfigReader.isAdSwitchOn(slotToken)) {
			Log.e("native", "开关关闭");
			return;
		}
		if (tWidth > screenShort || tHeight > screenLong) {
			Log.e("native", "宽高不合法");
			return;
		}
		// A null tag array is allowed; at most 9 tags are accepted.
		if (tags != null && tags.length > 9) {
			Log.e("native", "tag过长");
			return;
		}
		if (!TokenVerifier.isTokenValid(slotToken, mDisplayType)) {
			Log.e("native", "token不合法");
			return;
		}
		mAdWidth = width;
		mAdHeight = height;
		this.extras = extras;
		// The extra is inverted: disableToLoad true turns preloading off, and when the key is
		// absent preloading stays on.
		if (this.extras != null && this.extras.containsKey("disableToLoad")) {
			preloadEnabled = !(Boolean) this.extras.get("disableToLoad");
		} else {
			preloadEnabled = true;
		}
		if (this.extras != null && this.extras.containsKey("style")) {
			style = (String) this.extras.get("style");
		}
		this.tags = tags;
		this.tagMode = tagMode;
		this.extraParams = extraParams;
		getDe();
	}

	@Override
	protected final void handleDe(JSONArray ja, JSONObject deJson, String localTemp) {
		// Called by the base view when requested data arrives; from here on it takes the same path
		// as the pre-fetched constructor.
		parseAd(deJson, localTemp, ja);
	}

	@Override
	protected final void noticeSuccess() {
		// Each notice forwards to the developer listener by method name and is skipped while no
		// listener is set.
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixNativeSuccess");
	}

	@Override
	protected final void noticeShow() {
		isShown = true;
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixNativeShow");
	}

	@Override
	protected final void noticeClick() {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixNativeClick");
	}

	@Override
	protected final void noticeError(String errMsg) {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixNativeError", errMsg);
	}

	@Override
	protected final void noticeContentSuccess() {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixContentSuccess");
	}

	@Override
	protected final void noticeContentError(String errMsg) {
		if (mDevListener != null)
			invokeMethod(mDevListener, "onJallaTixContentFailed", errMsg);
	}

	@Override
	protected final void downloadEvent(int downloadStatus, int progress) {
		// Forwards install or download state and progress to the separate status listener, if one
		// is set.
		if (statusListener != null)
			invokeMethod(statusListener, "updateAdStatus", downloadStatus,
					progress);
	}

	/**
	 * All public paths go through here and register the native display type with the base view.
	 */
	private JallaTixAdCoreNativeFlow(Context context, String slotToken) {
		super(context, slotToken, DISPLAY_TYPE_NATIVE);
	}

	@Override
	protected final void getDe() {
		// The timestamp is a static shared by every instance, so any second request within 500 ms
		// of the last one reports 5005 and returns. The timestamp only moves forward when a
		// request goes ahead.
		if (System.currentTimeMillis() - JallaTixCoreManager.lastGetDeTime < 500) {
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR,
						"5005:get de to fast"));
			return;
		} else
			JallaTixCoreManager.lastGetDeTime = System.currentTimeMillis();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Width and height are sent only when positive, so a 0 dimension is left for the server
		// and for the ratio fitting in parseAd.
		if (mAdWidth > 0)
			params.put("w", mAdWidth);
		if (mAdHeight > 0)
			params.put("h", mAdHeight);
		params.put("nst", style);
		JSONObject extparam = new JSONObject();
		if (extraParams != null) {
			extparam = JsonUtil.mapToJson(extraParams);
		}
		JSONArray tagArray = new JSONArray();
		if (tags != null) {
			for (String tag : tags) {
				tagArray.put(tag);
			}
		}
		// The tag list goes under adcat as positive when tagMode is 0 and as opposite otherwise;
		// tags {"a","b"} with tagMode 1 give {"adcat":{"opposite":["a","b"]}} inside the tag
		// param.
		JSONObject adcat = new JSONObject();
		try {
			if (tagMode == 0) {
				adcat.put("positive", tagArray);
			} else {
				adcat.put("opposite", tagArray);
			}
			extparam.put("adcat", adcat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("tag", extparam);
		params.put("admc", 1);
		// The format follows preloadEnabled and is also stored in mFormat, so the requested data
		// shape matches the rendering mode.
		if (!preloadEnabled) {
			mFormat = "json_native";
			params.put("fmt", "json_native");
		} else {
			mFormat = "json_native_new7";
			params.put("fmt", "json_native_new7");
		}
		params.put("cot", 36);
		params.put("actionType", 15);
		// Params must be in mDeInfo before buildRequestBody is called below.
		mDeInfo.putParams(params);
		JSONObject sendObject = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("adv", mDeInfo.buildRequestBody(""));
			sendObject.put("pv", 18);
			sendObject.put("enc_index", 1);
			sendObject.put("data", CryptoUtil.encrypt(
					DeviceInfoManager.buildSecret(0), jsonObject.toString()));
			// The response comes back through mDEListener; any exception on this path is swallowed
			// without an error notice.
			DefaultAdLoader.getInstance().request(mDeInfo.buildRequestBody(""), mDEListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Set in parseAd, from config or from the ad's downbtn field; it decides whether a download
	 * click first shows a confirmation dialog.
	 */
	private boolean downloadButton = false;
	/**
	 * Becomes true only after parseAd finishes without error, and gates the impression in
	 * onWindowVisibilityChanged.
	 */
	private boolean parsed = false;
	private String style = "image";
	private HashMap<String, Object> contentMap = new HashMap<String, Object>(8);
	/**
	 * Set by the first visible transition or by noticeShow; adClick ignores clicks until it is
	 * true.
	 */
	private boolean isShown = false;
	private int screenShort;
	private int screenLong;
	/**
	 * Layout and view ids for the custom confirmation dialog in clickAd.
	 */
	private int layoutId;
	private int closeId;
	private int confirmId;
	private String title;
	private double star;
	private int person;
	private String logo;
	private int ratingnum;
	/**
	 * Passed back as the second element of every factory result, so the receiver can match the
	 * result to its request.
	 */
	private int requestId;
	private String desc;
	private boolean preloadEnabled = true;
	/**
	 * One list is reused and cleared before each onResult. The order is: whether the result came
	 * from the template-download path, then requestId, then success, then an error text on
	 * failure.
	 */
	private ArrayList<Object> callbackArgs = new ArrayList<Object>();
	private JallaTixAdCoreNativeFlowFactory.NativeDeListener factoryCallback;
	private Object statusListener;
	/**
	 * 内容包模式标识
	 */
	private boolean contentMode = false;
	private String[] tags = new String[0];
	private int tagMode = 0;
	private HashMap<String, Object> extras;
	private HashMap<String, Object> extraParams = new HashMap<String, Object>();

	/**
	 * The status listener receives updateAdStatus calls from downloadEvent.
	 */
	public final void setJallaTixAdStatusListener(Object statusListener) {
		this.statusListener = statusListener;
	}

	public final void setJallaTixAdNativeListener(Object listener) {
		mDevListener = listener;
	}

	private JSONObject adJson;

	@Override
	public final void destroyAdView() {
		super.destroyAdView();
		// Undoes the observer registration from initJallaTixAdView.
		DownloadManager.getInstance().deleteObserver(this);
	}

	@Override
	protected final void onPageFinished() {
		super.onPageFinished();
		// Page finish and first visibility can come in either order; whichever comes second
		// triggers notifyReady, and mIsReady keeps it to one call.
		mIsFinished = true;
		if (isShown && !mIsReady) {
			// image_slide sends the whole ad array, and every other style wraps the single ad
			// object in a new array.
			if (!style.equals("image_slide")) {
				AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp,
						new JSONArray().put(adJson),
						mSlotId, mSlotToken, mDisplayType,
						15, mAdWidth, mAdHeight,
						0, 0, style);
			} else {
				AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp,
						mAdDatas,
						mSlotId, mSlotToken, mDisplayType,
						15, mAdWidth, mAdHeight,
						0, 0, style);
			}
			mIsReady = true;
		}
	}

	@Override
	protected final void onDownloadSuccess(String template) {
		super.onDownloadSuccess(template);
		// The web view was built in parseAd with the fitted size, so it is added at that same
		// mAdWidth x mAdHeight.
		mWebView.setInitialUrl(template);
		addView(mWebView.getView(), new FrameLayout.LayoutParams(mAdWidth, mAdHeight));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_SUCCESS, null));
		// Only the preload path reports here, as [true, requestId, true]; the non-preload path
		// already reported from parseAd.
		if (factoryCallback != null && (preloadEnabled)) {
			callbackArgs.clear();
			callbackArgs.add(true);
			callbackArgs.add(requestId);
			callbackArgs.add(true);
			factoryCallback.onResult(callbackArgs);
		}
	}

	@Override
	protected final void onDownloadFail(String errorInfo, String url) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5002:"
				+ errorInfo));
		// The url is appended to the tracked error only when it is non-empty.
		sendM1Error("5002", mAgid, mCid, errorInfo
				+ (TextUtils.isEmpty(url) ? "" : ",url:" + url));
		if (factoryCallback != null) {
			callbackArgs.clear();
			callbackArgs.add(true);
			callbackArgs.add(requestId);
			callbackArgs.add(false);
			callbackArgs.add("5002:" + errorInfo);
			factoryCallback.onResult(callbackArgs);
		}
	}

	/**
	 * Required keys are ad, ad.ext, ext.native, dsp_type, gp and ad.mon with imp and cli. If any
	 * is missing, the JSONException branch reports 5001 and parsed stays false.
	 */
	private void parseAd(JSONObject deJson, String template, JSONArray ja) {
		try {
			adJson = deJson;
			mAdDatas = ja;
			JSONObject data = deJson.getJSONObject("ad");
			JSONObject ext = data.getJSONObject("ext");
			JSONObject nativeInfo = ext.getJSONObject("native");
			mWidth = getJsonInt(data, "adwidth");
			mHeight = getJsonInt(data, "adheight");
			mDspid = deJson.getInt("dsp_type");
			// Fits the view to the ad's ratio. A 0 width is derived from the height, and a 0
			// height from the width. Otherwise the dimension that is too large shrinks: 600x400 at
			// 16:9 is narrower than 1.78, so the height becomes 337, while 800x400 is wider, so
			// the width becomes 711.
			if (preloadEnabled) {// 需要预下载
				try {
					JSONObject nativedata = nativeInfo.getJSONObject("nativedata");
					String ratio = nativedata.getString("ratio");
					String[] ratioParts = ratio.split(":");
					int ratioWidth = Integer.parseInt(ratioParts[0]);
					int ratioHeight = Integer.parseInt(ratioParts[1]);
					if (mAdWidth == 0) {
						mAdWidth = (int) (mAdHeight * ((double) ratioWidth / ratioHeight));
					} else {
						if (mAdHeight == 0) {
							mAdHeight = (int) (mAdWidth * ((double) ratioHeight / ratioWidth));
						} else {
							if (((double) mAdWidth / mAdHeight) > ((double) ratioWidth / ratioHeight)) {
								 mAdWidth = (int) (mAdHeight * ((double) ratioWidth / ratioHeight));
							} else
								mAdHeight = (int) (mAdWidth * ((double) ratioHeight / ratioWidth));
						}
					}
				} catch (Exception e) {
					if (mAdWidth == 0) {
						mAdWidth = (int) (mAdHeight * ((double) mWidth / mHeight));
					} else {
						if (mAdHeight == 0) {
							mAdHeight = (int) (mAdWidth * ((double) mHeight / mWidth));
						} else {
							if (((double) mAdWidth / mAdHeight) > ((double) mWidth / mHeight)) {
								mAdWidth = (int) (mAdHeight * ((double) mWidth / mHeight));
							} else
								mAdHeight = (int) (mAdWidth * ((double) mHeight / mWidth));
						}
					}
				}
				// The web view exists only when preloading; otherwise the host draws the fields
				// itself.
				mWebView = WebViewManager.create(mSlotId).setPageListener(
						onWebViewChangedListener);
				mWebView.setScrollMode(0);
				mWebView.setViewBounds(0, 0, mAdWidth, mAdHeight);
				mWebView.build(mContext);
			}
			title = getJsonString(nativeInfo, "title");
			mImage = getJsonString(ext, "banner");
			logo = getJsonString(nativeInfo, "logo");
			desc = getJsonString(nativeInfo, "desc");
			star = getJsonDouble(nativeInfo, "star");
			person = getJsonInt(nativeInfo, "person");
			mLandingPage = getJsonString(data, "lpg");
			mPackageName = getJsonString(ext, "pack");
			mAdAction = getJsonInt(deJson.getJSONObject("gp"), "act");
			// The iso value is stored under the package name for later lookups.
			CacheStore.putInt(mPackageName, getJsonInt(ext, "iso"));
			// Only the SMS action reads extra fields; other actions use the landing page and
			// package already read.
			switch (mAdAction) {
			case SMS:
				mSmsContent = getJsonString(ext, "smscontent");
				mSmsNumbers = getJsonString(ext, "smsnumbers");
				break;
			}
			mImp = data.getJSONObject("mon").getJSONArray("imp");
			mClick = data.getJSONObject("mon").getJSONArray("cli");
			// When the second-confirm config is on, downbtn=1 is also written into ext. That is
			// part of deJson, which is later handed to downloadTemplate.
			if (ConfigReader.isSecondConfirmNeeded(mContext)) {
				downloadButton = true;
				ext.put("downbtn", 1);
			} else {
				downloadButton = (getJsonInt(ext, "downbtn") == 1);
			}
			if (getJsonString(ext, mTip).equals("")) {
				mTip = "";
			} else {
				mTip = getJsonString(ext, mTip);
			}
			// Initial install or download state for this package or landing page, also exposed
			// through getState.
			mAdStatus = PackageHelper.checkStatus(mPackageName, mLandingPage);
			ratingnum = getJsonInt(nativeInfo, "ratingnum");
			mCid = getJsonInt(data, "cid");

			// contentMap stores the ad's declared size, not the fitted view size.
			if (contentMode) {
				contentMap.put("width", mWidth);
				contentMap.put("height", mHeight);
				contentMap.put("title", title);
				contentMap.put("image", mImage);
				contentMap.put("logo", logo);
				contentMap.put("desc", desc);
				contentMap.put("star", star);
				contentMap.put("person", person);
				contentMap.put("adStatus", mAdStatus);
				contentMap.put("ratingnum", ratingnum);
				contentMap.put("id", mCid);
				if (mHandler != null)
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_CONTENT_SUCCESS, null));
			}
			// With preloading, the result comes later through onDownloadSuccess or onDownloadFail.
			// Without it, the factory gets [false, requestId, true] right away and the M0 track is
			// sent.
			if (preloadEnabled) {
				downloadTemplate(template, deJson);
			}
			if (factoryCallback != null && !preloadEnabled) {
				callbackArgs.clear();
				callbackArgs.add(false);
				callbackArgs.add(requestId);
				callbackArgs.add(true);
				factoryCallback.onResult(callbackArgs);
				sendM0Track();
			}
			parsed = true;
		} catch (JSONException e) {
			// Content-mode hosts also get a content error; the factory gets [false, requestId,
			// false, message].
			if (contentMode) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_NOTICE_CONTENT_ERROR, "5001:analytical de json failed"));
			}
			sendM1Error("5001", mAgid, mCid, "analytical de json failed");
			if (factoryCallback != null) {
				callbackArgs.clear();
				callbackArgs.add(false);
				callbackArgs.add(requestId);
				callbackArgs.add(false);
				callbackArgs.add("5001:analytical de json failed");
				factoryCallback.onResult(callbackArgs);
			}
		}
	}

	/**
	 * Only non-preloaded ads attach to a host container. Attaching to the current parent again
	 * does nothing; otherwise the view moves from its old parent. The container receives the click
	 * and touch listeners.
	 */
	public final void attachToView(ViewGroup v) {
		if (!preloadEnabled) {
			ViewGroup view = (ViewGroup) getParent();
			if (view == v)
				return;
			if (view != null)
				view.removeView(this);
			v.setOnClickListener(clickListener);
			v.addView(this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			v.setOnTouchListener(new View.OnTouchListener() {
				private float x;
				private float y;
				private long down;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Press duration and down position go into the M1 track as sctime and clipos.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						down = System.currentTimeMillis();
						x = event.getX();
						y = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						M1_Track.put("sctime",
								String.valueOf(System.currentTimeMillis() - down));
						M1_Track.put("clipos", x + " " + y);
					}
					// Returning false lets the event go on, so the container's click listener
					// still fires after timing is recorded.
					return false;
				}

			});
		}
	}

	public final void detachFromView() {
		destroyAdView();
	}

	public final String getTitle() {
		return title;
	}

	public final String getDesc() {
		return desc;
	}

	public final String getLogo() {
		return logo;
	}

	public final String getImage() {
		return mImage;
	}

	public final int getPeople() {
		return person;
	}

	public final int getState() {
		return mAdStatus;
	}

	public final double getStar() {
		return star;
	}

	/**
	 * Returns the ad's declared adwidth, not the fitted view width; getAdHeight works the same
	 * way.
	 */
	public final int getAdWidth() {
		return mWidth;
	}

	public final int getAdId() {
		return mCid;
	}

	public final int getRatingnum() {
		return ratingnum;
	}

	public final int getAdHeight() {
		return mHeight;
	}

	/**
	 * Only the first visible transition after a successful parse counts.
	 * Preloaded ads cache here if the page has already finished; otherwise the impression is
	 * reported with the ad token.
	 */
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		if (!isShown && visibility == View.VISIBLE && parsed) {
			isShown = true;
			if (preloadEnabled) {
				if (!mIsReady && mIsFinished) {
					if (!style.equals("image_slide")) {
						AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp,
								new JSONArray().put(adJson),
								mSlotId, mSlotToken, mDisplayType,
								15, mAdWidth, mAdHeight,
								0, 0, style);
					} else {
						AdCacheManager.getInstance().notifyReady(mSlotId, mLocalTemp,
								mAdDatas,
								mSlotId, mSlotToken, mDisplayType,
								15, mAdWidth, mAdHeight,
								0, 0, style);
					}
					mIsReady = true;
				}
			} else {
				try {
					// The token is read from the top-level ad JSON. If it is missing, no
					// impression is sent, and since isShown is already true there is no retry.
					adShow(adJson.getString("token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The base handler runs on every visibility change, whether or not the impression logic
		// above ran.
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected final void adShow(String token) {
		super.adShow(token);
	}

	@Override
	protected final void adClick() {
		// Clicks before the ad has been shown are ignored. For a download ad, the install status is
		// refreshed and posted as a download event before the base click runs.
		if (isShown) {
			switch (mAdAction) {
			case DOWNLOAD:
				mAdStatus = PackageHelper.checkStatus(mPackageName, mLandingPage);
				mHandler.sendMessage(mHandler.obtainMessage(
						DOWNLOAD_EVENT, mAdStatus));
				break;
			}
			super.adClick();
		}
	}

	/**
	 * Entry point for content-mode hosts, whose container clicks are ignored by clickListener.
	 */
	public final void handleClick() {
		clickAd();
	}

	public final HashMap<String, Object> getContent() {
		return contentMap;
	}

	public final void showAD(String token) {
		adShow(token);
	}

	@Override
	protected final void clickAd() {
		// The base clickAd runs first. The clicks handled below are then limited to one per second
		// through mClickTime.
		super.clickAd();
		if (System.currentTimeMillis() - mClickTime < 1000)
			return;
		mClickTime = System.currentTimeMillis();
		// The dialog appears only for a download ad that is not yet installed or downloading
		// (status 0 or 1), when confirmation is on, and only in non-preload mode. Every other
		// click is tracked and handled at once.
		if (downloadButton && mAdAction == DOWNLOAD && (mAdStatus == 0 || mAdStatus == 1) && !preloadEnabled) {
			sendFirstClick();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			final AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			// The window content is replaced after show. If the layout id cannot be found, the
			// Resources.NotFoundException branch shows a standard dialog instead.
			dialog.show();
			try {
				window.setContentView(layoutId);
				View close = window.findViewById(closeId);
				View confirm = window.findViewById(confirmId);
				// As wired, the view found by closeId tracks the click and proceeds, while the
				// view found by confirmId only dismisses.
				if (close != null)
					close.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
							sendClick();
							adClick();
						}

					});
				if (confirm != null)
					confirm.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
			} catch (Resources.NotFoundException e) {
				// Fallback dialog: the positive button tracks the click and proceeds, and the
				// negative button only closes.
				dialog.cancel();
				builder.setTitle("您刚才点击了广告,您确定要这样做吗?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendClick();
								adClick();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog ad2 = builder.create();
				ad2.show();
			} catch (NullPointerException e) {
				// Same fallback as above for a null window or a null view lookup.
				dialog.cancel();
				builder.setTitle("您刚才点击了广告,您确定要这样做吗?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendClick();
								adClick();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog ad2 = builder.create();
				ad2.show();
			}
		} else {
			sendClick();
			adClick();
		}
	}

	/**
	 * Container clicks trigger clickAd only outside content mode.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!contentMode)
				clickAd();
		}
	};

	@Override
	public final void update(Observable observable, Object data) {
		// Cache notices go to the base class; only DownloadManager events are mapped here.
		if (observable instanceof AdCacheManager) {
			super.update(observable, data);
			return;
		}
		if (observable instanceof DownloadManager) {
			Integer status;
			JSONObject jo = (JSONObject) data;
			status = jo.optInt("action");
			String packageName = jo.optString("pakname");
			// Events for other packages are ignored. Actions map to statuses as 1→2, 3→3, 4→0 and
			// 5→4, each posted as a download event. Action 2 sets 2 without posting, and any other
			// action is ignored.
			if (packageName.equals(mPackageName)) {
				switch (status) {
				case 1:
					mAdStatus = 2;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT, mAdStatus));
					break;
				case 2:
					mAdStatus = 2;
					break;
				case 3:
					mAdStatus = 3;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT, mAdStatus));
					break;
				case 4:
					mAdStatus = 0;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT, mAdStatus));
					break;
				case 5:
					mAdStatus = 4;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT, mAdStatus));
					break;
				}
			}
			return;
		}
	}
}
