/*
 * Builds the JSON body of the config request by filling CONFIG_TEMPLATE.
 */
package com.jallatix.manager.adconfig;

import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.config.DeviceInfoManager;

public final class ConfigUrlBuilder extends BaseTemplate {
	public static String SOURCE_NAME = "mobi";

	public static String CONFIG_TEMPLATE = "{\"c\":\"{#data.c#}\",\"key\":\"{#dev.pid#}\"}";

	@Override
	protected final void addDefaultParams() {
		super.addDefaultParams();
		put("c", SOURCE_NAME);
	}

	public final String buildConfigBody() {
		// The "data" pass fills c from this builder's params (set to SOURCE_NAME by
		// addDefaultParams), then the "dev" pass fills the pid from DeviceInfoManager.
		return fillPlaceholders(
				fillPlaceholders(CONFIG_TEMPLATE, "data", getParams(), false), "dev",
				DeviceInfoManager.getInstance().getParams(), false);
	}
}
