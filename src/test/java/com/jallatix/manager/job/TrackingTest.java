package com.jallatix.manager.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallatix.android.Sdk;
import com.jallatix.base.app.AppContext;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.cleanup.CacheCleaner;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * 345,600,000 ms, past the three-day limit.
	 */
	private static final long FOUR_DAYS = 4L * 24 * 3600 * 1000;
	private AdNetworkStandIn server;

	@Before
	public void setUp() throws Exception {
		server = Sdk.server();
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	private static File[] trackFiles() {
		File[] files = new File(AppStorage.getInstance().getTrackDir()).listFiles();
		// listFiles gives null when the folder does not exist yet. That counts as no files.
		return files == null ? new File[0] : files;
	}

	/** Runs with the ad network unreachable: the proxy points at a port nobody listens on. */
	private static void whileDown(Runnable work) throws Exception {
		String port = System.getProperty("http.proxyPort");
		// A port taken and released at once, so nothing listens on it and every request fails to
		// connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		try {
			work.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void failedTrackingIsSavedOnceAndResentLater() throws Exception {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("token", "t1");
		TrackParams m0 = new TrackParams();
		m0.put("a", "t1");
		whileDown(() -> {
			SignedSender.send(AdNetworkStandIn.TRACK + "?ev=imp&token={#token#}", data);
			m0.send();
			// Two failed requests, one GET and one POST, each saved as one file.
			Sdk.waitFor("the saved requests", () -> trackFiles().length == 2);
			// a resend that fails again keeps the file and saves nothing new
			new CachedRequestTask().run();
			try {
				// Gives the resend time to fail before the files are counted.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			Sdk.waitFor("the failed resend", () -> trackFiles().length == 2);
		});
		assertEquals(0, server.hits("track.").size());

		new CachedRequestTask().run();
		Sdk.waitFor("the resend", () -> trackFiles().length == 0);
		assertEquals(1, server.hits(AdNetworkStandIn.TRACK + "?ev=imp&token=t1").size());
		// The POST body is kept and resent as the same JSON.
		assertEquals("{\"a\":\"t1\"}", server.hits(TrackParams.TRACK_URL).get(0).body);
	}

	@Test
	public void savedRequestsOlderThanThreeDaysAreDroppedUnsent() throws Exception {
		File old = new File(AppStorage.getInstance().getTrackDir(), "old_get.dat");
		old.getParentFile().mkdirs();
		java.nio.file.Files.write(old.toPath(), (AdNetworkStandIn.TRACK + "?ev=old").getBytes("UTF-8"));
		old.setLastModified(System.currentTimeMillis() - FOUR_DAYS);
		// The age check drops the file before any send.
		new CachedRequestTask().run();
		assertFalse(old.exists());
		// Waits so that a late send would show up in the hits.
		Thread.sleep(500);
		assertEquals(0, server.hits("ev=old").size());
	}

	@Test
	public void cacheCleanerDeletesOnlyFilesOlderThanThreeDays() throws Exception {
		File dir = new File(AppStorage.getInstance().getCoreCacheDir());
		dir.mkdirs();
		File old = new File(dir, "old");
		File fresh = new File(dir, "fresh");
		old.createNewFile();
		fresh.createNewFile();
		old.setLastModified(System.currentTimeMillis() - FOUR_DAYS);
		new CacheCleaner().run();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void placeholdersAreFilledEncodedOrNotAndVcodeSignsTheImpression() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("a", "x y&z");
		data.put("pid", "from-data");
		data.put("ad-id", "7");
		Map<String, Object> dev = new HashMap<String, Object>();
		dev.put("pid", "from-dev");
		dev.put("c", "\"q\"");
		String url = "{#a#}|{#pid#}|{#data.a#}|{#dev.c#}|{#none#}|{#data.ad-id#}";
		// With encoding on, space becomes +, & becomes %26 and a quote becomes %22. An unknown
		// name gives an empty string. A bare name is taken from data before dev, and "data." or
		// "dev." picks the map.
		assertEquals("x+y%26z|from-data|x+y%26z|%22q%22||7", BaseTemplate.fillPlaceholders(url, data, dev, true));
		assertEquals("x y&z|from-data|x y&z|\"q\"||7", BaseTemplate.fillPlaceholders(url, data, dev, false));

		HashMap<String, Object> track = new HashMap<String, Object>();
		track.put("sltkn", "slot-1");
		track.put("token", "t9");
		SignedSender.send(AdNetworkStandIn.TRACK + "?ev=vcode&vcode={#vcode#}", track);
		Sdk.waitFor("the impression", () -> server.hits("ev=vcode").size() == 1);
		// vcode is the md5 of sltkn, then uid, then token, then the literal "uid", padded to 32
		// hex digits.
		String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
				("slot-1" + DeviceInfoManager.getInstance().getParam("uid") + "t9uid").getBytes("UTF-8"))));
		assertTrue(server.hits("ev=vcode").get(0).url.endsWith("vcode=" + expected));
	}
}
