package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.manager.ad.WebViewDialog;
import com.jallatix.manager.adconfig.ConfigReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PosterTest {
	private AdNetworkStandIn server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	private final JallaTixAdPosterListener listener = new JallaTixAdPosterListener() {
		public void onJallaTixPosterPreShow() {
			events.add("preShow");
		}

		public void onJallaTixPosterClick() {
			events.add("click");
		}

		public void onJallaTixPosterError(String message) {
			events.add("error " + message);
		}

		public void onJallaTixPosterClose() {
			events.add("close");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Creating the poster already starts its request. size picks the poster format.
	 */
	private JallaTixAdPoster load(String slotToken, int size) {
		JallaTixAdPoster poster = new JallaTixAdPoster(activity, slotToken, size);
		poster.setJallaTixAdPosterListener(listener);
		return poster;
	}

	@Test
	public void posterIsReadyThenShowsOnceAndCloses() throws Exception {
		server.setAction("slot-poster", 4);
		JallaTixAdPoster poster = load("slot-poster", 0);
		// The poster builds its web view before show is called, so the test can finish the page
		// first.
		BrowserWebView webView = Sdk.cachedWebView(poster);
		// show does nothing until the page has finished. The call is dropped, not queued.
		poster.show();
		assertNull("nothing shows before the page is ready", ShadowDialog.getLatestDialog());

		Sdk.pageFinished(webView);
		assertEquals("[preShow]", events.toString());
		poster.show();
		Sdk.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
		// The dialog's window holds the poster's own web view.
		assertSame(dialog.getWindow().getDecorView(), webView.getRootView());
		assertTrue(Sdk.lastUrl(webView).startsWith("javascript:window.view.ready("));
		// A show while the dialog is up opens no second dialog.
		poster.show();
		Sdk.waitFor("a second show", () -> true);
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		String token = Sdk.readyData(webView).getJSONArray("data").getJSONObject(0).getString("token");
		Sdk.bridge(webView, "impAd", "{\"token\":\"" + token + "\"}");
		Sdk.bridge(webView, "clickAd", "");
		Sdk.waitFor("impression and click", () -> server.hits("ev=imp&token=" + token).size() == 1
				&& server.hits("ev=cli&token=" + token).size() == 1);
		// The impression adds no event of its own, unlike the banner's show.
		assertEquals("[preShow, click]", events.toString());

		dialog.onBackPressed();
		Sdk.waitFor("the close", () -> events.contains("close"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pageCloseAdClosesTheDialog() throws Exception {
		JallaTixAdPoster poster = load("slot-poster", 0);
		BrowserWebView webView = Sdk.cachedWebView(poster);
		Sdk.pageFinished(webView);
		poster.show();
		Sdk.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
		// The page's closeAd closes the dialog and reports close, the same as back.
		Sdk.bridge(webView, "closeAd", "");
		Sdk.waitFor("the close", () -> events.contains("close"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sizeFollowsTheDensityBucketAndTheSlotConfig() throws Exception {
		// density 2 on a 720 px wide screen: size 0 is 300x250 x2, size 3 is 320x480 x2
		load("slot-size0", 0);
		Sdk.waitFor("the request", () -> server.adRequests().size() == 1);
		assertEquals(600, server.adRequests().get(0).getInt("w"));
		assertEquals(500, server.adRequests().get(0).getInt("h"));

		JallaTixCoreManager.lastGetDeTime = 0;
		load("slot-size3", 3);
		Sdk.waitFor("the request", () -> server.adRequests().size() == 2);
		assertEquals(640, server.adRequests().get(1).getInt("w"));
		assertEquals(960, server.adRequests().get(1).getInt("h"));

		// The slot config's adsize replaces the size given to the constructor, so size 0 here asks
		// for width 640.
		ConfigReader.saveConfig(activity, new JSONObject().put("slots", new JSONObject()
				.put("slot-adsize", new JSONObject().put("adsize", 2))).toString());
		JallaTixCoreManager.lastGetDeTime = 0;
		load("slot-adsize", 0);
		Sdk.waitFor("the request", () -> server.adRequests().size() == 3);
		assertEquals(640, server.adRequests().get(2).getInt("w"));
	}

	@Test
	public void refusedSlotReportsAnError() throws Exception {
		server.refuse("slot-poster", 500);
		load("slot-poster", 0);
		Sdk.waitFor("the error", () -> events.contains("error 6002:500"));
	}
}
