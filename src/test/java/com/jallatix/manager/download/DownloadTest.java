package com.jallatix.manager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallatix.android.Sdk;
import com.jallatix.base.toolbar.BrowserWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AdNetworkStandIn;

/**
 * The SDK binds its receivers and notifications to the first Application it sees, as in an app;
 * Robolectric makes one per test, so the test that needs them runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
	private AdNetworkStandIn server;
	private Application app;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		app = RuntimeEnvironment.getApplication();
		server.setAction("slot-download", 2);
	}

	/** A download ad on screen, its download events recorded. */
	private BrowserWebView showDownloadAd() throws Exception {
		BrowserWebView webView = Sdk.showBanner("slot-download");
		DownloadManager.getInstance().addObserver((o, data) -> events.add(data.toString()));
		return webView;
	}

	/** A real APK: the SDK's own resource package, which aapt built. */
	private static byte[] apk() throws Exception {
		// The path is relative to the working directory, so the build must have produced this file
		// first.
		return Files.readAllBytes(Paths.get("target/android/resources.ap_"));
	}

	private static void click(BrowserWebView webView) throws Exception {
		Thread.sleep(1000); // a click within 1 s of the last one is dropped
		Sdk.bridge(webView, "clickAd", "");
	}

	/** The texts of the only notification the SDK shows. */
	private String notificationText() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Exactly one notification may exist. Its content view is inflated to read the texts.
		assertEquals(1, all.size());
		View view = all.get(0).contentView.apply(app, new FrameLayout(app));
		return texts(view);
	}

	/**
	 * Depth-first, with a space after each text.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void appDownloadsWithNotificationThenInstalls() throws Exception {
		server.setApp(200, apk(), 0);
		BrowserWebView webView = showDownloadAd();
		// The package name comes from the ad's cid minus 100. cid 101 gives com.example.app1,
		// downloaded from /app/1.apk.
		String packageName = "com.example.app" + (Sdk.readyData(webView).getJSONArray("data").getJSONObject(0)
				.getJSONObject("ad").getInt("cid") - 100);
		// This is the first click, so it needs no one-second pause.
		Sdk.bridge(webView, "clickAd", "");
		Sdk.waitFor("the download", () -> server.hits("ver=M9&event=31").size() == 1);
		// the start and done events are sent apart: the start may land last
		Sdk.waitFor("the start event", () -> server.hits("ver=M9&event=11").size() > 0);
		// The start event must carry this ad's package.
		assertEquals(1, server.hits("ver=M9&event=11&pkg=" + packageName).size());
		assertTrue(notificationText(), notificationText().contains("下载完成"));
		assertTrue(events.toString(), events.contains("{\"action\":1,\"pakname\":\"" + packageName + "\"}"));
		assertTrue(events.contains("{\"action\":3,\"pakname\":\"" + packageName + "\"}"));
		String path = DownloadManager.getInstance().getTask(AdNetworkStandIn.STATIC + "/app/"
				+ packageName.substring("com.example.app".length()) + ".apk").getPath();
		assertTrue(new File(path).isFile());

		// downloaded and valid: the next click opens the installer
		click(webView);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		Sdk.waitFor("the install event", () -> server.hits("ver=M9&event=21").size() == 1);

		// the completed notification's click installs too
		Intent notificationClick = new Intent("com.adsage.sdk.dlplugin.notification_click_action");
		// The id is the download URL's hashCode widened to long. It must equal the id the SDK gave
		// the notification.
		notificationClick.putExtra("notifactionId", (long) (AdNetworkStandIn.STATIC + "/app/"
				+ packageName.substring("com.example.app".length()) + ".apk").hashCode());
		app.sendBroadcast(notificationClick);
		// An always-true condition idles the looper once, which delivers the broadcast.
		Sdk.waitFor("the broadcast", () -> true);
		assertEquals(Uri.fromFile(new File(path)), shadowOf(app).getNextStartedActivity().getData());

		// installed: observers hear it, and a click no longer downloads
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		Sdk.waitFor("the installed event", () -> events.contains("{\"action\":5,\"pakname\":\"" + packageName + "\"}"));
		click(webView);
		// Three clicks reach the tracker: the download, the installer and this one. /app/ is still
		// hit only once.
		Sdk.waitFor("the click", () -> server.hits("ev=cli").size() == 3);
		assertEquals(1, server.hits("/app/").size());

		// a failed download shows the failed notification and reports the failure
		server.setApp(404, null, 0);
		Sdk.bridge(showDownloadAd(), "clickAd", "");
		Sdk.waitFor("the failure", () -> server.hits("ver=M9&event=41").size() == 1);
		// The failed notification must still be the only one.
		assertTrue(notificationText(), notificationText().contains("下载失败"));
		assertTrue(events.toString(), events.toString().contains("\"action\":4"));
	}

	@Test
	public void clickWhileDownloadingOnlyShowsAToast() throws Exception {
		// The 3000 delay keeps the download running through the second click.
		server.setApp(200, apk(), 3000);
		BrowserWebView webView = showDownloadAd();
		Sdk.bridge(webView, "clickAd", "");
		// Sent one second later so it counts as a click, while the download is still running.
		click(webView);
		assertEquals("应用正在下载中...", ShadowToast.getTextOfLatestToast());
		Sdk.waitFor("the download", () -> server.hits("ver=M9&event=31").size() == 1);
		assertEquals(1, server.hits("/app/").size());
	}

	@Test
	public void invalidPackageIsNotInstalled() throws Exception {
		BrowserWebView webView = showDownloadAd();
		Sdk.bridge(webView, "clickAd", "");
		Sdk.waitFor("the download", () -> server.hits("ver=M9&event=31").size() == 1);
		click(webView);
		Sdk.waitFor("the invalid event", () -> server.hits("ver=M9&event=71").size() == 1);
		// The package was refused, so no installer is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
