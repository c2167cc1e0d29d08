package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.base.toolbar.ToolBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.AdNetworkStandIn;

/**
 * Each test gets its server from Sdk.server() and reads every activity the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	private AdNetworkStandIn server;
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Loads a banner ad with this action, clicks it and gives the activity that the click started. */
	private Intent clickAdWithAction(int action) throws Exception {
		server.setAction("slot-action", action);
		BrowserWebView webView = Sdk.showBanner("slot-action");
		Sdk.bridge(webView, "clickAd", "");
		// This takes the started intent off the queue, so each later call sees only what started
		// after it.
		return app.getNextStartedActivity();
	}

	@Test
	public void landingPageOpensWithItsToolbarAndCloses() throws Exception {
		Intent intent = clickAdWithAction(1);
		assertEquals(JallaTixActivity.class.getName(), intent.getComponent().getClassName());
		String landingPage = intent.getStringExtra("webview_id");
		// The activity gets the landing page URL through the "webview_id" extra, and the page must
		// come from the server's /lp/ path.
		assertTrue(landingPage.startsWith(AdNetworkStandIn.STATIC + "/lp/"));

		ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class, intent).setup();
		JallaTixActivity activity = controller.get();
		BrowserWebView webView = Sdk.findWebView(activity.getWindow().getDecorView());
		assertEquals(landingPage, Sdk.lastUrl(webView));
		ToolBar toolBar = (ToolBar) webView.findViewById(888889);
		// the toggle and six buttons, with their art in place
		assertEquals(7, toolBar.getChildCount());
		assertTrue(new File(activity.getFilesDir(), "toolbaricon/close1.png").isFile());

		// share offers the page to other apps; browser opens it outside
		((ViewGroup) toolBar.getChildAt(5)).getChildAt(0).performClick();
		assertEquals(Intent.ACTION_CHOOSER, app.getNextStartedActivity().getAction());
		((ViewGroup) toolBar.getChildAt(6)).getChildAt(0).performClick();
		assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
		// a mail link in the page writes to its address
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:ads@example.com");
		assertEquals("mailto:ads@example.com", app.getNextStartedActivity().getDataString());

		((ViewGroup) toolBar.getChildAt(1)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWalksTheHistoryFirstThenCloses() throws Exception {
		Intent intent = clickAdWithAction(1);
		JallaTixActivity activity = Robolectric.buildActivity(JallaTixActivity.class, intent).setup().get();
		BrowserWebView webView = Sdk.findWebView(activity.getWindow().getDecorView());
		// With history, back must step back once and keep the activity open.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(!activity.isFinishing());

		// Without history, the same back press finishes the activity.
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherActionsStartTheirIntents() throws Exception {
		Intent browser = clickAdWithAction(4);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(AdNetworkStandIn.STATIC + "/lp/"));

		Intent call = clickAdWithAction(3);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		Intent sms = clickAdWithAction(5);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("hello "));
	}

	@Test
	public void deepLinkOpensTheAppOrFallsBackToTheLandingPage() throws Exception {
		// No app handles the scheme yet, so the click falls back to the landing page and reports
		// launch type 2.
		Intent fallback = clickAdWithAction(64);
		assertEquals(JallaTixActivity.class.getName(), fallback.getComponent().getClassName());
		Sdk.waitFor("the launch type", () -> server.hits("ver=DPL&event=2").size() == 1);

		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.example.app";
		handler.activityInfo.name = "Main";
		// setPackage changes this intent in place, so the handler is registered for the scheme and
		// the package together.
		Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("jallatixdemo://open"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(scheme.setPackage("com.example.app"), handler);
		Intent app = clickAdWithAction(64);
		assertEquals("jallatixdemo://open", app.getDataString());
		// Once an app resolves the link, the click opens it directly and reports launch type 1.
		Sdk.waitFor("the launch type", () -> server.hits("ver=DPL&event=1").size() == 1);
	}
}
