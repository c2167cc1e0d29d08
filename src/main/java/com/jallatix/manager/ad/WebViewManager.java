/*
 * A static registry of BrowserWebView.Builder entries keyed by url. create adds entries, the
 * getters read them, and release removes an entry and closes it. open attaches closeCallback, so
 * the builder's close path can release its own entry. It then, by view type, starts a host
 * activity that finds the entry again through "webview_id", does nothing for type 2, or builds the
 * view in the caller's context.
 */
package com.jallatix.manager.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.base.toolbar.CloseHandler;

import java.util.HashMap;

public final class WebViewManager {

	/**
	 * This is a plain HashMap with no synchronization, shared by every static method here.
	 */
	private static HashMap<String, BrowserWebView.Builder> webViews = new HashMap<String, BrowserWebView.Builder>(8);
	
	public static BrowserWebView.Builder create(String url, int style) {
		BrowserWebView.Builder item = new BrowserWebView.Builder(url, style);
		// A second create with the same url replaces the map entry.
		webViews.put(url, item);
		return item;
	}
	
	public static BrowserWebView.Builder create(String url) {
		return create(url, BrowserWebView.Builder.TYPE_SERVICE);
	}
	
	public static BrowserWebView getWebView(String url) {
		// Returns null for an unknown url.
		return webViews.containsKey(url) ? webViews.get(url).getView() : null;
	}
	
	public static BrowserWebView.Builder getEntry(String url) {
		return webViews.get(url);
	}
	
	public static boolean contains(String url) {
		return webViews.containsKey(url);
	}

	public static void release(String url) {
		if (webViews.containsKey(url)) {
			BrowserWebView.Builder instance = webViews.get(url);
			// The entry is removed before close, so a repeated release of the same url during
			// close finds nothing and returns.
			webViews.remove(url);
			instance.close();
		}
	}
	
	public static CloseHandler closeCallback = new CloseHandler() {
		
		@Override
		public final void onClose(String openId) {
			release(openId);
		}
	};
	
	public static void open(Context context, String openId, String className) {
		if (webViews.containsKey(openId)) {
			BrowserWebView.Builder item = webViews.get(openId);
			item.setCloseHandler(closeCallback);

			switch (item.getView().getType()) {
			case BrowserWebView.Builder.TYPE_ACTIVITY_WEB:
			case BrowserWebView.Builder.TYPE_ACTIVITY_ALL: {
				// shown in a separate activity of the host app
				Intent intent = new Intent();
				PackageManager pm = AppContext.getContext().getPackageManager();
				
				// An empty class name starts nothing. getActivityInfo throws NameNotFoundException
				// if the host app does not declare that activity; the error is printed and no
				// activity starts.
				if (!TextUtils.isEmpty(className)) {
					try {
						ComponentName cn = new ComponentName(AppContext.getContext().getPackageName(), className);
						ActivityInfo info = pm.getActivityInfo(cn, 0);
						if (info != null) {
							intent.setComponent(cn);
							// NEW_TASK is required because the start goes through the application
							// context, not an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(BaseWebActivity.EXTRA_OPERATION_TYPE, BaseWebActivity.TYPE_WEBVIEW);
							// BaseWebActivity reads these two extras to find this entry again.
							intent.putExtra("webview_id", item.getUrl());
							AppContext.getContext().startActivity(intent);
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			}

			case 2: {
				break;
			}

			default: {
				// All other types are built directly with the caller's context.
				item.build(context);
				break;
			}

			}
		}
	}

}
