package com.jallatix.android;

/**
 * Callbacks for a native ad group. Each one receives the factory that made the request.
 */
public interface JallaTixAdNativeFactoryListener {
	/** 信息流加载成功
	 * @param view 信息流容器
	 */
	public void onJallaTixNativeGroupLoadSuccess(JallaTixAdNativeFactory view);
	/** 信息流广告成功
	 * @param view 信息流容器
	 */
	public void onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory view);
	/**
	 * 信息流加载失败
	 * @param view 信息流容器
	 * @param msg 失败错误提示
	 */
	public void onJallaTixNativeGroupError(JallaTixAdNativeFactory view,String msg);
}
