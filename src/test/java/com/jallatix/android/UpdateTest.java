package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jallatix.base.download.DownloadBatch;
import com.jallatix.base.security.DigestUtil;
import com.jallatix.manager.ActionManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private AdNetworkStandIn server;
	private Activity activity;
	private SdkConfig config;

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// a fresh process: the config and the controller are process-wide
		ReflectionHelpers.setStaticField(SdkConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(AdCoreController.class, "instance", null);
		// Another test turns these flags off, so each test starts with both on.
		AdCoreController.setUsable(true);
		AdCoreController.setBannerCoreEnabled(true);
		config = SdkConfig.getInstance(activity);
	}

	private static JSONObject update(String uswitch, String corever, String md5) throws Exception {
		// bannerswitch 0 lets a test see whether the switches were saved.
		return new JSONObject().put("uswitch", uswitch).put("corever", corever).put("md5", md5)
				.put("upurl", AdNetworkStandIn.STATIC + "/core/sdvsdk.jar").put("bannerswitch", 0);
	}

	@Test
	public void initChecksForANewCoreAndKeepsNothingThatFailsItsChecks() throws Exception {
		// The md5 passed with it matches, so only the signature check can refuse this file.
		byte[] jar = "a core jar without the SDK's signature".getBytes("UTF-8");
		server.setUpdate(update("1", "9.0.0", md5(jar)), jar);
		JallaTixManager.getInstance().initJallaTixManager(activity, "pid-1");
		// The CORE_ERR report comes after the download and the check, so waiting for it means both
		// are done.
		Sdk.waitFor("the failure report", () -> server.hits("ver=CORE_ERR").size() == 1);
		JSONObject request = new JSONObject(server.hits("entry.sdkvendor.example").get(0).body);
		// A fresh config sends did 0 and version 0.0.0.
		assertEquals(0, request.getInt("did"));
		assertEquals("0.0.0", request.getString("v"));
		assertEquals(1, server.hits("/core/sdvsdk.jar").size());
		// the signature check refused the file: no jar, and the old version stays
		assertFalse(new File(config.getJarPath()).exists());
		assertEquals("0", config.getCoreVersion());
		// The refused update's bannerswitch 0 is not applied either.
		assertTrue(config.isBannerSwitch());
	}

	@Test
	public void sameVersionSavesOnlyTheSwitchesAndAChangedUswitchSavesAll() throws Exception {
		// corever "0" equals the stored version, so nothing is downloaded.
		config.handleUpdateResponse(new JSONObject().put("did", "7").put("v", "0").put("sid", "s")
				.put("data", update("1", "0", "")));
		assertEquals(0, server.hits("/core/").size());
		// only the switches and ids are written, and the loaded values follow them
		android.content.SharedPreferences prefs = activity.getSharedPreferences("JallaTixEntryService", 0);
		assertFalse(prefs.getBoolean("bannerswitch", true));
		assertFalse(prefs.contains("md5"));
		assertTrue(config.isUSwitch());
		assertFalse(config.isBannerSwitch());
		assertEquals("s", config.getSid());
		// uswitch goes from 1 to 0 here, so the whole response is saved. corever still matches.
		config.handleUpdateResponse(new JSONObject().put("did", "7").put("v", "0").put("sid", "s2")
				.put("data", update("0", "0", "abc")));
		assertFalse(config.isUSwitch());
		assertFalse(config.isBannerSwitch());
		assertEquals("s2", config.getSid());
	}

	@Test
	public void downloadsCheckTheSignatureOnlyWhenAskedAndDigestsStayApart() throws Exception {
		byte[] jar = "a core jar without the SDK's signature".getBytes("UTF-8");
		server.setUpdate(update("1", "9.0.0", md5(jar)), jar);
		File plain = new File(activity.getFilesDir(), "plain.jar");
		// The final false turns the signature check off, so the unsigned file is kept once its md5
		// matches.
		new DownloadBatch().new FileDownloadTask(AdNetworkStandIn.STATIC + "/core/sdvsdk.jar", plain.getPath(), md5(jar), false, 41971753).enqueue();
		Sdk.waitFor("the download without a signature check", plain::isFile);

		// checks running at once each get their own file's digest
		byte[][] contents = {new byte[3 << 20], new byte[3 << 20]};
		new java.util.Random(1).nextBytes(contents[1]);
		File[] files = {new File(activity.getFilesDir(), "a.bin"), new File(activity.getFilesDir(), "b.bin")};
		java.util.List<java.util.concurrent.Future<String>> digests = new java.util.ArrayList<java.util.concurrent.Future<String>>();
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
		java.nio.file.Files.write(files[0].toPath(), contents[0]);
		java.nio.file.Files.write(files[1].toPath(), contents[1]);
		for (int i = 0; i < 8; i++) {
			// Eight tasks on two threads alternate between the files. i % 2 gives each result's
			// expected file.
			File file = files[i % 2];
			digests.add(pool.submit(() -> DigestUtil.getFileMd5(file.getPath())));
		}
		for (int i = 0; i < 8; i++) {
			assertEquals(md5(contents[i % 2]), digests.get(i).get());
		}
		pool.shutdown();
	}

	private static String md5(byte[] content) throws Exception {
		// %032x keeps leading zeros, so a digest starting with byte 0x0a still gives 32 hex digits
		// beginning "0a".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
	}

	@Test
	public void compareVersionsGivesTheNewerOrMinusOne() {
		// Parts compare as numbers, so 10 beats 9. A missing part counts below a present one, but
		// "1.0" and "1.0.0" still count as equal and give -1.
		assertEquals("1.2.10", SdkConfig.compareVersions("1.2.10", "1.2.9"));
		assertEquals("1.0.1", SdkConfig.compareVersions("1.0", "1.0.1"));
		assertEquals("-1", SdkConfig.compareVersions("1.0", "1.0.0"));
		assertEquals("-1", SdkConfig.compareVersions("2.1", "2.1"));
	}

	@Test
	public void anUnloadableJarFallsBackToTheBundledCores() throws Exception {
		// There is no jar yet. Writing an unloadable one makes the flag read true until loading is
		// tried.
		assertFalse(AdCoreController.getInstance(activity).isBannerCoreEnabled());
		File jar = new File(config.getJarPath());
		jar.getParentFile().mkdirs();
		java.nio.file.Files.write(jar.toPath(), "not a dex jar".getBytes("UTF-8"));
		assertTrue(AdCoreController.getInstance(activity).isBannerCoreEnabled());
		assertTrue(AdCoreController.getInstance(activity).isUsable());

		JallaTixAdBanner banner = new JallaTixAdBanner(activity, "slot-core");
		Sdk.waitFor("the bundled banner's request", () -> server.adRequests().size() == 1);
		// The banner tried the jar, failed, and turned the flag off.
		assertFalse(AdCoreController.getInstance(activity).isBannerCoreEnabled());
		banner.destroyAdView();

		new JallaTixAdNativeFactory(activity, "slot-core", 640, 0);
		// Creating a native factory likewise tries the jar and clears isUsable.
		assertFalse(AdCoreController.getInstance(activity).isUsable());

		// the landing page activity tries the jar's content first, then takes the bundled one
		AdCoreController.setUsable(true);
		ActionManager.getInstance().activityClass = JallaTixActivity.class.getName();
		ActionManager.getInstance().execute(1, activity, null, AdNetworkStandIn.STATIC + "/lp/core");
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		JallaTixActivity landing = Robolectric.buildActivity(JallaTixActivity.class, intent).setup().get();
		// The field holds the bundled content class, which shows that the jar was refused.
		assertTrue(ReflectionHelpers.getField(landing, "content") instanceof JallaTixActivityContent);
		assertEquals(AdNetworkStandIn.STATIC + "/lp/core", Sdk.lastUrl(Sdk.findWebView(landing.getWindow().getDecorView())));
	}
}
