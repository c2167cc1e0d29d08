package com.galribex.natives.adapters;

import android.app.Activity;
import android.content.Context;

import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.Ration;
import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.JallaTixAdNativeFactory;
import com.jallatix.android.JallaTixAdNativeFactoryListener;
import com.jallatix.android.JallaTixAdNativeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Native-ad adapter for JallaTix; it acts as its own factory listener, so load results and errors
 * come back through the group callbacks below.
 */
public class JallaTixAdapter extends AdViewAdapter implements
		JallaTixAdNativeFactoryListener {
	private String key;
	private Activity activity;

	private JallaTixAdNativeFactory mJallaTixAdNativeFactory;

	public JallaTixAdapter() {
	}

	private static int networkType() {
		return 6;
	}

	/**
	 * Class.forName throws rather than returning null, so the "6_native" key is registered only
	 * when the SDK class is on the classpath.
	 */
	public static void load(AdapterRegistry registry) {
		try {
			Class<?> adapterClass = Class.forName("com.jallatix.android.JallaTixAdNativeFactory");
			if (adapterClass != null) {
				registry.register(networkType() + "_native", JallaTixAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		key = ration.rationKey;
		// The activity comes from the manager's per-key context, not from the context argument;
		// handle() depends on it being set here.
		activity = (Activity) AdViewManager.getAdRationContext(key);
	}

	@Override
	public void handle() {
		super.handle();
		// Ad width is the screen width minus 10 dp, e.g. 1080 px at density 3 gives 1050.
		int width = (int) (activity.getResources().getDisplayMetrics().widthPixels - (activity
				.getResources().getDisplayMetrics().density) * 10);

		mJallaTixAdNativeFactory = new JallaTixAdNativeFactory(
				activity, ration.adSlotId, width, 0);
		mJallaTixAdNativeFactory.setModuleMode("classic");
		String[] tags={"ts","ss","aa"};
		mJallaTixAdNativeFactory.setTags(0,tags);
		mJallaTixAdNativeFactory.setIsModule(true);
		mJallaTixAdNativeFactory.setJallaTixAdNativeGroupListener(this);
		// Results arrive asynchronously through onJallaTixNativeGroupLoadSuccess or
		// onJallaTixNativeGroupError.
		mJallaTixAdNativeFactory.LoadAds(1);
		
	}

	/**
	 * Returns an empty list when the factory holds no ads, and null if reading any ad throws.
	 */
	private List<NativeAdInfo> toNativeInfoList(JallaTixAdNativeFactory adm) {
		List<NativeAdInfo> nativeAdInfoList = new ArrayList<NativeAdInfo>();
		ArrayList<JallaTixAdNative> adNativeList = adm.getAdNatives();
		try {
			for (int i = 0; i < adNativeList.size(); i++) {
				JallaTixAdNative adNative = adNativeList.get(i);
				NativeAdInfo nativeAdInfo = new NativeAdInfo();
				nativeAdInfo.setRation(ration);
				nativeAdInfo.setOrigin(adm);
				nativeAdInfo.setTitle(adNative.getTitle());
				nativeAdInfo.setIconUrl(adNative.getLogo());
				nativeAdInfo.setDescription(adNative.getDesc());
				nativeAdInfo.setImageUrl(adNative.getImage());
				// This replaces the factory set above, so each info ends up holding its own ad
				// object.
				nativeAdInfo.setOrigin(adNative);
				nativeAdInfoList.add(nativeAdInfo);
			}
			return nativeAdInfoList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onJallaTixNativeGroupError(JallaTixAdNativeFactory adm,
			String errorMsg) {
		try{
		AdViewUtil.logInfo("Jallatix failure, ErrorCode=" + errorMsg);
		super.onAdFailed(activity, key, ration);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory adm) {
		    AdViewUtil.logInfo("onJallaTixNativeGroupSuccess");
	}

	@Override
	public void onJallaTixNativeGroupLoadSuccess(
			JallaTixAdNativeFactory adm) {
		try {
			// Ads are reported before click listeners are attached, so any click before the loop
			// finishes is not counted.
			// One list for both: each getAdNatives call wraps the core views anew and moves them into
			// the new wrappers, so the listeners go on the views the app was given.
			List<NativeAdInfo> nativeAdInfoList = toNativeInfoList(adm);
			super.onAdReturned(activity, key, ration, nativeAdInfoList);
			for (int i = 0; i < nativeAdInfoList.size(); i++) {
				JallaTixAdNative adNative = (JallaTixAdNative) nativeAdInfoList.get(i).getOrigin();
				adNative.setJallaTixAdNativeListener(new JallaTixAdNativeListener(){

					@Override
					public void onJallaTixNativeClick(JallaTixAdNative adview) {
						onAdClick(activity, key, ration);
						AdViewUtil.logInfo("Mobisage点击汇报了");
					}

					@Override
					public void onJallaTixNativeShow(JallaTixAdNative adview) {
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
