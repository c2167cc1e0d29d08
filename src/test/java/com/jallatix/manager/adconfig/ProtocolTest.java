package com.jallatix.manager.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallatix.android.Sdk;
import com.jallatix.base.app.AppContext;
import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.manager.cache.AdCacheManager;
import com.jallatix.manager.config.DeviceInfoManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void bannerBodyIsEncryptedJsonAndTheLoaderDecryptsTheAnswer() throws Exception {
		// The builder reads device values through this context, so it is set first.
		AppContext.setContext(RuntimeEnvironment.getApplication());
		RequestBodyBuilder builder = new RequestBodyBuilder();
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("sltken", "slot-banner");
		values.put("dist", 0);
		values.put("cache", 0);
		values.put("so", 0);
		values.put("nst", "");
		values.put("w", 320);
		values.put("h", 50);
		values.put("tag", "\"\"");
		values.put("admc", 1);
		values.put("fmt", "json_compact7");
		values.put("cot", 358);
		values.put("actionType", 79);
		builder.putParams(values);
		String body = builder.buildRequestBody("");

		JSONObject envelope = new JSONObject(body);
		assertEquals(18, envelope.getInt("pv"));
		assertEquals(1, envelope.getInt("enc_index"));
		String plain = CryptoUtil.decrypt(DeviceInfoManager.buildSecret(0), envelope.getString("data"));
		// Every {#...#} placeholder must be filled before encryption.
		assertFalse(plain, plain.contains("{#"));
		JSONObject data = new JSONObject(plain);
		// The value given as "sltken" arrives under "sltkn".
		assertEquals("slot-banner", data.getString("sltkn"));
		assertEquals(320, data.getInt("w"));
		assertEquals(50, data.getInt("h"));

		Sdk.server();
		final JSONObject[] answer = new JSONObject[1];
		DefaultAdLoader.getInstance().request(body, new DownloadCallback() {
			public void onSuccess(HttpRequest request, JSONObject json) {
				answer[0] = json;
			}

			public void onFailure(HttpRequest request, Exception e, String s) {
				// Any failure path fails the test at once, instead of leaving it to time out.
				throw new AssertionError(e);
			}

			public void onBadResponse(HttpRequest request, int code, HttpURLConnection conn) {
				throw new AssertionError(code);
			}
		});
		Sdk.waitFor("the ad answer", () -> answer[0] != null);
		assertEquals("tok-slot-banner-0", answer[0].getJSONArray("data").getJSONObject(0).getString("token"));
		assertNotNull(answer[0].getString("template"));
	}

	@Test
	public void oldFormatAdsKeepTheirOwnValues() throws Exception {
		JSONObject old = new JSONObject().put("adgroupid", 1).put("action", 1).put("adcreativeid", 2).put("adwidth", 320)
				.put("adheight", 50).put("adtype", "img").put("landingpage", "http://lp").put("downbtn", 0).put("uid", "u")
				.put("iso", 0).put("tip", "hot");
		// normalizeAds is private and takes the answer as a JSON string.
		JSONObject ads = ReflectionHelpers.callStaticMethod(DefaultAdLoader.class, "normalizeAds",
				ReflectionHelpers.ClassParameter.from(String.class, new JSONObject().put("data", new JSONArray().put(old)).toString()));
		// The old flat fields end up under ad.ext with their values unchanged, 0 included.
		JSONObject ext = ads.getJSONArray("data").getJSONObject(0).getJSONObject("ad").getJSONObject("ext");
		assertEquals(0, ext.getInt("iso"));
		assertEquals("hot", ext.getString("tip"));
	}

	@Test
	public void cacheResultsThatArriveTogetherAllReachTheirObservers() {
		List<Object> seen = new ArrayList<Object>();
		AdCacheManager.getInstance().addObserver((o, data) -> seen.add(data));
		AdCacheManager.DownloadListener cached = ReflectionHelpers.getField(AdCacheManager.getInstance(), "listener");
		// Both results are handed over before the looper runs. Both must reach the observer, not
		// only the last.
		cached.onDownloadSuccess("t1", "page");
		cached.onDownloadFail("t2", "5002", "url");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, seen.size());
	}
}
