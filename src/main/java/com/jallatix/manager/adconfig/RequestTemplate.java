/*
 * Builds a JSON request body by substituting the {#data.*#} placeholders from this template's own
 * parameters and the {#dev.*#} placeholders from DeviceInfoManager's parameters.
 */
package com.jallatix.manager.adconfig;

import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.config.DeviceInfoManager;

public final class RequestTemplate extends BaseTemplate {
	
	/**
	 * The ns, did, pf, uidt, pv and midt placeholders sit outside quotes, so their substituted
	 * values must already be valid JSON literals such as numbers.
	 */
	public static String TEMPLATE = ""
			+ "{\"uid\":\"{#dev.d_uid#}\","
			+ "\"ns\":{#dev.nws#},"
			+ "\"country\":\"{#dev.country#}\","
			+ "\"os_ver\":\"{#dev.osv#}\","
			+ "\"mt\":\"{#dev.mt#}\","
			+ "\"did\":{#data.did#},"
			+ "\"pid\":\"{#dev.pid#}\","
			+ "\"sdk_ver\":\"{#dev.sdkv#}\","
			+ "\"pcn\":\"{#dev.cn#}\","
			+ "\"v\":\"{#data.v#}\","
			+ "\"pf\":{#dev.pf#},"
			+ "\"uidt\":{#dev.uidt#},"
			+ "\"service\":\"{#data.service#}\","
			+ "\"pv\":{#data.pv#},"
			+ "\"mid\":\"{#dev.d_mid#}\","
			+ "\"midt\":{#dev.midt#}"
			+ "}";

	@Override
	protected final void addDefaultParams() {
		super.addDefaultParams();
	}
	
	/**
	 * The data placeholders are filled first and the device placeholders second; each pass only
	 * replaces tokens carrying its own prefix.
	 */
	public final String buildRequest() {
		String d = TEMPLATE;
		d = fillPlaceholders(d, "data", getParams(), false);
		d = fillPlaceholders(d, "dev", DeviceInfoManager.getInstance().getParams(), false);
		return d;
	}
}
