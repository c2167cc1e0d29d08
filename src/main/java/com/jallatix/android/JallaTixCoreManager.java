package com.jallatix.android;

import android.content.Context;

import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.adconfig.EntryLoader;
import com.jallatix.manager.adconfig.RequestTemplate;
import com.jallatix.manager.config.DeviceInfoManager;
import com.jallatix.manager.job.RequestManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shared state of the cores and the driver of the core self-update that SdkConfig holds.
 */
final class JallaTixCoreManager {
	/** Time of the last ad request, shared by every core instance. */
	static long lastGetDeTime = 0L;

	private static final String FAIL_TRACK_URL = "http://track.tracker-host.example/trc/sdk/x.gif?ver=CORE_ERR&err={#err#}&v={#v#}&pid={#pid#}&uid={#uid#}&sdkv={#sdkv#}&time={#time#}";

	private static JallaTixCoreManager instance;

	static synchronized JallaTixCoreManager getInstance() {
		if (instance == null) {
			instance = new JallaTixCoreManager();
		}
		return instance;
	}

	/**
	 * Posts the entry request (did and version from the last update) and hands the answer to
	 * SdkConfig, which downloads a newer core or saves the switches.
	 */
	final void checkUpdate(Context context) {
		final SdkConfig config = SdkConfig.getInstance(context);
		String[] didAndVersion = config.getDidAndVersion();
		RequestTemplate body = new RequestTemplate();
		body.put("did", didAndVersion[0]);
		body.put("v", didAndVersion[1]);
		body.put("service", "core");
		body.put("pv", 18);
		EntryLoader.getInstance().request(body.buildRequest(), new DownloadCallback() {
			@Override
			public void onSuccess(HttpRequest request, JSONObject response) {
				config.handleUpdateResponse(response);
			}

			@Override
			public void onFailure(HttpRequest request, Exception e, String response) {
				ErrorLogger.log(JallaTixCoreManager.class, "update check failed", e);
			}

			@Override
			public void onBadResponse(HttpRequest request, int code, HttpURLConnection conn) {
				ErrorLogger.log(JallaTixCoreManager.class, "update check: " + code);
			}
		});
	}

	final void sendFailTrack(String msg, String version) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("err", msg);
		data.put("v", version);
		RequestManager.enqueue(BaseTemplate.fillPlaceholders(FAIL_TRACK_URL, data,
				DeviceInfoManager.getInstance().getParams(), true), null, false);
	}
}
