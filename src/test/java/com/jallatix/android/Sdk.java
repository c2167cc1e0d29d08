package com.jallatix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.jallatix.base.toolbar.BrowserWebView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.AdNetworkStandIn;

/** Test helpers: the ad network stand-in, waiting for background work, playing the page's part. */
public final class Sdk {
	private static AdNetworkStandIn server;

	public static AdNetworkStandIn server() throws IOException {
		if (server == null) {
			server = AdNetworkStandIn.start();
		}
		server.reset();
		// each test may request at once: the 500 ms throttle is shared by all cores of the process
		JallaTixCoreManager.lastGetDeTime = 0;
		return server;
	}

	/** Makes the activity's window visible, as the system does when the app comes to the front. */
	public static void showWindow(android.app.Activity activity) {
		// The window stays invisible until this call, and the banner waits for that before
		// loading. Idling then runs the work it posts.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A banner of this slot on screen, its ad loaded and shown; gives the banner's web view. */
	public static BrowserWebView showBanner(String slotToken) throws org.json.JSONException {
		// Clears the shared throttle so this banner's request is sent without the 500 ms wait.
		JallaTixCoreManager.lastGetDeTime = 0;
		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		JallaTixAdBanner banner = new JallaTixAdBanner(activity, slotToken);
		activity.setContentView(banner);
		showWindow(activity);
		waitFor("the cached template", () -> findWebView(banner) != null
				&& String.valueOf(lastUrl(findWebView(banner))).startsWith("file://"));
		BrowserWebView webView = findWebView(banner);
		pageFinished(webView);
		// The first ad's token is handed back with impAd, so the banner counts as shown.
		String token = readyData(webView).getJSONArray("data").getJSONObject(0).getString("token");
		bridge(webView, "impAd", "{\"token\":\"" + token + "\"}");
		return webView;
	}

	/** Runs the main looper until the condition holds (background requests included). */
	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 15000, condition);
	}

	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		// Background requests run in real time, so the deadline uses the wall clock. Sleeping
		// between looper idles lets those threads finish.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Fails the test, naming what never happened.
		assertTrue("timed out waiting for " + what, false);
	}

	/**
	 * Depth-first. Gives the first web view found, or null if there is none.
	 */
	public static BrowserWebView findWebView(View view) {
		if (view instanceof BrowserWebView) {
			return (BrowserWebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				BrowserWebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The web view of the core behind a public ad view, such as a poster. */
	public static BrowserWebView webViewOf(Object publicView) {
		// Reads the fields "target" and "mWebView" by name, so a renamed field breaks this. Gives
		// null until the core has a web view.
		Object core = org.robolectric.util.ReflectionHelpers.getField(publicView, "target");
		BrowserWebView.Builder entry = org.robolectric.util.ReflectionHelpers.getField(core, "mWebView");
		return entry == null ? null : entry.getView();
	}

	/** The view's web view once it has loaded its cached template. */
	public static BrowserWebView cachedWebView(Object publicView) {
		waitFor("the cached template", () -> webViewOf(publicView) != null
				&& String.valueOf(lastUrl(webViewOf(publicView))).startsWith("file://"));
		return webViewOf(publicView);
	}

	public static String lastUrl(BrowserWebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The ad data that the SDK handed to the page with window.view.ready(...). */
	public static org.json.JSONObject readyData(BrowserWebView webView) throws org.json.JSONException {
		String url = lastUrl(webView);
		// Takes the text between the first '(' and the last ')'. For "x({"data":[]})" that is
		// {"data":[]}. A URL without parentheses throws.
		return new org.json.JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
	}

	/** The host's part: the page has finished loading. */
	public static void pageFinished(BrowserWebView webView) {
		// The shadow web view loads nothing, so the test calls onPageFinished itself with the last
		// URL.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(webView));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's part: a call of the SDK bridge from the ad page's script. */
	public static void bridge(BrowserWebView webView, String method, String json) {
		// The bridge method goes in as the prompt message and the JSON as its default value. The
		// prompt's result is ignored.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, lastUrl(webView), method, json,
				new JsPromptResult(result -> { }));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
