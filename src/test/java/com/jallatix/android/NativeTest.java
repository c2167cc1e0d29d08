package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.manager.adconfig.ConfigReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeTest {
	private AdNetworkStandIn server;
	private Activity activity;
	private LinearLayout layout;
	private final List<String> events = new ArrayList<String>();

	/**
	 * In template mode all ads loaded gives loadSuccess. Without a template, success marks the
	 * load.
	 */
	private final JallaTixAdNativeFactoryListener groupListener = new JallaTixAdNativeFactoryListener() {
		public void onJallaTixNativeGroupLoadSuccess(JallaTixAdNativeFactory view) {
			events.add("loadSuccess");
		}

		public void onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory view) {
			events.add("success");
		}

		public void onJallaTixNativeGroupError(JallaTixAdNativeFactory view, String msg) {
			events.add("error " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(layout);
		Sdk.showWindow(activity);
	}

	/**
	 * A width or height of 0 is derived from the other side at 16:9.
	 */
	private JallaTixAdNativeFactory factory(int width, int height, String mode, boolean template) {
		JallaTixAdNativeFactory factory = new JallaTixAdNativeFactory(activity, "slot-native", width, height);
		factory.setModuleMode(mode);
		factory.setIsModule(template);
		factory.setJallaTixAdNativeGroupListener(groupListener);
		return factory;
	}

	@Test
	public void templateModeLoadsEachAdAndReportsShowAndClick() throws Exception {
		// A width of 640 with height 0 gives 640x360, since 640 * 9 / 16 = 360.
		JallaTixAdNativeFactory factory = factory(640, 0, JallaTixAdNativeFactory.CLASSIC, true);
		factory.setTags(0, new String[] {"news", "games"});
		factory.LoadAds(2);
		Sdk.waitFor("both ads", () -> events.contains("loadSuccess"));
		JSONObject request = server.adRequests().get(0);
		assertEquals(2, request.getInt("admc"));
		assertEquals("classic", request.getString("nst"));
		// Tags set for type 0 are sent under tag.adcat.positive in the order given.
		assertEquals("[\"news\",\"games\"]", request.getJSONObject("tag").getJSONObject("adcat").getJSONArray("positive").toString());

		List<JallaTixAdNative> ads = factory.getAdNatives();
		assertEquals(2, ads.size());
		JallaTixAdNative ad = ads.get(0);
		// Each ad's fields are tied to its own id. The checks therefore hold whichever of the two
		// ads comes first.
		int n = ad.getAdId() - 100;
		assertEquals("Title " + n, ad.getTitle());
		assertEquals("Description " + n, ad.getDesc());
		assertEquals(AdNetworkStandIn.STATIC + "/img/logo" + n + ".png", ad.getLogo());
		assertEquals(AdNetworkStandIn.STATIC + "/img/" + n + ".png", ad.getImage());
		assertEquals(4.5, ad.getStar(), 0);
		assertEquals(1000 + n, ad.getPeople());
		assertEquals(1, ad.getState());
		assertEquals(640, ad.getAdWidth());
		assertEquals(360, ad.getAdHeight());
		BrowserWebView webView = Sdk.findWebView(ad);
		assertEquals(640, webView.getLayoutParams().width);
		assertEquals(360, webView.getLayoutParams().height);

		final List<String> adEvents = new ArrayList<String>();
		ad.setJallaTixAdNativeListener(new JallaTixAdNativeListener() {
			public void onJallaTixNativeShow(JallaTixAdNative view) {
				adEvents.add("show " + (view == ad));
			}

			public void onJallaTixNativeClick(JallaTixAdNative view) {
				adEvents.add("click " + (view == ad));
			}
		});
		layout.addView(ad);
		Sdk.pageFinished(webView);
		assertTrue(Sdk.lastUrl(webView).startsWith("javascript:window.view.ready("));
		String token = "tok-slot-native-" + n;
		Sdk.bridge(webView, "impAd", "{\"token\":\"" + token + "\"}");
		Sdk.bridge(webView, "clickAd", "");
		Sdk.waitFor("the click", () -> server.hits("ev=cli&token=" + token).size() == 1);
		// Both callbacks receive the same JallaTixAdNative the listener was set on.
		assertEquals("[show true, click true]", adEvents.toString());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// detaching takes out this ad alone
		layout.addView(new FrameLayout(activity), 0);
		ad.detachFromView();
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void nonTemplateAdIsClickedThroughItsParent() throws Exception {
		// Without a template, the ad is sent as json_native and no template is fetched.
		JallaTixAdNativeFactory factory = factory(640, 360, JallaTixAdNativeFactory.IMG, false);
		factory.LoadAds(1);
		Sdk.waitFor("the ad", () -> events.contains("success"));
		assertEquals("json_native", server.adRequests().get(0).getString("fmt"));
		assertEquals(0, server.hits("/tpl/").size());
		FrameLayout parent = new FrameLayout(activity);
		layout.addView(parent);
		factory.getAdNatives().get(0).attachToView(parent);
		// Attaching to a parent is what reports the impression.
		Sdk.waitFor("the impression", () -> server.hits("ev=imp").size() == 1);
		// A click on the parent is passed on as the ad's click.
		parent.performClick();
		Sdk.waitFor("the click", () -> server.hits("ev=cli").size() == 1);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void downloadAdAsksForConfirmationFirst() throws Exception {
		// secondconfirm 1 with no audit key means a download asks first.
		ConfigReader.saveConfig(activity, new JSONObject().put("secondconfirm", 1).toString());
		server.setAction("slot-native", 2);
		JallaTixAdNativeFactory factory = factory(640, 360, JallaTixAdNativeFactory.IMG, false);
		factory.LoadAds(1);
		Sdk.waitFor("the ad", () -> events.contains("success"));
		FrameLayout parent = new FrameLayout(activity);
		layout.addView(parent);
		factory.getAdNatives().get(0).attachToView(parent);
		Sdk.waitFor("the impression", () -> server.hits("ev=imp").size() == 1);
		parent.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// Nothing is downloaded until the user confirms.
		assertEquals(0, server.hits("/app/").size());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming starts the download and reports the click together.
		Sdk.waitFor("the download", () -> server.hits("/app/").size() == 1 && server.hits("ev=cli").size() == 1);
	}

	@Test
	public void statusListenerFollowsTheDownload() throws Exception {
		server.setAction("slot-native", 2);
		JallaTixAdNativeFactory factory = factory(640, 360, JallaTixAdNativeFactory.IMG, false);
		factory.LoadAds(1);
		Sdk.waitFor("the ad", () -> events.contains("success"));
		JallaTixAdNative ad = factory.getAdNatives().get(0);
		final List<Integer> statuses = new ArrayList<Integer>();
		ad.setJallaTixAdStatusListener((adId, status) -> statuses.add(status));
		FrameLayout parent = new FrameLayout(activity);
		layout.addView(parent);
		ad.attachToView(parent);
		Sdk.waitFor("the impression", () -> server.hits("ev=imp").size() == 1);
		parent.performClick();
		// to download, downloading, downloaded
		Sdk.waitFor("the downloaded status", () -> statuses.contains(3));
		// The first status reported is always 1.
		assertEquals(Integer.valueOf(1), statuses.get(0));
		assertTrue(statuses.toString(), statuses.contains(2));
	}

	@Test
	public void imageSlideBuildsOneAdFromTheFirstEntry() throws Exception {
		JallaTixAdNativeFactory factory = factory(640, 0, JallaTixAdNativeFactory.SLIDE, true);
		// A slide asks for 3 ads but builds one ad from the first entry.
		factory.LoadAds(3);
		Sdk.waitFor("the slide", () -> events.contains("loadSuccess"));
		assertEquals(3, server.adRequests().get(0).getInt("admc"));
		assertEquals(1, factory.getAdNatives().size());

		// without a template the one ad completes the load too
		JallaTixCoreManager.lastGetDeTime = 0;
		factory(640, 360, JallaTixAdNativeFactory.SLIDE, false).LoadAds(3);
		Sdk.waitFor("the plain slide", () -> events.contains("success"));
	}

	@Test
	public void ratioFitsTheAdBoxOnEitherSide() throws Exception {
		// 300x300 with 16:9 keeps the width: 300x168; 0x360 takes the width from the height: 640x360
		JallaTixAdNativeFactory square = factory(300, 300, JallaTixAdNativeFactory.IMG, true);
		square.LoadAds(1);
		// One event per load confirms that each load completes before the next one starts.
		Sdk.waitFor("the ad", () -> events.size() == 1);
		BrowserWebView webView = Sdk.findWebView(square.getAdNatives().get(0));
		assertEquals(300, webView.getLayoutParams().width);
		assertEquals(168, webView.getLayoutParams().height);

		JallaTixCoreManager.lastGetDeTime = 0;
		JallaTixAdNativeFactory tall = factory(0, 360, JallaTixAdNativeFactory.IMG, true);
		tall.LoadAds(1);
		Sdk.waitFor("the ad", () -> events.size() == 2);
		assertEquals(640, Sdk.findWebView(tall.getAdNatives().get(0)).getLayoutParams().width);
	}

	@Test
	public void badRequestsSendNothingAndBadAnswersReportErrors() throws Exception {
		JallaTixAdNativeFactory tooManyTags = factory(640, 0, JallaTixAdNativeFactory.IMG, true);
		// Ten tags and a width of 4000 are both refused before any request is sent.
		tooManyTags.setTags(0, new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
		tooManyTags.LoadAds(1);
		factory(4000, 300, JallaTixAdNativeFactory.IMG, true).LoadAds(1);
		Sdk.waitFor("the checks", () -> true);
		assertEquals(0, server.adRequests().size());

		// An answer that cannot be parsed gives error 5001 and an M1_ERR_1 tracker hit.
		server.sendMalformed("slot-native");
		factory(640, 0, JallaTixAdNativeFactory.IMG, true).LoadAds(1);
		Sdk.waitFor("the error", () -> events.contains("error 5001:analytical de json failed"));
		Sdk.waitFor("the M1 error", () -> server.hits("ver=M1_ERR_1").size() == 1);

		server.refuse("slot-native", 403);
		JallaTixCoreManager.lastGetDeTime = 0;
		factory(640, 0, JallaTixAdNativeFactory.IMG, true).LoadAds(1);
		Sdk.waitFor("the error", () -> events.contains("error 6002:403"));
	}

	@Test
	public void destroyDetachesEveryAd() throws Exception {
		JallaTixAdNativeFactory factory = factory(640, 360, JallaTixAdNativeFactory.IMG, false);
		factory.LoadAds(2);
		Sdk.waitFor("the ads", () -> events.contains("success") && factory.getAdNatives().size() == 2);
		List<FrameLayout> parents = new ArrayList<FrameLayout>();
		for (JallaTixAdNative ad : factory.getAdNatives()) {
			FrameLayout parent = new FrameLayout(activity);
			layout.addView(parent);
			ad.attachToView(parent);
			parents.add(parent);
		}
		// Destroying the factory empties every parent its ads were attached to.
		factory.destroyAdView();
		for (FrameLayout parent : parents) {
			assertEquals(0, parent.getChildCount());
		}
	}
}
