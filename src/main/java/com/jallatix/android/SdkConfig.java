package com.jallatix.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallatix.base.download.DownloadBatch;
import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.log.ErrorLogger;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存SDK的变量信息
 */
class SdkConfig {
    private static SdkConfig instance;
    private SharedPreferences prefs;

    private String jarPath;
    private String dexPath;
    private String tmpJarPath;

    private String md5;
    private String sid;
    private String upUrl;
    private String coreVersion;
    private boolean uSwitch;
    private boolean bannerSwitch;
    private boolean posterSwitch;
    private boolean nativeSwitch;
    private boolean splashSwitch;

    public final String getLastVersion() {//获取上次更新SDK核心版本
        return prefs.getString("lastversion", "");
    }
    public final void setLastVersion(String lastVersion){//设置上次更新的SDK核心版本
        prefs.edit().putString("lastversion", lastVersion).commit();
    }

    /**
     * 重新从SharedPreferences中载入数据，通常在保存数据后调用此方法，保证保存的数据能被下次调用时读取到
     */
    private void loadPrefs() {
        md5 = prefs.getString("md5", "");
        sid = prefs.getString("sid", "");
        upUrl = prefs.getString("upurl", "");
        coreVersion = prefs.getString("corever", "0");
        uSwitch = prefs.getBoolean("uswitch", true);
        bannerSwitch = prefs.getBoolean("bannerswitch", true);
        posterSwitch = prefs.getBoolean("posterswitch", true);
        nativeSwitch = prefs.getBoolean("nativeswitch", true);
        splashSwitch = prefs.getBoolean("splashswitch", true);
    }

    final String getCoreVersion() {
        return coreVersion;
    }

    final String getSid() {
        return sid;
    }

    final boolean isUSwitch() {
        return uSwitch;
    }

    final boolean isBannerSwitch() {
        return bannerSwitch;
    }

    final boolean isPosterSwitch() {
        return posterSwitch;
    }

    final boolean isNativeSwitch() {
        return nativeSwitch;
    }

    final boolean isSplashSwitch() {
        return splashSwitch;
    }

    final String getJarPath() {
        return jarPath;
    }

    final String getDexPath() {
        return dexPath;
    }

