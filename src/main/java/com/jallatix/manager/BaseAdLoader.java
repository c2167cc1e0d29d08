package com.jallatix.manager;

import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.download.PostRequest;
import com.jallatix.base.file.FileUtils;
import com.jallatix.base.log.ErrorLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Posts a request body to the loader's URL and hands the parsed answer to the caller's callback.
 * When enabled, a failed request answers from the loader's cached file instead.
 */
public abstract class BaseAdLoader {
	protected File cacheFile;
	protected JSONObject json;

	protected abstract boolean isEnabled();

	protected abstract String getUrl();

	protected abstract JSONObject createParams();

	protected abstract String cacheFileName() throws UnsupportedEncodingException;

	protected JSONObject parseResponse(String response) throws Exception {
		json = new JSONObject(response);
		return json;
	}

	public final void request(String body, final DownloadCallback callback) {
		try {
			// If the name cannot be built, cacheFile keeps its earlier value (null on the first
			// call), and a null cacheFile turns off the cache fallback below.
			cacheFile = new File(cacheFileName());
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.log(getClass(), e);
		}
		PostRequest request = new PostRequest(getUrl(), body);
		request.setListener(new DownloadCallback() {
			@Override
			public void onSuccess(HttpRequest request, JSONObject result) {
				String response = result.optString("response");
				try {
					// An answer that fails to parse goes to onFailure with the raw text. It does
					// not fall back to the cache.
					callback.onSuccess(request, parseResponse(response));
				} catch (Exception e) {
					callback.onFailure(request, e, response);
				}
			}

			@Override
			public void onFailure(HttpRequest request, Exception e, String response) {
				// The cache answers only while enabled and the file exists. A cached file that
				// fails to parse is logged, and the network error is reported.
				if (isEnabled() && cacheFile != null && cacheFile.isFile()) {
					try {
						callback.onSuccess(request, parseResponse(FileUtils.readFile(cacheFile)));
						return;
					} catch (Exception cacheError) {
						ErrorLogger.log(getClass(), cacheError);
					}
				}
				callback.onFailure(request, e, response);
			}

			@Override
			public void onBadResponse(HttpRequest request, int code, HttpURLConnection conn) {
				// Bad status codes pass straight through and never use the cache.
				callback.onBadResponse(request, code, conn);
			}
		});
		request.enqueue();
	}
}
