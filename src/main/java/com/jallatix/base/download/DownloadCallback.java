/*
 * Callback contract for one HTTP request: success with a JSON result, failure with an exception
 * and response text, or a non-success status with its connection.
 */
package com.jallatix.base.download;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 下载回调方法
 */
public interface DownloadCallback {
	void onSuccess(HttpRequest request, JSONObject jsonobj);

	void onFailure(HttpRequest request, Exception exception, String s);

	void onBadResponse(HttpRequest request, int code, HttpURLConnection httpurlconnection);
}
