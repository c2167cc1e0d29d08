package com.jallatix.base.toolbar;

/**
 * Events of the page in a BrowserWebView: the page has finished loading, or its script called the
 * SDK bridge with a method name and JSON arguments.
 */
public interface PageListener {

	void onFinished();

	void onBridgeCall(String methodName, String arguments);
}
