/*
 * Reads ad settings from a JSON string stored under "config" in the "JallaTix" shared preferences,
 * and stores that string plus the pid and audit key. Each getter reparses the stored JSON through
 * loadConfig, so values saved with saveConfig are seen on the next read. Helpers return sentinels
 * (-1 for top-level keys, -1000 for per-slot keys) when the config or key is missing, and each
 * public getter maps its sentinel to a default.
 */
package com.jallatix.manager.adconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jallatix.base.app.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigReader {
    private static final JSONObject EMPTY_CONFIG = new JSONObject();

    /**
     * Only an explicit true enables it; a missing config or key (-1) and false (0) both give
     * false.
     */
    public static boolean isBsaEnabled() {
        final int bsa = getBooleanConfig("bsa");
        if (bsa == -1) {
            return false;
        } else if (bsa == 0) {
            return false;
        }
        return true;
    }

    // 开关配置，1:开启，0:关闭

    public static int getTrackOn() {
        // A missing key defaults to 1; a stored -1 cannot be told apart from a missing key and
        // also becomes 1.
        final int value = getIntConfig("track_on");
        return value == -1 ? 1 : value;
    }

    public static int getIso() {
        final int value = getIntConfig("iso");
        return value == -1 ? 1 : value;
    }

    public static int getCallType() {
        final int value = getIntConfig("calltype");
        return value == -1 ? 1 : value;
    }

    public static int getJumpDetail() {
        final int value = getIntConfig("JumpDetail");
        return value == -1 ? 0 : value;
    }
    
    /**
     * Per-slot values live under slots.<slotId>; -1000 means absent, which defaults to 1 here.
     */
    public static int getAdAnimation(String slotId) {
        final int value = getSlotInt(slotId, "adanimation");
        return value == -1000 ? 1 : value;
    }
    
    /*
     * 广告切换时间间隔
     * 默认为20
     */
	public static int getIntervalTime(String slotId) {
		// Example: {"slots":{"a":{"intervaltime":30}}} gives 30 for slot "a" and 20 for any other
		// slot.
		final int value = getSlotInt(slotId, "intervaltime");
		return value == -1000 ? 20 : value;
	}

    /*
     * 广告切换类型
     *  默认为0
     */
    public static int getIntervalSwitchType(String slotId){
    	final int value = getSlotInt(slotId, "intervalswitchtype");
    	return value == -1000 ? 0 : value;
    }
   

    // 广告素材下载时，是否需要用户进行二次确认，1:需要，0:不需要
    public static boolean isSecondConfirmNeeded(Context context) {
        if (!isAuditRequired(context)) {
            return true;
        }

        final int value = getIntConfig("secondconfirm");
        final int iSecondConfirm = value == -1 ? 0 : value;
        return iSecondConfirm == 1;
    }

    /**
     * An empty audit key means auditing is required. Otherwise the "switch" value for that key
     * decides: no stored config (-1) gives false, 0 or 2 give true, any other number gives false.
     * Each getSwitchValue call reloads and reparses the config.
     */
    public static boolean isAuditRequired(Context context) {
        if (TextUtils.isEmpty(getAuditKey(context))) {
            return true;
        }

        if (getSwitchValue(context) == -1) {
            return false;
        } else if (getSwitchValue(context) == 0) {
            return true;
        } else if (getSwitchValue(context) == 2) {
            return true;
        }
        return false;
    }

    /**
     * The slot is on unless its "adswitch" is explicitly false; a missing config, slot or key
     * leaves it on.
     */
    public static boolean isAdSwitchOn(String slotId) {
        final int adSwitch = getSlotBoolean(slotId, "adswitch");
        if (adSwitch == -1) {
            return true;
        } else if (adSwitch != 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks up switch.<auditKey> and parses it as an int. A missing config gives -1, while a
     * missing "switch" object or key gives 0, which isAuditRequired treats as required.
     */
    private static int getSwitchValue(Context context) {
        final JSONObject config = loadConfig();
        if (config == null) {
            return -1;
        }

        String key = "";
        try {
            final JSONObject switchObj = config.getJSONObject("switch");
            key = getAuditKey(context);
            return Integer.parseInt(switchObj.getString(key));
        } catch (final JSONException e) {
            return 0;
        }
    }

    /**
     * Returns null when there is no application context, nothing stored, or the stored text is not
     * valid JSON.
     */
    private static JSONObject loadConfig() {
        try {
            final String content = AppContext.getContext() != null ? AppContext.getContext()
                    .getSharedPreferences("JallaTix", Context.MODE_PRIVATE).getString("config", "") : "";
            return TextUtils.isEmpty(content) ? null : new JSONObject(content);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int getIntConfig(String key) {
        final JSONObject config = loadConfig();
        if (config == null) {
            return -1;
        }
        try {
            // JSONObject.getInt also accepts numeric strings such as "3"; other non-int values
            // throw and give -1.
            return config.getInt(key);
        } catch (final JSONException e) {
            return -1;
        }
    }
    
    /**
     * Any break in the slots.<slotId>.<key> path or a non-int value gives -1000.
     */
    public static int getSlotInt(String slotId, String key) {
    	final JSONObject config = loadConfig();
		if (config == null) {
			return -1000;
		}
		try {
			JSONObject slotObj = config.getJSONObject("slots").getJSONObject(
					slotId);
			return slotObj.getInt(key);
		} catch (final JSONException e) {
			return -1000;
		}
	}

    /**
     * Tri-state result: 1 true, 0 false, -1 when the config, slot or key is missing or not a
     * boolean.
     */
    private static int getSlotBoolean(String slotId, String key) {
        final JSONObject config = loadConfig();
        if (config == null) {
            return -1;
        }
        try {
            final boolean result = config.getJSONObject("slots").getJSONObject(slotId).getBoolean(key);
            if (!result) {
                return 0;
            } else {
                return 1;
            }
        } catch (final JSONException e) {
            return -1;
        }
    }

    private static int getBooleanConfig(String key) {
        final JSONObject config = loadConfig();
        if (config == null) {
            return -1;
        }
        try {
            final boolean result = config.getBoolean(key);
            if (!result) {
                return 0;
            } else {
                return 1;
            }
        } catch (final JSONException e) {
            return -1;
        }
    }

    public static void saveConfig(Context context, String config) {
        SharedPreferences sp = context.getSharedPreferences("JallaTix", Context.MODE_PRIVATE);
        // commit writes synchronously, so a loadConfig call right after sees the new value.
        sp.edit().putString("config", config).commit();
    }

    public static void savePid(Context context, String pid) {
        SharedPreferences sp = context.getSharedPreferences("JallaTix", Context.MODE_PRIVATE);
        sp.edit().putString("pid", pid).commit();
    }

    public static String getPid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("JallaTix", Context.MODE_PRIVATE);
        return sp.getString("pid", "");
    }

    public static String getAuditKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("JallaTix", Context.MODE_PRIVATE);
        return sp.getString("auditkey", "");
    }

    public static void saveAuditKey(Context context, String auditkey) {
        SharedPreferences sp = context.getSharedPreferences("JallaTix", Context.MODE_PRIVATE);
        sp.edit().putString("auditkey", auditkey).commit();
    }

}
