/*
 * Wraps one native ad object created by the factory and hands each call to it by method name
 * through invokeMethod. attachView moves the object's view into this frame, and the getters turn
 * each named result into a String, int or double, falling back to "" or 0 when the result is null
 * or of another type. The listener holders forward the object's callbacks to the developer's
 * listener with this wrapper as the source. load picks the external class when AdCoreController
 * allows it and falls back to the core class.
 */
package com.jallatix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallatix.base.asau.AsauClass;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.dex.DexBackedView;

public class JallaTixAdNative extends DexBackedView{
	
	JallaTixAdNative(Context context) {
		super(context);
	}
	/**
	 * A view can have only one parent, so the view is detached from any earlier parent before
	 * being added here with wrap-content size; target must be set first because later invokeMethod
	 * calls go to it.
	 */
	final void attachView(Object core) {
		target = core;
		View coreView=(View) target;
		if (coreView.getParent() != null){
			((ViewGroup) coreView.getParent()).removeView(coreView);
		}
		addView(coreView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		
	}

	/** 获取广告标题 */
	public String getTitle(){
		// A non-String result makes the cast throw, which is caught and returns "" just as a null
		// result does.
		Object object = this.invokeMethod("getTitle",null);
		if (object != null) {
			try {
				return (String) object;
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}
	/** 获取logo图 */
	public String getLogo(){
		Object object = this.invokeMethod("getLogo",null);
		if (object != null) {
			try {
				return (String) object;
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}
	/** 获取预览图 */
	public String getImage(){
		Object object = this.invokeMethod("getImage",null);
		if (object != null) {
			try {
				return (String) object;
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}
	/** 获取安装人数 */
	public int getPeople(){
		// A result boxed as anything but Integer, for example a Long, fails the cast and gives 0.
		Object object = this.invokeMethod("getPeople",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告状态 */
	public int getState(){
		Object object = this.invokeMethod("getState",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告高度 */
	public int getAdHeight() {
		Object object = this.invokeMethod("getAdHeight",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告宽度 */
	public int getAdWidth() {
		Object object = this.invokeMethod("getAdWidth",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告ID */
	public int getAdId() {
		Object object = this.invokeMethod("getAdId",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告文字 */
	public String getDesc() {
		Object object = this.invokeMethod("getDesc",null);
		if (object != null) {
			try {
				return (String) object;
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}
	/** 获取应用评分 */
	public double getStar() {
		// Only a Double result is returned; an Integer such as 4 fails the cast and gives 0, not
		// 4.0.
		Object object = this.invokeMethod("getStar",null);
		if (object != null) {
			try {
				return (Double) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/** 获取广告评分 */
	public int getRatingnum() {
		Object object = this.invokeMethod("getRatingnum",null);
		if (object != null) {
			try {
				return (Integer) object;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Passed to the ad object with parameter type Object; its updateAdStatus forwards status
	 * changes to the developer's listener.
	 */
	private final class StatusListenerHolder {
		private JallaTixAdStatusListener listener;
		
		public StatusListenerHolder(JallaTixAdStatusListener listener){
			this.listener = listener;
		}

		public void updateAdStatus(int adId, int status){
			listener.updateAdStatus(adId, status);
		}
	}

	/**
	 * Forwards show and click to the developer's listener, supplying this wrapper as the ad.
	 */
	private final class NativeListenerHolder {
		private JallaTixAdNativeListener listener;
		
		public NativeListenerHolder(JallaTixAdNativeListener listener){
			this.listener = listener;
		}

		public void onJallaTixNativeShow(){
			listener.onJallaTixNativeShow(JallaTixAdNative.this);
		}

		public void onJallaTixNativeClick(){
			listener.onJallaTixNativeClick(JallaTixAdNative.this);
		}
	}
	/** 设置广告状态监听 */
	public void setJallaTixAdStatusListener(JallaTixAdStatusListener listener) {
		this.invokeMethod("setJallaTixAdStatusListener", new Class[]{Object.class}, new StatusListenerHolder(listener));
	}
	/** 设置广告监听 */
	public void setJallaTixAdNativeListener(JallaTixAdNativeListener listener) {
		this.invokeMethod("setJallaTixAdNativeListener", new Class[]{Object.class}, new NativeListenerHolder(listener));
	}

	@Override
	protected final void load(Context context, String jarPath) {
		// Initializes the manager with the config's pid and audit key when isInitialized returns
		// null.
		if (null==JallaTixManager.getInstance().isInitialized()) {
			JallaTixManager.getInstance().initJallaTixManager(context, ConfigReader.getPid(context), 
					ConfigReader.getAuditKey(context));
		}
		
		// A class already loaded is kept, so load does nothing on later calls.
		if (dexClass != null) {
			return;
		}
		
		if(canUseExternal(context)){
			try {
				dexClass = AsauClass.getInstance(context, jarPath).getExternalClass(getExternalClassPath());
			} catch (Exception e) {
				// If the external class fails, external use is turned off for all instances and
				// the core class is tried instead; if that also fails, dexClass stays null.
				ErrorLogger.log(DexBackedView.class, e.toString());
				markExternalFailed(context, false);
				try {
					dexClass = AsauClass.getInstance(context, jarPath).getCoreClass(getCoreClassName());
				} catch (Exception e2) {
					ErrorLogger.log(DexBackedView.class, e2.toString());
				}
			}
		} else {
			try {
				dexClass = AsauClass.getInstance(context, jarPath).getCoreClass(getCoreClassName());
			} catch (Exception e) {
				ErrorLogger.log(DexBackedView.class, e.toString());
			}
		}
	}

	@Override
	protected final boolean canUseExternal(Context context) {
		return AdCoreController.getInstance(context).isUsable();
	}

	@Override
	protected final void markExternalFailed(Context context, boolean success) {
		// The success argument is ignored; every call marks the external class unusable.
		AdCoreController.getInstance(context);
		AdCoreController.setUsable(false);
	}

	@Override
	public String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCoreNativeFlow";
	}

	@Override
	protected final String getCoreClassName() {
		return "com.jallatix.android.JallaTixAdCoreNativeFlow";
	}

	/** 添加到parent */
	public void attachToView(ViewGroup parent) {
		Class[] parameterTypes = new Class[]{ViewGroup.class};
		this.invokeMethod("attachToView", parameterTypes, parent);
	}
	/** 移除组件 */
	public void detachFromView() {
		// Removes this wrapper from its parent before telling the ad object to detach.
		if (this.getParent() != null) {
			((ViewGroup)this.getParent()).removeView(this);
		}
		this.invokeMethod("detachFromView", null);
	}

}
