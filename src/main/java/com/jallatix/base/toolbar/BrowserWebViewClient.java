/*
 * Handles navigation events for the WebView. Page-finished events go to a BrowserWebView's page
 * listener. Links ending in common media extensions, tel: and mailto: links are handed to other
 * apps through intents, and apk links are stopped. Any SSL error cancels the load, and every other
 * URL falls back to the default WebViewClient handling.
 */
package com.jallatix.base.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public final class BrowserWebViewClient extends WebViewClient {

	@Override
	public final void onPageFinished(WebView view, String url) {
		if (view instanceof BrowserWebView) {
			((BrowserWebView) view).notifyPageFinished(view, url);
		}
		super.onPageFinished(view, url);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself; intercepted links return
		// true even when no app accepts the intent.
		boolean handled = false;
		Context context = view.getContext();
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// 如果是拨打电话之类，则交给其它程序处理
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			int index = url.lastIndexOf(".");
			if (index > 0) {
				String end = url.substring(index + 1);
				if ("3gp".equalsIgnoreCase(end) || "mp3".equalsIgnoreCase(end) || "mp4".equalsIgnoreCase(end) || "mpeg".equalsIgnoreCase(end) || "wav".equalsIgnoreCase(end)) // 处理其他媒体文件
				{
					// The MIME type comes from the URL's extension and may be null if the type map
					// does not know it.
					String type = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri, type);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				} else if ("apk".equalsIgnoreCase(end)) {
					// Only checks whether external storage exists and shows a toast if it does
					// not; either way the link is marked handled, so it never loads.
					File root = Environment.getExternalStorageDirectory();
					if (!root.exists()) {
						Toast.makeText(view.getContext(), "无法下载，请检查您的SD卡！", Toast.LENGTH_LONG).show();
					}
					handled = true;
				}
			}

		} else if ("tel".equalsIgnoreCase(scheme)) {
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			handled = true;
		} else if ("mailto".equalsIgnoreCase(scheme)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			handled = true;
		}
		if (handled) {
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public final void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, SslError error) {
		// Every SSL error cancels the load, so pages with certificate problems do not display.
		handler.cancel();
	}
}
