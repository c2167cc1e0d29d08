/*
 * Supplies the settings a BaseAdLoader subclass provides for loading the ad configuration: a fixed
 * URL, an empty parameter object, an enabled flag and a cache file path. One shared instance is
 * created lazily on first request.
 */
package com.jallatix.manager.adconfig;

import com.jallatix.base.security.FileNameUtil;
import com.jallatix.manager.BaseAdLoader;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class ConfigLoader extends BaseAdLoader {
	private static ConfigLoader instance;
	private ConfigLoader() {}
	private static String CONFIG_URL = "http://config.adnetwork.example/cfg/cfg.js";
	private static boolean enabled;
	private static final Object LOCK = new Object();
	public static ConfigLoader getInstance(){
		if(instance == null){
			// The second null check inside the lock keeps two threads that both passed the outer
			// check from each building an instance.
			synchronized(LOCK){
				if(instance == null)
					instance = new ConfigLoader();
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
		return CONFIG_URL;
	}

	@Override
	protected final JSONObject createParams() {
		// No request parameters are added for the config fetch.
		final JSONObject params = new JSONObject();
		return params;
	}

	@Override
	protected final String cacheFileName() throws UnsupportedEncodingException {
		// Path is the core directory, then "config" encoded with the secret from
		// DeviceInfoManager.buildSecret(0), then ".dat"; the encoding may throw
		// UnsupportedEncodingException.
		return new StringBuilder().append(AppStorage.getInstance().getCoreDir())
				.append(FileNameUtil.encode("config", DeviceInfoManager.buildSecret(0)))
				.append(".dat").toString();
	}
}
