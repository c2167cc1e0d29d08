package com.jallatix.manager.job;

import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.config.DeviceInfoManager;

import java.util.Map;

/**
 * Reports how a deep-link ad was opened (the event is the launch type).
 */
public final class DeepLinkTracker {
	private static final String URL = "http://track.tracker-host.example/trc/sdk/x.gif?ver=DPL&event={#event#}"
			+ "&token={#token#}&agid={#agid#}&adid={#adid#}&sltkn={#sltkn#}&time={#time#}&uid={#uid#}"
			+ "&sdkv={#sdkv#}&pid={#pid#}&addm=1";

	public final void track(Map<String, Object> params) {
		// Values from params win over device values. Every value is URL-encoded; unknown keys
		// become empty.
		RequestManager.enqueue(BaseTemplate.fillPlaceholders(URL, params,
				DeviceInfoManager.getInstance().getParams(), true), null, true);
	}
}
