/*
 * Supplies BaseAdLoader with a fixed URL, empty request parameters and a cache file name derived
 * from device secret 0. The base class does the loading and response handling. Creation follows
 * the same lazily locked singleton pattern as DefaultAdLoader.
 */
package com.jallatix.manager.adconfig;

import com.jallatix.base.security.FileNameUtil;
import com.jallatix.manager.BaseAdLoader;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class EntryLoader extends BaseAdLoader {

	private static EntryLoader instance = null;
	private static final Object lock = new Object();

	/**
	 * Returned by isEnabled; nothing in this class sets it.
	 */
	private static boolean enabled = false;
	private static String baseUrl = "http://entry.sdkvendor.example/d/";

	private EntryLoader() {
		super();
	}

	public static EntryLoader getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new EntryLoader();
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
	
	/**
	 * This uses the same secret as DefaultAdLoader's cache name, but the "config" argument gives a
	 * separate file from DefaultAdLoader's "de".
	 */
	@Override
    protected final String cacheFileName() throws UnsupportedEncodingException {
        return new StringBuilder()
                .append(AppStorage.getInstance().getCoreDir())
                .append(FileNameUtil.encode(
                        "config",
                        DeviceInfoManager.buildSecret(0)))
                .append(".dat").toString();
    }
}
