package com.jallatix.manager.adconfig;

import com.jallatix.base.security.CryptoUtil2;
import com.jallatix.manager.BaseAdLoader;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class ConfigLoader2 extends BaseAdLoader {

	private static ConfigLoader2 instance = null;
	private static final Object lock = new Object();

	private static boolean enabled = false;
	private static String baseUrl = "http://entry.sdkvendor.example/d/";

	private ConfigLoader2() {
		super();
	}

	public static ConfigLoader2 getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new ConfigLoader2();
			}
		}

		return instance;
	}

	@Override
	protected final boolean isEnabled() {
		return enabled;
	}

	@Override
	protected final String getUrl() {
		return baseUrl;
	}

	@Override
	protected final JSONObject createParams() {
		return new JSONObject();
	}
	
	@Override
    protected final String cacheFileName() throws UnsupportedEncodingException {
        return new StringBuilder()
                .append(AppStorage.getInstance().getCoreDir())
                .append(CryptoUtil2.encode(
                        "config",
                        DeviceInfoManager.buildSecret(0)))
                .append(".dat").toString();
    }
}
