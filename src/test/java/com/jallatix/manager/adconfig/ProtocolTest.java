package com.jallatix.manager.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.jallatix.android.Sdk;
import com.jallatix.base.app.AppContext;
import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.manager.config.DeviceInfoManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void bannerBodyIsEncryptedJsonAndTheLoaderDecryptsTheAnswer() throws Exception {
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
		assertFalse(plain, plain.contains("{#"));
		JSONObject data = new JSONObject(plain);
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
}
