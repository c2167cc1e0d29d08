package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.jallatix.base.app.AppContext;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.config.DeviceInfoManager;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AdNetworkStandIn;

/**
 * At xhdpi, density is 2, so 360x640 dp is a 720x1280 px screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InitTest {
	private AdNetworkStandIn server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Config as the SDK's init saves it, once the SDK has its context. */
	private void saveConfig(JSONObject config) {
		TokenVerifier.init(activity);
		ConfigReader.saveConfig(activity, config.toString());
	}

	@Test
	public void initSavesIdsAndTheRemoteConfigThatAdsThenFollow() throws Exception {
		// isInitialized gives null until init has run.
		assertNull(JallaTixManager.getInstance().isInitialized());
		// The note is 10,000 non-ASCII characters, and the saved config must keep it whole.
		String note = "配置".repeat(5000);
		server.setConfig(new JSONObject().put("note", note).put("slots", new JSONObject()
				.put("slot-off", new JSONObject().put("adswitch", false))));
		JallaTixManager.getInstance().initJallaTixManager(activity, "pid-1", "audit-1");
		assertNotNull(JallaTixManager.getInstance().isInitialized());
		assertEquals("pid-1", ConfigReader.getPid(activity));
		assertEquals("audit-1", ConfigReader.getAuditKey(activity));
		// The config is fetched and saved in the background, so this waits for the slot switch to
		// take effect.
		Sdk.waitFor("the saved config", () -> !ConfigReader.isAdSwitchOn("slot-off"));
		assertTrue("the config's text is whole", note.equals(new JSONObject(activity.getSharedPreferences("JallaTix", 0)
				.getString("config", "")).getString("note")));
		// The config request body holds only the fixed "c" value and the pid as "key".
		assertEquals(new JSONObject().put("c", "mobi").put("key", "pid-1").toString(),
				new JSONObject(server.hits("/cfg/cfg.js").get(0).body).toString());

		JallaTixAdBanner banner = new JallaTixAdBanner(activity, "slot-off");
		activity.setContentView(banner);
		Sdk.waitFor("the banner setup", () -> true);
		Thread.sleep(300);
		Sdk.waitFor("the banner setup", () -> true);
		// A slot switched off by config never sends an ad request.
		assertEquals(0, server.adRequests().size());
	}

	@Test
	public void secondConfirmFollowsTheAuditSwitch() throws Exception {
		// without an audit key the config's secondconfirm decides
		saveConfig(new JSONObject().put("secondconfirm", 1));
		assertTrue(ConfigReader.isSecondConfirmNeeded(activity));
		saveConfig(new JSONObject().put("secondconfirm", 0));
		assertFalse(ConfigReader.isSecondConfirmNeeded(activity));
		// with an audit key: switch 1 means no audit, and then a download always asks first
		ConfigReader.saveAuditKey(activity, "audit-1");
		// The switch map is keyed by the saved audit key.
		saveConfig(new JSONObject().put("secondconfirm", 0).put("switch", new JSONObject().put("audit-1", "1")));
		assertTrue(ConfigReader.isSecondConfirmNeeded(activity));
		saveConfig(new JSONObject().put("secondconfirm", 0).put("switch", new JSONObject().put("audit-1", "2")));
		assertFalse(ConfigReader.isSecondConfirmNeeded(activity));
	}

	@Test
	public void requestsCarryThisDevicesValues() throws Exception {
		ConfigReader.savePid(activity, "pid-1");
		server.refuse("slot-device", 500);
		JallaTixAdBanner banner = new JallaTixAdBanner(activity, "slot-device");
		// A 500 answer makes the request fail. Its tracker hit is then the signal that the request
		// body is available to check.
		Sdk.waitFor("the request", () -> server.hits("ver=M0_ERR_1").size() == 1);
		JSONObject body = server.adRequests().get(0);
		assertEquals(720, body.getInt("dpiw"));
		assertEquals(1280, body.getInt("dpih"));
		assertEquals(2.0, body.getDouble("density"), 0);
		assertEquals(Build.VERSION.RELEASE, body.getString("osv"));
		assertEquals(Build.MODEL, body.getString("devt"));
		assertEquals(Locale.getDefault().getLanguage(), body.getString("language"));
		assertEquals("pid-1", body.getString("pid"));
		// Without a location permission, loc is sent as an empty string.
		assertEquals("", body.getString("loc"));
		String tracker = server.hits("ver=M0_ERR_1").get(0).url;
		assertTrue(tracker, tracker.contains("&tzone=" + java.net.URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8")));
		assertTrue(tracker, tracker.contains("&pid=pid-1&") && tracker.contains("&event=6002&"));
		// Every placeholder in the tracker URL is filled, so none is left raw or URL-encoded.
		assertFalse(tracker, tracker.contains("%7B%23") || tracker.contains("{#"));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertEquals("0,0", DeviceInfoManager.getInstance().getParam("loc"));
		// a minute without asking stops the active updates; the next ask starts them again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Listeners are counted before the ask, so the ask must add exactly one.
		int listeners = shadowOf(AppContext.getLocationManager()).getLocationUpdateListeners().size();
		DeviceInfoManager.getInstance().getParam("loc");
		assertEquals(listeners + 1, shadowOf(AppContext.getLocationManager()).getLocationUpdateListeners().size());
		banner.destroyAdView();
	}
}
