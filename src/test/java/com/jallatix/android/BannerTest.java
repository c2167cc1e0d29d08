package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jallatix.base.toolbar.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	private AdNetworkStandIn server;
	private Activity activity;
	/**
	 * Events are kept in order, so tests can compare whole sequences such as "[success, show,
	 * click]".
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Every banner shown is destroyed after the test, including ones whose load failed.
	 */
	private final List<JallaTixAdBanner> banners = new ArrayList<JallaTixAdBanner>();

	private final JallaTixAdBannerListener listener = new JallaTixAdBannerListener() {
		public void onJallaTixBannerShow(JallaTixAdBanner banner) {
			events.add("show");
		}

		public void onJallaTixBannerError(JallaTixAdBanner banner, String message) {
			events.add("error " + message);
		}

		public void onJallaTixBannerClick(JallaTixAdBanner banner) {
			events.add("click");
		}

		public void onJallaTixBannerSuccess(JallaTixAdBanner banner) {
			events.add("success");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private JallaTixAdBanner show(String slotToken, boolean fullWidth) {
		JallaTixAdBanner banner = new JallaTixAdBanner(activity, slotToken, fullWidth);
		banner.setJallaTixAdBannerListener(listener);
		banners.add(banner);
		activity.setContentView(banner);
		Sdk.showWindow(activity);
		return banner;
	}

	@After
	public void tearDown() {
		for (JallaTixAdBanner banner : banners) {
			banner.destroyAdView();
		}
	}

	private BrowserWebView loadedWebView(JallaTixAdBanner banner) {
		Sdk.waitFor("the cached template", () -> {
			BrowserWebView webView = Sdk.findWebView(banner);
			return webView != null && Sdk.lastUrl(webView) != null && Sdk.lastUrl(webView).startsWith("file://");
		});
		return Sdk.findWebView(banner);
	}

	@Test
	public void bannerLoadsShowsAndRunsItsClick() throws Exception {
		JallaTixAdBanner banner = show("slot-banner", false);
		BrowserWebView webView = loadedWebView(banner);
		// Earlier tests' requests can still be listed, so the last one is the request for this
		// banner.
		JSONObject request = server.adRequests().get(server.adRequests().size() - 1);
		assertEquals("slot-banner", request.getString("sltkn"));
		assertEquals("json_compact7", request.getString("fmt"));
		assertTrue(request.getInt("w") > 0 && request.getInt("h") > 0);
		assertEquals(1, server.hits("/img/").size());
		Sdk.waitFor("the M0 track", () -> server.hits("track.metrics.example").size() == 1);
		assertTrue(server.hits("track.metrics.example").get(0).body.contains("\"c\":\"slot-banner\""));

		Sdk.pageFinished(webView);
		// The ready call only goes in after the page finishes. It carries the slot's ad token, and
		// success fires only then.
		assertTrue(Sdk.lastUrl(webView), Sdk.lastUrl(webView).startsWith("javascript:window.view.ready("));
		assertTrue(Sdk.lastUrl(webView).contains("tok-slot-banner-"));
		assertEquals("[success]", events.toString());

		String token = Sdk.readyData(webView).getJSONArray("data").getJSONObject(0).getString("token");
		Sdk.bridge(webView, "impAd", "{\"token\":\"" + token + "\"}");
		Sdk.waitFor("the impression", () -> server.hits("ev=imp&token=" + token).size() == 1);
		// The impression URL carries a vcode of exactly 32 lowercase hex digits.
		assertTrue(server.hits("ev=imp").get(0).url.matches(".*vcode=[0-9a-f]{32}.*"));

		Sdk.bridge(webView, "clickAd", "");
		Sdk.waitFor("the click", () -> server.hits("ev=cli&token=" + token).size() == 1);
		// show comes from the impression and click from the click, after the first success.
		assertEquals("[success, show, click]", events.toString());
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JallaTixActivity.class.getName(), landing.getComponent().getClassName());
	}

	@Test
	public void refusedSlotReportsItsStatusAndAnEmptyTokenSendsNothing() throws Exception {
		// A refused slot reports "6002:" followed by the HTTP status.
		server.refuse("slot-refused", 403);
		show("slot-refused", false);
		Sdk.waitFor("the error", () -> events.contains("error 6002:403"));

		int requests = server.adRequests().size();
		// This clears the 500 ms throttle so the next banner may request at once.
		JallaTixCoreManager.lastGetDeTime = 0;
		show("", false);
		// An empty token sends nothing, so there is no event to wait for. Waiting on both sides of
		// a sleep gives a stray request time to arrive before the count.
		Sdk.waitFor("the setup", () -> true);
		Thread.sleep(300);
		Sdk.waitFor("the setup", () -> true);
		assertEquals(requests, server.adRequests().size());
	}

	@Test
	@Config(qualifiers = "w300dp-h640dp-xhdpi")
	public void sizeTakesTheDensityBucketOrTheFullWidth() throws Exception {
		// density 2 on a 600 px wide screen drops to the 1.5 bucket: 320x50 becomes 480x75
		show("slot-size", false);
		Sdk.waitFor("the request", () -> server.adRequests().size() == 1);
		assertEquals(480, server.adRequests().get(0).getInt("w"));
		assertEquals(75, server.adRequests().get(0).getInt("h"));

		JallaTixCoreManager.lastGetDeTime = 0;
		show("slot-size", true);
		Sdk.waitFor("the request", () -> server.adRequests().size() == 2);
		assertEquals(600, server.adRequests().get(1).getInt("w"));
		assertEquals(93, server.adRequests().get(1).getInt("h"));
	}

	@Test
	public void intervalAndAnimationMapToTheirBuckets() throws Exception {
		JallaTixAdBanner banner = show("slot-interval", false);
		Sdk.waitFor("the setup", () -> server.adRequests().size() > 0);
		// Each pair is a setter value and the value it maps to: 10 gives 0, 20 rises to 30 and 90
		// is capped at 60.
		int[][] intervals = {{10, 0}, {20, 30}, {90, 60}};
		for (int[] interval : intervals) {
			banner.setAdRefreshInterval(interval[0]);
			assertEquals(interval[1], banner.getAdRefreshInterval());
		}
		banner.setAnimeType(JallaTixAdBanner.ANIME_FLIP);
		assertEquals(JallaTixAdBanner.ANIME_FLIP, banner.getAnimeType());

		// with intervalswitchtype 1 the slot's config decides, and the setters change nothing
		com.jallatix.manager.adconfig.ConfigReader.saveConfig(activity, new JSONObject().put("slots", new JSONObject()
				.put("slot-config", new JSONObject().put("intervalswitchtype", 1).put("intervaltime", 90).put("adanimation", 3)))
				.toString());
		JallaTixCoreManager.lastGetDeTime = 0;
		JallaTixAdBanner configured = show("slot-config", false);
		// The configured interval of 90 is capped to 60 the same way as through the setter.
		Sdk.waitFor("the setup", () -> configured.getAdRefreshInterval() == 60);
		configured.setAdRefreshInterval(0);
		configured.setAnimeType(JallaTixAdBanner.ANIME_FADE);
		assertEquals(60, configured.getAdRefreshInterval());
		assertEquals(3, configured.getAnimeType());
	}

	@Test
	public void aSecondRequestWithin500msIsRefusedWith5005() throws Exception {
		// The second banner starts within 500 ms of the first. It gets error 5005 and never
		// reaches the server.
		show("slot-first", false);
		show("slot-second", false);
		Sdk.waitFor("the throttle error", () -> events.contains("error 5005:get de to fast"));
		assertEquals(1, server.adRequests().size());
	}

	@Test
	public void visibleBannerRefreshesThroughTheCarousel() throws Exception {
		// Only the first answer for this slot is a GDT ad, whose impression goes to ev=gdtimp.
		server.sendGdtOnce("slot-refresh");
		JallaTixAdBanner banner = show("slot-refresh", false);
		BrowserWebView webView = loadedWebView(banner);
		Sdk.pageFinished(webView);
		Sdk.bridge(webView, "impAd", "{\"token\":\"" + Sdk.readyData(webView).getJSONArray("data").getJSONObject(0).getString("token") + "\"}");
		// The refresh comes after the 30 s interval, so this wait allows 40 s. The new ad goes in
		// through carousel, not ready.
		Sdk.waitFor("the refresh after 30 s", 40000, () -> Sdk.lastUrl(webView).startsWith("javascript:window.view.carousel("));
		assertEquals(2, server.adRequests().size());
		// the new ad is an ordinary one: its impression no longer goes to the GDT link
		Sdk.bridge(webView, "impAd", "{\"token\":\"" + Sdk.readyData(webView).getJSONArray("data").getJSONObject(0).getString("token") + "\"}");
		Sdk.waitFor("the impressions", () -> server.hits("ev=imp").size() == 2);
		// This gives a late second gdtimp hit time to arrive before the count.
		Thread.sleep(500);
		Sdk.waitFor("the impressions", () -> true);
		assertEquals(1, server.hits("ev=gdtimp").size());
	}
}
