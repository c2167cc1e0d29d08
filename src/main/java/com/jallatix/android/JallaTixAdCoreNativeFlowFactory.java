/*
 * Requests a group of native ads for one slot and hands the developer those that loaded. Each
 * constructor checks the slot switch, the requested size against the device params "sw" and "sh",
 * the tag count and the token before it stores its settings and calls getDe, which sends one
 * request. handleDe builds a JallaTixAdCoreNativeFlow for each returned entry, and each one
 * reports back through the shared nativeDeListener. That listener counts results in fields shared
 * by all the ads and posts handler messages, and the notice methods turn those messages into calls
 * on the developer listener. getAdNatives then returns only the ads that reported success, so the
 * listener must be set before results arrive or the notices are dropped.
 */
package com.jallatix.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jallatix.base.security.CryptoUtil;
import com.jallatix.base.security.JsonUtil;
import com.jallatix.manager.ad.BaseAdView;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.DefaultAdLoader;
import com.jallatix.manager.config.DeviceInfoManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JallaTixAdCoreNativeFlowFactory extends BaseAdView {
	private final static int ACTIONTYPE = 15;

	/**
	 * The two screen sides from "sw" and "sh", stored as smaller and larger so the size check does
	 * not depend on orientation.
	 */
	private int mShorterLength, mLongerLength;

	// 弹窗情况
	private int mDialog, mConfirm, mCancel;

	private boolean mIsOldVersion = false;

	private HashMap<String, Object> mOptions;

	private String[] mAdTag = new String[0];
	private int mInverse = 0;
	private HashMap<String, Object> mCustomTag = new HashMap<String, Object>();

	private String mModuleMode = "classic";

	private int mAdsMaxCount;

	// M1数据容器（用户最终返回的数据）
	private ArrayList<JallaTixAdCoreNativeFlow> mAdNatives = new ArrayList<JallaTixAdCoreNativeFlow>(
			10);

	/**
	 * Positions in mAdNatives of the ads that reported success, in the order their callbacks
	 * arrived.
	 */
	private ArrayList<Integer> mSuccessId = new ArrayList<Integer>(10);

	// M1数据的个数
	private int mModuleSuccess = 0, mModuleFail = 0, mNoModuleSuccess = 0,
			mNoModuleFail = 0, mResponse = 0;

	private String mErrorMsg = "";

	/**
	 * @param context
	 *            上下文
	 * @param slotToken
	 *            广告位的唯一标示
	 * @param size
	 *            最大的广告个数
	 * @param width
	 *            广告的view宽度
	 * @param height
	 *            广告的view高度
	 * @param options
	 *            扩展选项
	 */
	JallaTixAdCoreNativeFlowFactory(Context context, String slotToken,
			int size, int width, int height, HashMap<String, Object> options,
			String[] tag, int inverse, HashMap<String, Object> customParams) {
		super(context, slotToken, DISPLAY_TYPE_NATIVE);
		mIsOldVersion = true;
		// Picks the smaller of "sw" and "sh"; the next line gets the larger as sum minus smaller.
		// With sw 1080 and sh 1920, shorter is 1080 and longer is 1920.
		mShorterLength = (Integer) DeviceInfoManager.getInstance()
				.getParam("sw") > (Integer) DeviceInfoManager.getInstance().getParam("sh") ? (Integer) DeviceInfoManager
				.getInstance().getParam("sh") : (Integer) DeviceInfoManager
				.getInstance().getParam("sw");
		mLongerLength = (Integer) DeviceInfoManager.getInstance().getParam("sw") + (Integer) DeviceInfoManager
				.getInstance().getParam("sh") - mShorterLength;
		int tempShorterLength = width > height ? height : width;
		int tempLongerLength = width + height - tempShorterLength;

		// When the switch is off, the constructor returns before any field is set, so getDe is
		// never called and no request is made.
		if (!ConfigReader.isAdSwitchOn(slotToken)) {
			Log.e("native", "开关关闭");
			return;
		}

		// Side against side: a 600x300 request gives shorter 300 and longer 600, which fits
		// 1080/1920 in either orientation.
		if ((tempShorterLength <= mShorterLength && tempLongerLength <= mLongerLength)) {

			// A null tag array is allowed; at most 9 tags are accepted.
			if (tag != null && tag.length > 9) {
				Log.e("native", "tag长度过长");
				return;
			}
			if (!TokenVerifier.isTokenValid(slotToken, mDisplayType)) {
				Log.e("native", "token不合法");
				return;
			}

			this.mAdWidth = width;
			this.mAdHeight = height;
			this.mOptions = options;
			// The option values are cast, so "disableToLoad" must hold a Boolean, "style" a String
			// and "refreshInterval" an Integer. disableToLoad true turns template mode off.
			if (this.mOptions != null
					&& this.mOptions.containsKey("disableToLoad"))
				mIsModule = !(Boolean) this.mOptions
						.get("disableToLoad");
			else
				// 默认都是模版态
				mIsModule = true;

			// Only a non-empty style replaces the default "classic".
			if (this.mOptions != null
					&& this.mOptions
							.containsKey("style")
					&& !TextUtils.isEmpty((String) this.mOptions
							.get("style")))
				mModuleMode = (String) this.mOptions
						.get("style");

			if (this.mOptions != null
					&& this.mOptions
							.containsKey("refreshInterval"))
				mIntervalTime = (Integer) this.mOptions
						.get("refreshInterval");

			mAdTag = tag;
			mInverse = inverse;
			mCustomTag = customParams;
			mAdsMaxCount = size;
			getDe();
		} else {
			Log.e("native", "宽高不合法");
		}
	}

	/**
	 * @param context
	 *            上下文
	 * @param slotToken
	 *            广告位的唯一标示
	 * @param size
	 *            最大的广告个数
	 * @param width
	 *            广告的view宽度
	 * @param height
	 *            广告的view高度
	 * @param isModule
	 *            是否模版态
	 */
	JallaTixAdCoreNativeFlowFactory(Context context, String slotToken,
			int size, int width, int height, boolean isModule,
			String imageMode, int tagId, int dialog, int confirm, int cancel,
			String[] tag, int inverse, HashMap<String, Object> customParams) {
		super(context, slotToken, DISPLAY_TYPE_NATIVE);
		// Callers of this constructor get onJallaTixNativeGroupLoadSuccess for template success
		// instead of onJallaTixNativeGroupSuccess.
		mIsOldVersion = false;
		mShorterLength = (Integer) DeviceInfoManager.getInstance()
				.getParam("sw") > (Integer) DeviceInfoManager.getInstance().getParam("sh") ? (Integer) DeviceInfoManager
				.getInstance().getParam("sh") : (Integer) DeviceInfoManager
				.getInstance().getParam("sw");
		mLongerLength = (Integer) DeviceInfoManager.getInstance().getParam("sw") + (Integer) DeviceInfoManager
				.getInstance().getParam("sh") - mShorterLength;
		int tempShorterLength = width > height ? height : width;
		int tempLongerLength = width + height - tempShorterLength;

		if (!ConfigReader.isAdSwitchOn(slotToken)) {
			Log.e("native", "开关关闭");
			return;
		}

		if ((tempShorterLength <= mShorterLength && tempLongerLength <= mLongerLength)) {

			if (tag != null && tag.length > 9) {
				Log.e("native", "tag长度过长");
				return;
			}
			if (!TokenVerifier.isTokenValid(slotToken, mDisplayType)) {
				Log.e("native", "token不合法");
				return;
			}

			this.mAdWidth = width;
			this.mAdHeight = height;
			mAdTag = tag;
			mInverse = inverse;
			mCustomTag = customParams;
			mModuleMode = imageMode;
			mAdsMaxCount = size;
			mDialog = dialog;
			mConfirm = confirm;
			mCancel = cancel;
			mIsModule = isModule;
			getDe();
		} else {
			Log.e("native", "宽高不合法");
		}
	}

	@Override
	protected final void noticeContentSuccess() {
		// Called for non-template success; it uses the same callback name for both constructor
		// kinds.
		if (mDevListener != null) {
			invokeMethod(mDevListener, "onJallaTixNativeGroupSuccess");
		}
	}

	@Override
	protected final void noticeSuccess() {
		// Old-API callers get onJallaTixNativeGroupSuccess. New-API callers get
		// onJallaTixNativeGroupLoadSuccess.
		if(mIsOldVersion){
			if (mDevListener != null) {
				invokeMethod(mDevListener,"onJallaTixNativeGroupSuccess");
			}
		}else{
			if (mDevListener != null) {
				invokeMethod(mDevListener, "onJallaTixNativeGroupLoadSuccess");
			}
		}
	}

	@Override
	protected final void noticeError(String error) {
		if (mDevListener != null) {
			invokeMethod(mDevListener, "onJallaTixNativeGroupError", error);
		}
	}

	@Override
	protected final void init(Context context) {
		super.init(context);
		TokenVerifier.init(context);
	}

	@Override
	protected final void getDe() {
		// The last-request time is shared through JallaTixCoreManager. A second request from any
		// instance within 500 ms is rejected with the error message "5005" and sends nothing.
		if (System.currentTimeMillis() - JallaTixCoreManager.lastGetDeTime < 500L) {
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_NOTICE_ERROR,
						"5005:get de to fast"));
			return;
		}
		// The timestamp is taken before the body is built, so even a call that later fails blocks
		// others for 500 ms.
		JallaTixCoreManager.lastGetDeTime = System.currentTimeMillis();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Width and height are sent only when positive.
		if (mAdWidth > 0)
			params.put("w", mAdWidth);

		if (mAdHeight > 0)
			params.put("h", mAdHeight);

		params.put("nst", mModuleMode);

		// The custom params form the base tag object; "adcat" is added to it below, replacing any
		// "adcat" key they held.
		JSONObject tag = new JSONObject();
		if (mCustomTag != null) {
			tag = JsonUtil.mapToJson(mCustomTag);
		}
		JSONArray tagcat = new JSONArray();

		if (mAdTag != null) {
			for (String s : mAdTag) {
				tagcat.put(s);
			}
		}

		JSONObject tagobj = new JSONObject();

		try {
			// mInverse 0 lists the tags as "positive" and any other value as "opposite". Tags
			// {"a","b"} with inverse 1 give {"adcat":{"opposite":["a","b"]}}, and a null tag array
			// gives an empty list.
			if (mInverse == 0)
				tagobj.put("positive", tagcat);
			else
				tagobj.put("opposite", tagcat);
			tag.put("adcat", tagobj);
		} catch (JSONException e) {

		}

		params.put("tag", tag.toString());

		// mFormat is stored as well as sent.
		if (!mIsModule) {
			// 非模版态
			mFormat = "json_native";
			params.put("fmt", "json_native");
		} else {
			// 模版态
			mFormat = "json_native_new7";
			params.put("fmt", "json_native_new7");
		}

		params.put("cot", 36);
		params.put("actionType", ACTIONTYPE);

		// The size given to the constructor caps how many ads the request asks for.
		params.put("admc", mAdsMaxCount);
		mDeInfo.putParams(params);

		JSONObject requestJsonData = new JSONObject();
		JSONObject enc = new JSONObject();
		// Any exception while building the body ends getDe quietly, with no error message posted.
		try {
			enc.put("adv", mDeInfo.buildRequestBody(""));
			requestJsonData.put("pv", 18);
			requestJsonData.put("enc_index", 1);
			requestJsonData
					.put("data",
							CryptoUtil.encrypt(DeviceInfoManager.buildSecret(0),
									enc.toString()));
			DefaultAdLoader.getInstance().request(mDeInfo.buildRequestBody(""), mDEListener);
		} catch (Exception e1) {
			return;
		}
	}

	// result: isModule, index, success, error message (on failure)
	public interface NativeDeListener {
		/**
		 * Elements are read by position and cast; element 3, the error text, is read only when
		 * element 2 is false.
		 */
		void onResult(ArrayList<Object> result);
	}

	private JallaTixAdCoreNativeFlowFactory.NativeDeListener nativeDeListener = new JallaTixAdCoreNativeFlowFactory.NativeDeListener() {
		@Override
		public final void onResult(ArrayList<Object> result) {

			// The isModule reported by the ad picks the counters, not this factory's mIsModule.
			boolean isModule = (Boolean) result.get(0);
			int index = (Integer) result.get(1);
			boolean success = (Boolean) result.get(2);

			if (!isModule) {
				if (success) {
					// index points into mAdNatives. getAdNatives uses it to pick out the
					// loaded ads.
					mSuccessId.add(index);
					mNoModuleSuccess++;
				} else {
					mErrorMsg = (String) result.get(3);
					mNoModuleFail++;
				}
			} else {
				if (success) {
					mSuccessId.add(index);
					mModuleSuccess++;
				} else {
					mErrorMsg = (String) result.get(3);
					mModuleFail++;
				}
			}

			// In image_slide mode only one ad is built. The first success posts the load success
			// message, and the first failure posts the error message.
			if (mIsModule&&mModuleMode.equals("image_slide")) {
				// Testing for exactly 1 makes only the first success, and only the first failure,
				// post a message.
				if (mModuleSuccess == 1 && mHandler != null)
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_LOAD_SUCCESS, null));

				if (mModuleFail == 1 && mHandler != null)
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_ERROR, mErrorMsg));
			} else {
				// The outcome is reported only once every response of this kind is counted.
				// The content success message means non-template success and the load success
				// message template success. The error message is posted only when every response
				// failed. For example, with mResponse 3, results of fail, fail, success post the
				// content success message once, and no error.
				if (mNoModuleSuccess + mNoModuleFail == mResponse) {
					if (mNoModuleSuccess > 0 && mHandler != null)
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_CONTENT_SUCCESS, null));
					if (mNoModuleFail == mResponse && mHandler != null)
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR,
								mErrorMsg));
				}
				if (mModuleSuccess + mModuleFail == mResponse) {
					if (mModuleSuccess > 0 && mHandler != null)
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_LOAD_SUCCESS, null));
					if (mModuleFail == mResponse && mHandler != null)
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR,
								mErrorMsg));
				}
			}
		}
	};

	@Override
	protected final void handleDe(JSONArray dataArray, JSONObject data, String template) {
		// mResponse is set from the whole array, so the listener waits for one result per entry.
		mResponse = dataArray.length();
		// In image_slide mode only the first entry is used, and it is given index 0: one result
		// completes the load.
		if(mModuleMode.equals("image_slide")){
			mResponse = 1;
			try {
				JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(
						mContext, mSlotToken, mAdWidth, mAdHeight,
						dataArray.getString(0), template, mIsModule, 0,
						mDialog, mConfirm, mCancel, nativeDeListener, mIsOldVersion, mAdDatas,
						mModuleMode);
				mAdNatives.add(ad);
			} catch (JSONException e) {
				// A bad entry is not added to mAdNatives; the failure is reported through
				// sendM1Error and an error message is posted.
				sendM1Error("5001", 0, 0,
						"analytical de json failed");
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_NOTICE_ERROR,
						"5001:analytical de json failed"));
			}
		}else{
			// Each ad gets its array position i as its index, which comes back in its callback and
			// ends up in mSuccessId.
			for (int i = 0; i < mResponse; i++) {
				try {
					JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(
							mContext, mSlotToken, mAdWidth, mAdHeight,
							dataArray.getString(i), template, mIsModule, i,
							mDialog, mConfirm, mCancel, nativeDeListener, mIsOldVersion,
							mAdDatas, mModuleMode);
					mAdNatives.add(ad);
				} catch (JSONException e) {
					sendM1Error("5001", 0, 0,
							"analytical de json failed");
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_ERROR,
							"5001:analytical de json failed"));
				}
			}
		}
	}

	// 销毁方法
	@Override
	public final void destroyAdView() {
		// Each ad is detached before the base view is torn down.
		for (JallaTixAdCoreNativeFlow ad : mAdNatives) {
			ad.detachFromView();
		}
		super.destroyAdView();
	}

	/**
	 * 获取广告数据结构<Strong>(M1)</Strong>前调用这个接口会出现无填充
	 * 
	 * @return ArrayList<JallaTixAdCoreNativeFlow> 加载成功的广告数据
	 */
	public final ArrayList<JallaTixAdCoreNativeFlow> getAdNatives() {
		// Returns an empty list when no ad has succeeded. mSuccessId [2, 0] returns mAdNatives
		// entry 2 and then entry 0.
		ArrayList<JallaTixAdCoreNativeFlow> ads = new ArrayList<JallaTixAdCoreNativeFlow>(
				mSuccessId.size());
		for (int i = 0; i < mSuccessId.size(); i++) {
			ads.add(mAdNatives.get(mSuccessId.get(i)));
		}
		return ads;
	}

	/**
	 * Left as a plain Object; the notice methods call its methods by name through invokeMethod,
	 * and nothing is called while it is null.
	 */
	private Object mDevListener;

	public final void setJallaTixAdNativeGroupListener(Object devListener) {
		mDevListener = devListener;
	}
}
