package com.jallatix.manager.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.device.DeviceInfo;
import com.jallatix.base.location.LocationHelper;
import com.jallatix.base.sensor.SensorOrientation;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.util.CacheKeys;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The device values behind every {#dev.*#} placeholder of the request templates and tracker URLs,
 * read afresh on each call.
 */
public final class DeviceInfoManager {
	public static final String SDK_VERSION = "7.2.8";

	private static DeviceInfoManager instance;

	/**
	 * The first call runs the constructor, which starts location and sensor listening.
	 */
	public static synchronized DeviceInfoManager getInstance() {
		if (instance == null) {
			instance = new DeviceInfoManager();
		}
		return instance;
	}

	private final HashMap<String, Object> storage;

	private DeviceInfoManager() {
		// Both start listening here, on the caller's (main) thread.
		LocationHelper.getInstance();
		SensorOrientation.getInstance();
		// Read once: it scans the card's device files.
		storage = DeviceInfo.getInstance().getSdCardInfo();
	}

	/** The ad protocol's key with the given index. */
	public static String buildSecret(int index) {
		// For example, index 0 gives "jallatix-protocol-0".
		return "jallatix-protocol-" + index;
	}

	public final Object getParam(String key) {
		return getParams().get(key);
	}

	/**
	 * Builds a new map on every call, so callers may change it freely.
	 */
	public final Map<String, Object> getParams() {
		Context context = AppContext.getContext();
		HashMap<String, Object> params = new HashMap<String, Object>();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		boolean landscape = DeviceInfo.isLandscape(context);
		int network = deviceInfo.getNetworkType();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID may be null. Empty keeps uid derived from a string.
		androidId = androidId == null ? "" : androidId;
		params.put("sw", dm.widthPixels);
		params.put("sh", dm.heightPixels);
		params.put("density", dm.density);
		// For example, 1080*1920.
		params.put("scr", dm.widthPixels + "*" + dm.heightPixels);
		params.put("orientation", landscape ? "landscape" : "portrait");
		params.put("hor", landscape ? 1 : 0);
		params.put("osv", Build.VERSION.RELEASE);
		params.put("devt", Build.MODEL);
		params.put("devn", Build.DEVICE);
		params.put("mt", Build.MANUFACTURER);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Empty when there is no telephony service or no operator name.
		params.put("opers", tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName());
		params.put("language", Locale.getDefault().getLanguage());
		params.put("country", Locale.getDefault().getCountry());
		params.put("tzone", TimeZone.getDefault().getID());
		params.put("time", System.currentTimeMillis());
		// The same network code is stored under two keys. cn is "wifi" for 1, "mobile" for 2, else
		// empty.
		params.put("nws", network);
		params.put("networkType", network);
		params.put("cn", network == 1 ? "wifi" : network == 2 ? "mobile" : "");
		params.put("pid", ConfigReader.getPid(context));
		params.put("sdkv", SDK_VERSION);
		params.put("appkey", context.getPackageName());
		params.put("appn", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("currentVersion", info.versionName);
		} catch (Exception e) {
			// If the package lookup fails, the version is empty instead of missing.
			params.put("currentVersion", "");
		}
		// d_ values are the device's own ids; the plain ones are their hashes.
		params.put("d_uid", androidId);
		params.put("adrid", androidId);
		// uid is the CacheKeys key of the id.
		params.put("uid", CacheKeys.keyFor(androidId));
		params.put("uidt", 1);
		// Fixed empty or zero values keep these keys present, so their placeholders are filled
		// with them.
		params.put("d_mid", "");
		params.put("mid", "");
		params.put("midt", 0);
		params.put("d_ssid", "");
		params.put("d_bssid", "");
		params.put("cid", "");
		params.put("mac", "");
		params.put("ip", "");
		params.put("cdata", "");
		params.put("pf", 1);
		params.put("oid", 0);
		params.put("clientt", 1);
		params.put("ijb", 0);
		params.put("aid", 0);
		params.put("astype", 0);
		params.put("compass", SensorOrientation.getInstance().getAzimuth());
		params.put("sd_avail", storage.get("sd_avail"));
		params.put("sys_avail", storage.get("sys_avail"));
		String loc = "";
		// Location is sent only with the coarse location permission; loc is "latitude,longitude",
		// else empty.
		if (AppContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			JSONObject location = LocationHelper.getInstance().getLocation();
			loc = location.optString("latitude") + "," + location.optString("longitude");
		}
		params.put("loc", loc);
		return params;
	}
}
