package com.galribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.obj.Ration;
import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.Sdk;
import com.jallatix.base.toolbar.BrowserWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AdNetworkStandIn;

/**
 * Robolectric supplies the Android framework for these JVM tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
	private AdNetworkStandIn server;
	private Activity activity;
	private final AdapterRegistry registry = new AdapterRegistry();
	private final AdViewManager manager = new AdViewManager();

	@Before
	public void setUp() throws Exception {
		// The server answers the SDK's requests, and tests can make it refuse a slot.
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers both adapters under their types ("6_native", "6_instl") so start can look them
		// up.
		com.galribex.natives.adapters.JallaTixAdapter.load(registry);
		com.galribex.screen.interstitial.adapters.JallaTixAdapter.load(registry);
	}

	/** The host's part: creates the registered adapter of this type and starts it on a slot. */
	private AdViewAdapter start(String type, String slotToken) throws Exception {
		Ration ration = new Ration();
		ration.rationKey = "key-" + type;
		ration.adSlotId = slotToken;
		ration.key2 = "pid-1";
		// The activity must be registered under the ration key before the adapter starts.
		AdViewManager.setAdRationContext(ration.rationKey, activity);
		// Created through the no-argument constructor, as the host does.
		AdViewAdapter adapter = (AdViewAdapter) registry.get(type).getDeclaredConstructor().newInstance();
		adapter.initAdapter(activity, manager, ration);
		adapter.handle();
		return adapter;
	}

	@Test
	public void nativeAdapterReturnsTheAdsAndReportsTheirClicks() throws Exception {
		start("6_native", "slot-native");
		Sdk.waitFor("the ads", () -> manager.events.contains("onAdReturned:key-6_native"));
		NativeAdInfo info = (NativeAdInfo) manager.nativeAds.get(0);
		// The title is "Title n". The other fields must carry the same n, so all of them come from
		// one ad.
		int n = Integer.parseInt(info.getTitle().substring("Title ".length()));
		assertEquals("Description " + n, info.getDescription());
		assertEquals(AdNetworkStandIn.STATIC + "/img/logo" + n + ".png", info.getIconUrl());
		assertEquals(AdNetworkStandIn.STATIC + "/img/" + n + ".png", info.getImageUrl());

		JallaTixAdNative view = (JallaTixAdNative) info.getOrigin();
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(view);
		activity.setContentView(layout);
		// The window, page load and impression must come before the click for it to be reported.
		Sdk.showWindow(activity);
		BrowserWebView webView = Sdk.findWebView(view);
		Sdk.pageFinished(webView);
		Sdk.bridge(webView, "impAd", "{\"token\":\"tok-slot-native-" + n + "\"}");
		Sdk.bridge(webView, "clickAd", "");
		assertTrue(manager.events.toString(), manager.events.contains("onAdClick:key-6_native"));
	}

	@Test
	public void nativeAdapterReportsARefusedSlot() throws Exception {
		// The refusal must be set before start to affect the first request.
		server.refuse("slot-native", 403);
		start("6_native", "slot-native");
		Sdk.waitFor("the failure", () -> manager.events.contains("onAdFailed:key-6_native"));
	}

	@Test
	public void interstitialAdapterShowsOnceAndReportsTheClose() throws Exception {
		AdViewAdapter adapter = start("6_instl", "slot-poster");
		// Reads the private "adv" field. Finishing its page is what makes the ad count as
		// received.
		Sdk.pageFinished(Sdk.cachedWebView(org.robolectric.util.ReflectionHelpers.getField(adapter, "adv")));
		assertEquals("[onAdRecieved:key-6_instl]", manager.events.toString());
		adapter.showInstl(activity);
		// The second call must not show a second dialog.
		adapter.showInstl(activity);
		Sdk.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onBackPressed();
		Sdk.waitFor("the close", () -> manager.events.contains("onAdClosed:key-6_instl"));
		// The exact order and the event spellings are as the manager records them.
		assertEquals("[onAdRecieved:key-6_instl, onAdDisplyed:key-6_instl, onAdClosed:key-6_instl]", manager.events.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void interstitialAdapterReportsAnError() throws Exception {
		server.refuse("slot-poster", 500);
		start("6_instl", "slot-poster");
		Sdk.waitFor("the failure", () -> manager.events.contains("onAdFailed:key-6_instl"));
	}
}
