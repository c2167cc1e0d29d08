package com.jallatix.base.toolbar;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Carries the ad page's calls to Java: the page calls prompt(method, jsonArguments), which arrives
 * here and goes to the web view's page listener.
 */
public final class BrowserChromeClient extends WebChromeClient {

	@Override
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (view instanceof BrowserWebView) {
			((BrowserWebView) view).notifyBridgeCall(message, defaultValue);
			result.confirm();
			return true;
		}
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
}
