package demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.manager.ad.WebViewManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworkStandIn;

/**
 * Runs DemoActivity under Robolectric against the ad network stand-in. Robolectric runs no page
 * script, so this plays the ad pages' part: each page finishes loading and reports its impression.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRun {

	@Test
	public void run() throws Exception {
		AdNetworkStandIn server = AdNetworkStandIn.start();
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		Set<BrowserWebView> finished = new HashSet<BrowserWebView>();
		Set<BrowserWebView> shown = new HashSet<BrowserWebView>();
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Map<String, BrowserWebView.Builder> entries = ReflectionHelpers.getStaticField(WebViewManager.class, "webViews");
			for (BrowserWebView.Builder entry : entries.values().toArray(new BrowserWebView.Builder[0])) {
				BrowserWebView view = entry.getView();
				String url = view == null ? "" : String.valueOf(shadowOf(view).getLastLoadedUrl());
				if (url.startsWith("file://") && finished.add(view)) {
					shadowOf(view).getWebViewClient().onPageFinished(view, url);
				} else if (url.startsWith("javascript:window.view.ready(") && shown.add(view)) {
					JSONObject data = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
					String token = data.getJSONArray("data").getJSONObject(0).getString("token");
					shadowOf(view).getWebChromeClient().onJsPrompt(view, url, "impAd",
							new JSONObject().put("token", token).toString(), new JsPromptResult(result -> { }));
				}
			}
		}
		for (AdNetworkStandIn.Hit hit : server.hits("track.")) {
			System.out.println("[ad network] " + hit);
		}
		server.stop();
	}
}
