/*
 * Builds a group of native ads. Setters store request options in fields, and LoadAds passes them
 * with the slot and category id to instantiate, whose class array must match the argument order
 * one for one. A listener set before LoadAds is stored and attached after the object is created;
 * set afterwards, it is attached at once. getAdNatives wraps each ad object returned by the group
 * in a new JallaTixAdNative, and destroyAdView detaches them before destroying the group.
 */
package com.jallatix.android;

import android.content.Context;
import android.text.TextUtils;

import com.jallatix.manager.dex.DexBackedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** 信息流广告工厂 **/
public class JallaTixAdNativeFactory extends DexBackedView {
	public static final String CLASSIC = "classic";
	public static final String SIMPLE1 = "simple1";
	public static final String SIMPLE2 = "simple2";
	public static final String IMG = "image";
	public static final String SLIDE = "image_slide";
	public static final int NONE = 0;
	private Context context;
	private String slotId;
	private int adType;
	private JallaTixAdNativeFactoryListener groupListener;
	private int adCount;
	private boolean isModule = true;
	/**
	 * Template used when setModuleMode is never called or gets only empty names.
	 */
	private String moduleName = JallaTixAdNativeFactory.IMG;
	private int refreshInterval = 15;
	private int dialogStyle = 0;
	private int dialogHeight;
	private int dialogWidth;
	private int tagType = 0;
	private String[] tags = new String[0];
	private HashMap<String, Object> customTags = new HashMap<String, Object>();

	/**
	 * The class is loaded before the arguments are stored; no ad object is created until LoadAds.
	 */
	public JallaTixAdNativeFactory(Context context, String sId, int adType, int adCount) {
		super(context);
		String jarPath = SdkConfig.getInstance(context).getJarPath();
		this.load(context, jarPath);
		this.context = context;
		this.slotId = sId;
		this.adType = adType;
		this.adCount = adCount;
	}

	/** 模式设置，默认为true。 */
	public void setIsModule(boolean isModule) {
		// Setters only change fields; the values reach the ad object at the next LoadAds.
		this.isModule = isModule;
	}
	/** 广告组件的自动刷新间隔 */
	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	/** 设置推荐对话框的样式、宽度和高度。 */
	public void setDialog(int dialogStyle, int dialogWidth, int dialogHeight) {
		this.dialogStyle = dialogStyle;
		this.dialogWidth = dialogWidth;
		this.dialogHeight = dialogHeight;
	}
	/** 设置广告标签。 */
	public void setTags(int tagType, String[] tags) {
		this.tagType = tagType;
		this.tags = tags;
	}
	/** 设置模版，默认为JallaTixAdNativeFactory.IMG。 */
	public void setModuleMode(String moduleName) {
		// Null or empty names are ignored and the current template is kept.
		if (!TextUtils.isEmpty(moduleName)) {
			this.moduleName = moduleName;
		}
	}
	/** 每次请求传递的自定义参数，只支持key/value结构。 */
	public void setCustomtag(HashMap<String, Object> customtag) {
		this.customTags = customtag;
	}

	public void setJallaTixAdNativeGroupListener(JallaTixAdNativeFactoryListener listener) {
		this.groupListener = listener;
		// Before LoadAds there is no target, so the listener is only stored here and attached by
		// LoadAds.
		if (this.getTarget() != null) {
			this.invokeMethod("setJallaTixAdNativeGroupListener", new Class[]{Object.class}, new MyCoreNativeGroupListener(listener));
		}
	}

	/** 按已设置的参数创建内核对象并加载广告 */
	public void LoadAds(int catid) {
		// Each Integer and Boolean here matches an Integer.TYPE or Boolean.TYPE entry below;
		// adding or moving an option means changing both arrays at the same position.
		Object[] args = new Object[]{
			this.context, 
			this.slotId, 
			Integer.valueOf(catid), 
			Integer.valueOf(this.adType), 
			Integer.valueOf(this.adCount), 
			Boolean.valueOf(this.isModule), 
			this.moduleName, 
			Integer.valueOf(this.refreshInterval), 
			Integer.valueOf(this.dialogStyle), 
			Integer.valueOf(this.dialogWidth), 
			Integer.valueOf(this.dialogHeight), 
			this.tags, 
			Integer.valueOf(this.tagType), 
			this.customTags};
		super.instantiate(new Class[]{Context.class, 
				String.class, 
				Integer.TYPE, 
				Integer.TYPE, 
				Integer.TYPE, 
				Boolean.TYPE, 
				String.class, 
				Integer.TYPE, 
				Integer.TYPE, 
				Integer.TYPE, 
				Integer.TYPE, 
				(new String[0]).getClass(), 
				Integer.TYPE, HashMap.class}, 
				args);
		if (this.groupListener != null) {
			this.invokeMethod("setJallaTixAdNativeGroupListener", new Class[]{Object.class}, new MyCoreNativeGroupListener(this.groupListener));
		}

	}

	/**
	 * 获取广告集合
	 * 
	 * @return 广告集合。
	 */
	public ArrayList<JallaTixAdNative> getAdNatives() {
		// Every call builds new wrappers, and attachView moves each ad view into the new wrapper,
		// so wrappers from an earlier call lose their view.
		ArrayList wrappers = new ArrayList();
		ArrayList adNatives = new ArrayList<Object>();
		adNatives.addAll((ArrayList)this.invokeMethod("getAdNatives", null));
		Iterator iterator = adNatives.iterator();
		while (iterator.hasNext()) {
			Object coreView = iterator.next();
			JallaTixAdNative adNative = new JallaTixAdNative(context);
			adNative.attachView(coreView);
			wrappers.add(adNative);
		}
		return wrappers;
	}

	/** 将内核回调转给开发者设置的监听 */
	private class MyCoreNativeGroupListener {
		private JallaTixAdNativeFactoryListener mListener;

		public MyCoreNativeGroupListener(JallaTixAdNativeFactoryListener listener){
			this.mListener = listener;
		}
		public void onJallaTixNativeGroupSuccess() {
			this.mListener.onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory.this);
		}

		public void onJallaTixNativeGroupError(String errorMsg) {
			this.mListener.onJallaTixNativeGroupError(JallaTixAdNativeFactory.this, errorMsg);
		}

		public void onJallaTixNativeGroupLoadSuccess() {
			this.mListener.onJallaTixNativeGroupLoadSuccess(JallaTixAdNativeFactory.this);
		}
	}

	@Override
	protected String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCoreNativeFlowFactory";
	}

	@Override
	protected final String getCoreClassName() {
		return "com.jallatix.android.JallaTixAdCoreNativeFlowFactory";
	}

	@Override
	protected final boolean canUseExternal(Context context) {
		return AdCoreController.getInstance(context).isUsable();
	}

	@Override
	protected final void markExternalFailed(Context context, boolean success) {
		AdCoreController.getInstance(context);
		AdCoreController.setUsable(false);
	}

	public void destroyAdView() {
		// Each getAdNatives call here builds a fresh set of wrappers; the ones iterated are
		// removed from their parents and their ad objects told to detach.
		if (this.getAdNatives() != null && this.getAdNatives().size() > 0) {
			Iterator iterator = this.getAdNatives().iterator();
			while (iterator.hasNext()) {
				JallaTixAdNative adNative = (JallaTixAdNative) iterator.next();
				adNative.detachFromView();
			}
		}
		// The group object is destroyed only if LoadAds created it.
		if (this.getTarget() != null) {
			this.invokeMethod("destroyAdView", null);
		}
	}
}
