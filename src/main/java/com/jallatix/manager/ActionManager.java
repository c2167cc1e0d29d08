package com.jallatix.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.manager.ad.WebViewManager;
import com.jallatix.manager.download.DownloadManager;

/**
 * Runs the action of a clicked ad: 1 landing page, 2 download, 3 call, 4 outside browser, 5 SMS,
 * 64 deep link.
 */
public final class ActionManager {
	private static final String[] TOOLBAR = {"close", "previous", "next", "refresh", "share", "browser"};
	public static final int LAUNCH_APP = 1;
	public static final int LAUNCH_LANDING_PAGE = 2;

	public interface ActionCallback {
		Object onResult(Object result);
	}

	private static ActionManager instance;

	/** The activity that shows landing pages. */
	public String activityClass;

	public static synchronized ActionManager getInstance() {
		if (instance == null) {
			instance = new ActionManager();
		}
		return instance;
	}

	public final void execute(int action, Context context, ActionCallback callback, String... args) {
		switch (action) {
		case 1:
			openLandingPage(context, args[0]);
			break;
		case 2:
			DownloadManager.getInstance().download(args[0], args[1], args.length > 2 ? args[2] : "");
			break;
		case 3:
			start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(args[0].startsWith("tel:") ? args[0] : "tel:" + args[0])));
			break;
		case 4:
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])));
			break;
		case 5: {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + args[0]));
			intent.putExtra("sms_body", args[1]);
			start(context, intent);
			break;
		}
		case 64: {
			// args: open type, landing page, package, app scheme, open url
			String target = TextUtils.isEmpty(args[4]) ? args[3] : args[4];
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
			if (!TextUtils.isEmpty(args[2])) {
				intent.setPackage(args[2]);
			}
			int launchType;
			if (!TextUtils.isEmpty(target) && intent.resolveActivity(context.getPackageManager()) != null) {
				start(context, intent);
				launchType = LAUNCH_APP;
			} else {
				openLandingPage(context, args[1]);
				launchType = LAUNCH_LANDING_PAGE;
			}
			if (callback != null) {
				callback.onResult(launchType);
			}
			break;
		}
		}
	}

	private void openLandingPage(Context context, String url) {
		BrowserWebView.Builder entry = WebViewManager.create(url, BrowserWebView.Builder.TYPE_ACTIVITY_WEB);
		entry.setViewBounds(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		entry.setCloseHandler(WebViewManager.closeCallback);
		entry.setToolbarItems(TOOLBAR);
		entry.setProgressVisible(true);
		entry.setInitialUrl(url);
		entry.build(context);
		WebViewManager.open(context, url, activityClass);
	}

	private static void start(Context context, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// nothing on the device handles it
		}
	}
}
