/*
 * Downloads an HTML page and the asset URLs listed in a manifest into a local cache, reports each
 * load's outcome to Observable observers as a JSON event, and pushes JSON payloads into web views
 * as JavaScript calls. loadCache runs one download batch for the page. When that batch completes,
 * it resolves the manifest's cache_items to URLs, records each URL's local path in cacheJson and
 * starts a second batch for them. Outcomes pass through statusMap and dispatchResult to the
 * listener, which posts the event. notifyReady and notifyCarousel embed the latest cacheJson in
 * their render data. The single instance shares htmlCache, statusMap, cacheJson and errorCode
 * across all tokens.
 */
package com.jallatix.manager.cache;

import android.os.Environment;
import android.text.TextUtils;

import com.jallatix.util.CacheKeys;
import com.jallatix.base.app.AppContext;
import com.jallatix.base.download.DownloadBatch;
import com.jallatix.base.download.DownloadBatch.BatchListener;
import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.manager.ad.WebViewManager;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdCacheManager extends Observable {
  private static AdCacheManager instance;
  /**
   * Maps each token to the local path of its downloaded page. On success, dispatchResult sends
   * this path as the event's msg.
   */
  private HashMap<String, String> htmlCache = new HashMap<String, String>();
  private static final Object lock = new Object();

  /**
   * Double-checked locking: the outer check skips the lock once the instance exists, and the inner
   * check stops two threads that both passed the outer check from each creating one.
   */
  public static AdCacheManager getInstance() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new AdCacheManager();
        }
      }
    }
    return instance;
  }

  /**
   * Set to -1 as soon as the page is downloaded and to 0 only once the assets are fetched or none
   * are listed. dispatchResult reads it to choose between success and failure.
   */
  HashMap<String, Integer> statusMap = new HashMap<String, Integer>();// -1:fail
                                                                      // 0:done
  private JSONObject cacheJson;
  /**
   * Shared by all tokens, so it holds the code of the most recent asset or manifest failure.
   */
  int errorCode = 1;// 1:init code 5002:download 5004:json

  /**
   * Turns load outcomes into JSON events with the keys action, token, msg and url.
   */
  DownloadListener listener = new DownloadListener() {

    @Override
    public void onDownloadSuccess(String token, String msg) {
      JSONObject json = new JSONObject();
      try {
        json.put("action", "downloadSuccess");
        json.put("token", (String) token);
        json.put("msg", (String) msg);
        // Success sends an empty url so observers always find the same four keys.
        json.put("url", "");
        // setChanged must precede notifyObservers. Observable clears the flag after notifying, so
        // each event needs its own setChanged, set in the same posted run.
        // Observers are notified via AppContext.post rather than on the download callback's
        // thread.
        AppContext.post(new Runnable() {

          public void run() {
            setChanged();
            notifyObservers(json);
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onDownloadFail(String token, String msg, String url) {
      JSONObject json = new JSONObject();
      try {
        json.put("action", "downloadFail");
        json.put("token", (String) token);
        json.put("msg", (String) msg);
        json.put("url", (String) url);
        AppContext.post(new Runnable() {

          public void run() {
            setChanged();
            notifyObservers(json);
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The token tags every event for this load. The manifest string is parsed only after the page
   * has downloaded, so a malformed manifest fails after the page is already cached.
   */
  public final void loadCache(final String token, final String url, final String manifest) {
    try {
      JSONObject obj = new JSONObject();
      obj.put(url, getCachePath(url));
      String urlPath = getCachePath(url);
      DownloadBatch batch = new DownloadBatch(url, urlPath);
      batch.setListener(new BatchListener() {

        @Override
        public void onComplete() {
          htmlCache.put(token, getCachePath(url));
          // Marked failed until the asset batch completes, so any exit before that point reports a
          // failure.
          statusMap.put(token, -1);
          try {
            JSONObject jsonObj = new JSONObject(manifest);
            JSONArray arr = jsonObj.getJSONArray("cache_items");
            JSONObject tempJson = new JSONObject();
            // Replaced with a fresh object before parsing, so a new load drops the previous
            // mapping even if this manifest then fails.
            cacheJson = tempJson;
            ArrayList<String> urlArr = new ArrayList<String>();
            ArrayList<String> pathArr = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
              // Each cache_items entry names a key in the manifest. An entry without a dot, such
              // as "logo", is read directly as jsonObj.getString("logo").
              if (!arr.getString(i).contains(".")) {
                // A missing key throws JSONException, which is caught below and reported with code
                // 5004.
                String tempUrl = jsonObj.getString(arr.getString(i));
                // An empty URL is skipped, so such an entry adds no download.
                if (!TextUtils.isEmpty(tempUrl)) {
                  urlArr.add(tempUrl);
                  pathArr.add(getCachePath(tempUrl));
                }
              } else {
                // dotted item: walk down the nested objects
                Object key = jsonObj;
                // split takes a regex, hence the escaped dot. For example, "assets.banner.url"
                // walks three levels down. Each step before the last must be a JSONObject, and the
                // last value must be a String for the cast below.
                String[] array = arr.getString(i).split("\\.");
                for (String k : array) {
                  key = ((JSONObject) key).get(k);
                }
                String tempUrl = (String) key;

                if (!TextUtils.isEmpty(tempUrl)) {
                  urlArr.add(tempUrl);
                  pathArr.add(getCachePath(tempUrl));
                }
              }
            }
            // If cache_items is empty or every URL was empty, no second batch runs and success is
            // dispatched at once.
            if (urlArr.size() <= 0) {
              statusMap.put(token, 0);
              dispatchResult(token, "", "");
              return;
            }
            // Both lists grow together, so index i pairs a URL with its path. A URL listed twice
            // writes the same cacheJson key twice.
            for (int i = 0; i < urlArr.size(); i++) {
              cacheJson.put(urlArr.get(i), pathArr.get(i));
            }
            DownloadBatch assetBatch = new DownloadBatch(urlArr, pathArr);
            assetBatch.setListener(new BatchListener() {

              @Override
              public void onComplete() {
                // The success event carries the page path stored in htmlCache, not anything from
                // the asset batch.
                statusMap.put(token, 0);
                dispatchResult(token, "", "");
              }

              @Override
              public void onError(String msg, String url) {
                statusMap.put(token, -1);
                errorCode = 5002;
                dispatchResult(token, msg, url);
              }
            });
            assetBatch.start();
          } catch (JSONException e) {
            statusMap.put(token, -1);
            errorCode = 5004;
            // When the exception has a message, "tempmanager" and the current line number are
            // appended to it; otherwise the text "json exception" is sent.
            dispatchResult(token,
                TextUtils.isEmpty(e.getMessage()) ? "json exception" : e.getMessage()
                + "tempmanager" + new Throwable().getStackTrace()[0].getLineNumber(), "");
          }
        }

        @Override
        public void onError(String msg, String url) {
          // A page failure calls the listener directly, bypassing statusMap and dispatchResult, so
          // no status is recorded for the token.
          listener.onDownloadFail(token, msg, url);
        }
      });
      batch.start();
    } catch (JSONException e) {
      // Reached only if obj.put above throws.
      listener.onDownloadFail(token, "json exception", "");
    }
  }

  /**
   * Chooses a cache directory, creates it if missing, and appends CacheKeys.keyFor(url). No
   * separator is added, so the file lands inside the directory only if the directory string ends
   * with one.
   */
  private static String getCachePath(String url) {
    String path;
    AppStorage storage = AppStorage.getInstance();

    // The core cache is used when external storage is not mounted or its root is not writable.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
        || !(new File(Environment.getExternalStorageDirectory().getAbsolutePath()).canWrite())) {
      path = storage.getCoreCacheDir();
    } else {

      String storageSize = DeviceInfoManager.getInstance().getParam("sd_avail").toString();
      String systemSize = DeviceInfoManager.getInstance().getParam("sys_avail").toString();

      // Examples: sd_avail "600" gives 600 >= 512, so external. sd_avail "100" with sys_avail
      // "800" gives 800 <= 1024, so external. "100" with "2000" gives core. An empty sd_avail
      // gives core. sys_avail is parsed only when sd_avail is below 512.
      if ((!TextUtils.isEmpty(storageSize) && (Integer.valueOf(storageSize) >= 512 || Integer
          .valueOf(systemSize) <= 1024))) {
        path = storage.getExternalCacheDir();
      } else {
        path = storage.getCoreCacheDir();
      }
    }

    File dir = new File(path);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    String fileName = CacheKeys.keyFor(url);
    String temppath = path + fileName;
    return temppath;
  }

  public interface DownloadListener {
    public void onDownloadSuccess(String token, String msg);

    public void onDownloadFail(String token, String msg, String url);
  }

  /**
   * Status 0 sends success with the cached page path and ignores msg and url. Status -1 forwards
   * msg and url as a failure.
   */
  final void dispatchResult(final String token, final String msg, final String url) {
    if (statusMap.get(token) == 0) {
      listener.onDownloadSuccess(token, htmlCache.get(token));
    } else if (statusMap.get(token) == -1) {
      listener.onDownloadFail(token, msg, url);
    }
  }

  /**
   * Each argument goes under the key written beside it, not the one its name suggests. For
   * example, slotId becomes slotToken, appScreen becomes adWidth, clickLimit becomes adHeight,
   * interval becomes animation and animation becomes displayType. intervaltime is looked up by
   * slotId.
   */
  private static JSONObject buildSlotInfo(String adPlatformId, String slotId, int behavior,
      int animation, int requestCount, int appScreen, int clickLimit, int frameCount,
      int interval, String orientation) {
    JSONObject jsonObj = new JSONObject();
    DeviceInfoManager manager = DeviceInfoManager.getInstance();
    try {
      jsonObj.put("slotID", adPlatformId);
      jsonObj.put("orientation", manager.getParam("orientation"));
      jsonObj.put("adSize", frameCount);
      jsonObj.put("slotToken", slotId);
      jsonObj.put("adWidth", appScreen);
      jsonObj.put("adHeight", clickLimit);
      jsonObj.put("animation", interval);
      jsonObj.put("affiliateSourceType", manager.getParam("astype"));
      jsonObj.put("affiliateid", manager.getParam("aid"));
      jsonObj.put("actionType", behavior);
      jsonObj.put("intervaltime", ConfigReader.getIntervalTime(slotId));
      jsonObj.put("displayType", animation);
      jsonObj.put("adsMaxCount", requestCount);
      // The style key is added only when orientation is non-empty.
      if (!TextUtils.isEmpty(orientation)) {
        jsonObj.put("style", orientation);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObj;
  }

  /**
   * Copies device params into nested JSON. With org.json, putting a null value removes the key, so
   * a missing param leaves its key out rather than failing.
   */
  private static JSONObject buildDeviceInfo() {
    JSONObject jsonObject = new JSONObject();
    try {
      DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance();
      Map<String, Object> deviceMap = deviceInfoManager.getParams();

      jsonObject.put("location", deviceMap.get("loc"));
      JSONObject jsonObjectsub = new JSONObject();
      jsonObjectsub.put("width", deviceMap.get("sw"));
      jsonObjectsub.put("height", deviceMap.get("sh"));
      jsonObject.put("screenDisplay", jsonObjectsub);
      jsonObject.put("IDFA", deviceMap.get("IDFA"));
      jsonObject.put("deviceType", deviceMap.get("devt"));
      jsonObject.put("isJailbroken", deviceMap.get("ijb"));
      jsonObject.put("deviceName", deviceMap.get("devn"));
      jsonObject.put("localIP", deviceMap.get("ip"));
      jsonObject.put("compass", deviceMap.get("compass"));
      jsonObject.put("BSSID", deviceMap.get("d_bssid"));
      jsonObject.put("SSID", deviceMap.get("d_ssid"));
      jsonObject.put("statusBarHeight", deviceMap.get("statusBarHeight"));
      jsonObject.put("mac", deviceMap.get("mac"));
      jsonObject.put("orientation", deviceMap.get("orientation"));
      jsonObject.put("networkType", deviceMap.get("networkType"));
      jsonObject.put("operators", deviceMap.get("opers"));
      jsonObject.put("radioAccessTec", deviceMap.get("radioAccessTec"));
      jsonObject.put("systemVersion", deviceMap.get("osv"));
      jsonObject.put("deviceScale", deviceMap.get("density"));

      // These entries read the keys ssid and bssid, while the top level reads d_ssid and d_bssid.
      JSONObject encryption = new JSONObject();
      encryption.put("localIP", deviceMap.get("ip"));
      encryption.put("mac", deviceMap.get("mac"));
      encryption.put("IDFA", deviceMap.get("IDFA"));
      encryption.put("SSID", deviceMap.get("ssid"));
      encryption.put("BSSID", deviceMap.get("bssid"));
      jsonObject.put("encrption", encryption);
      jsonObject.put("timeZone", deviceMap.get("tzone"));
      jsonObject.put("IDFV", deviceMap.get("IDFV"));
    } catch (Exception e) {
      // whatever was filled in so far is returned
    }
    return jsonObject;
  }

  private static JSONObject buildAppInfo() {
    JSONObject jsonObject = new JSONObject();
    try {
      DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance();
      Map<String, Object> deviceMap = deviceInfoManager.getParams();

      // appDisplayName and appName both come from the appn param.
      jsonObject.put("appDisplayName", deviceMap.get("appn"));
      jsonObject.put("channel", deviceMap.get("cn"));
      jsonObject.put("appUniqueId", deviceMap.get("appkey"));
      jsonObject.put("appName", deviceMap.get("appn"));
      jsonObject.put("platform", deviceMap.get("pf"));
      jsonObject.put("currentVersion", deviceMap.get("currentVersion"));
      jsonObject.put("sdkVersion", deviceMap.get("sdkv"));
      jsonObject.put("oemId", deviceMap.get("oid"));
      jsonObject.put("language", deviceMap.get("language"));
      jsonObject.put("pid", deviceMap.get("pid"));

    } catch (Exception e) {
      // whatever was filled in so far is returned
    }
    return jsonObject;
  }

  private static JSONObject buildUserInfo() {
    JSONObject jsonObject = new JSONObject();
    try {
      DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance();
      Map<String, Object> deviceMap = deviceInfoManager.getParams();
      jsonObject.put("MID", deviceMap.get("d_mid"));
      jsonObject.put("MIDType", deviceMap.get("midt"));
      jsonObject.put("UIDType", deviceMap.get("uidt"));
      // Always false here, whatever the device.
      jsonObject.put("isIpad", false);
      jsonObject.put("uniqueId", deviceMap.get("d_uid"));
      jsonObject.put("IMEI", deviceMap.get("d_imei"));
      jsonObject.put("androidId", deviceMap.get("adrid"));

      JSONObject encryption = new JSONObject();
      encryption.put("MID", deviceMap.get("mid"));
      encryption.put("uniqueId", deviceMap.get("uid"));
      jsonObject.put("encrption", encryption);

    } catch (Exception e) {
      // whatever was filled in so far is returned
    }
    return jsonObject;
  }

  /**
   * Builds template, an empty theme, slotData, data, env (sdk.device, sdk.business, js.device and
   * slotId) and cache. A null cacheInfo, as before any loadCache completes, leaves cache out.
   */
  private static JSONObject buildRenderData(String template, JSONObject config, JSONArray data,
      JSONObject renderDevice, JSONObject appInfo, JSONObject uInfo, JSONObject cacheInfo,
      String slotId) {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("template", template);
      jsonObject.put("theme", "");
      jsonObject.put("slotData", config);
      jsonObject.put("data", data);

      JSONObject envJson = new JSONObject();
      JSONObject sdkJson = new JSONObject();
      sdkJson.put("device", renderDevice);
      sdkJson.put("business", appInfo);
      envJson.put("sdk", sdkJson);
      JSONObject jsJson = new JSONObject();
      jsJson.put("device", uInfo);
      envJson.put("js", jsJson);
      envJson.put("slotId", slotId);
      jsonObject.put("env", envJson);

      jsonObject.put("cache", cacheInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  public final void notifyReady(String id, String template, JSONArray data, String slotId,
      String viewId, int count, int behaviId, int appScreen, int clickLimit, int frameCount,
      int interval, String orientation) {
    // Positional mapping: slotId becomes adPlatformId, viewId becomes slotId, count becomes
    // animation (displayType) and data.length() becomes requestCount (adsMaxCount). data must not
    // be null.
    JSONObject slontObject =
        buildSlotInfo(slotId, viewId, behaviId, count, data.length(), appScreen, clickLimit,
            frameCount, interval, orientation);
    JSONObject deviceObject = buildDeviceInfo();
    JSONObject appObject = buildAppInfo();
    JSONObject userObject = buildUserInfo();
    JSONObject jsonObject =
        buildRenderData(template, slontObject, data, deviceObject, appObject, userObject,
            cacheJson, slotId);
    // id selects the target web view, and the JavaScript method called is window.view.ready.
    runJavaScript(id, "ready", jsonObject);
  }

  public final void notifyCarousel(String id, String template, JSONArray data, String slotId,
      String viewId, int count, int behaviId, int appScreen, int clickLimit, int frameCount,
      int interval, String orientation) {
    // A fixed 79 is passed as behavior, so actionType is 79 whatever behaviId holds.
    JSONObject slontObject =
        buildSlotInfo(slotId, viewId, 79, count, data.length(), appScreen, clickLimit, frameCount,
            interval, orientation);
    JSONObject deviceObject = buildDeviceInfo();
    JSONObject appObject = buildAppInfo();
    JSONObject userObject = buildUserInfo();
    JSONObject jsonObject =
        buildRenderData(template, slontObject, data, deviceObject, appObject, userObject,
            cacheJson, slotId);
    // Same payload as notifyReady apart from actionType, but the JavaScript method called is
    // window.view.carousel.
    runJavaScript(id, "carousel", jsonObject);
  }

  public final void setFrame(String id, int appScreen, int width) {
    JSONObject sdkDevice = new JSONObject();
    try {
      sdkDevice.put("width", appScreen);
      // appScreen is sent as width and the width parameter as height.
      sdkDevice.put("height", width);
      runJavaScript(id, "setWebViewFrame", sdkDevice);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a javascript: URL such as window.view.ready({...}); and passes the JSON text in as an
   * object literal. The web view is looked up only when the posted task runs, so a view that no
   * longer exists at that point is skipped.
   */
  private void runJavaScript(final String viewId, final String action, final JSONObject object) {
    String prefix = "javascript:window.view." + action + "(";
    StringBuilder builder = new StringBuilder();
    builder.append(prefix);
    builder.append(object.toString());
    builder.append(");");
    final String commandStr = builder.toString();
    // init is called before every getHandler call here.
    ThreadHelper.init();
    ThreadHelper.getHandler().post(new Runnable() {

      @Override
      public void run() {
        BrowserWebView browser = WebViewManager.getWebView(viewId);
        if (browser != null) {
          browser.loadUrl(commandStr);
        }
      }
    });
  }
}