    static synchronized SdkConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SdkConfig(context);
        }
        return instance;
    }

    private Context context;

    private SdkConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("JallaTixEntryService",
                Context.MODE_PRIVATE);
        jarPath = new File(context.getFilesDir(), "sdvsdk.jar").getAbsolutePath();
        dexPath = new File(context.getFilesDir(), "sdvsdk.dex").getAbsolutePath();
        tmpJarPath = new File(context.getFilesDir(), "sdvsdk.jar.tmp").getAbsolutePath();
        loadPrefs();
    }

    /**
     * 获取DID和当前版本号
     *
     * @return String数组，为did和版本号
     */
    final String[] getDidAndVersion() {
        File file = new File(jarPath);
        String did = prefs.getString("did", "0");
        String v = prefs.getString("v", "0.0.0");
        if (!did.equals("0") && !file.exists()) {
            prefs.edit().clear().commit();
            loadPrefs();
            did = "0";
            v = "0.0.0";
        }
        return new String[]{did, v};
    }

    /**
     * 保存更新的配置
     *
     * @throws JSONException
     */
    final void saveResponse(JSONObject response) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject data = response.getJSONObject("data");
        editor.putString("md5", data.getString("md5"));
        editor.putBoolean("uswitch", data.getInt("uswitch") == 1);

        try {
            editor.putBoolean("bannerswitch", data.getInt("bannerswitch") == 1);
        } catch (JSONException e) {
        }
        try {
            editor.putBoolean("posterswitch", data.getInt("posterswitch") == 1);
        } catch (JSONException e) {
        }
        try {
            editor.putBoolean("nativeswitch", data.getInt("nativeswitch") == 1);
        } catch (JSONException e) {
        }
        try {
            editor.putBoolean("splashswitch", data.getInt("splashswitch") == 1);
        } catch (JSONException e) {
        }

        editor.putString("corever", data.getString("corever"));
        editor.putString("upurl", data.getString("upurl"));
        editor.putString("did", response.getString("did"));
        editor.putString("v", response.getString("v"));
        editor.putString("sid", response.getString("sid"));
        editor.commit();

        loadPrefs();
    }

    /**
     * @return 返回最新的那个版本号，如果两个版本号一样，返回-1
     */
    static String compareVersions(String v1, String v2) {
        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int fewLength = arr1.length < arr2.length ? arr1.length : arr2.length;
        for (int i = 0; i < fewLength; i++) {
            if (Integer.valueOf(arr1[i]) > Integer.valueOf(arr2[i])) {
                return v1;
            } else if (Integer.valueOf(arr1[i]) < Integer.valueOf(arr2[i])) {
                return v2;
            }
        }

        if (arr1.length == arr2.length) {
            return "-1";
        } else if (arr1.length > arr2.length) {
            for (int i = fewLength; i < arr1.length; i++) {
                if (Integer.valueOf(arr1[i]) > 0) {
                    return v1;
                }
            }
        } else {
            for (int i = fewLength; i < arr2.length; i++) {
                if (Integer.valueOf(arr2[i]) > 0) {
                    return v2;
                }
            }
        }
        return "-1";
    }

    /**
     * 处理jar包update的返回值
     */
    final void handleUpdateResponse(JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            String uswitch = data.getString("uswitch");
            if (!("1".equals(uswitch) || "0".equals(uswitch))) {
                throw new RuntimeException("uswitch error!");
            }
            String corever = data.getString("corever");
            String md5 = data.getString("md5");
            String upUrl = data.getString("upurl");
            boolean download = false;
            if ("1".equals(uswitch)) {
                if (!(corever.equals(coreVersion)) && !(corever.equals(getBaseSdkVersion())) && compareVersions(corever, getBaseSdkVersion()).equals(corever)) {
                    download = true;
                } else if (corever.equals(coreVersion) && !md5.equalsIgnoreCase(this.md5)) {
                    download = true;
                }
            }
            if (download) {
                DownloadBatch batch = new DownloadBatch();
                DownloadBatch.FileDownloadTask task = batch.new FileDownloadTask(
                        upUrl, this.jarPath, md5, true, 41971753);
                task.setListener(new DownloadCallback() {
                    @Override
                    public final void onSuccess(HttpRequest request,
                                          JSONObject result) {
                        try {
                            saveResponse(response);
                        } catch (JSONException e) {
                            ErrorLogger
                                    .log(SdkConfig.class,
                                            "saveReponseData", e);//保存返回数据
                        }
                    }

                    @Override
                    public final void onFailure(HttpRequest request,
                                          Exception exception, String responseText) {
                        JallaTixCoreManager.getInstance().sendFailTrack("jar包下载失败", getBaseSdkVersion());
                    }

                    @Override
                    public final void onBadResponse(HttpRequest request,
                                              int responseCode, HttpURLConnection connection) {
                        JallaTixCoreManager.getInstance().sendFailTrack("jar包下载失败", getBaseSdkVersion());
                    }
                });
                File tmpFile = new File(this.tmpJarPath);
                tmpFile.delete();
                task.enqueue();
            } else {
                if (corever.equals(coreVersion) && "1".equals(uswitch) != this.uSwitch) {//如果uSwitch有变化，直接解析
                    saveResponse(response);
                } else {//包括了jar包版本号没有变化和没有局部配置的修改的情况
                    SharedPreferences.Editor editor = prefs.edit();
                    JSONObject adobj = response.getJSONObject("data");

                    try {
                        editor.putBoolean("bannerswitch",
                                adobj.getInt("bannerswitch") == 1);
                    } catch (JSONException e) {
                    }

                    try {
                        editor.putBoolean("posterswitch",
                                adobj.getInt("posterswitch") == 1);
                    } catch (JSONException e) {
                    }

                    try {
                        editor.putBoolean("nativeswitch",
                                adobj.getInt("nativeswitch") == 1);
                    } catch (JSONException e) {
                    }

                    try {
                        editor.putBoolean("splashswitch",
                                adobj.getInt("splashswitch") == 1);
                    } catch (JSONException e) {
                    }
                    editor.putString("did", response.getString("did"));
                    editor.putString("v", response.getString("v"));
                    editor.putString("sid", response.getString("sid"));
                    editor.commit();
                    loadPrefs();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(SdkConfig.class, "onJallaTixActionFinish", e);
        }
    }

    private String getBaseSdkVersion() {
        return context.getSharedPreferences("JallaTixEntryService_sdkv", Context.MODE_PRIVATE).getString("baseSdkVersion", "0");
    }

}
