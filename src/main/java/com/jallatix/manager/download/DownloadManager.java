package com.jallatix.manager.download;

import com.jallatix.base.receiver.NetworkReceiver;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.PackageHelper;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;
import com.jallatix.manager.job.RequestManager;
import com.jallatix.manager.notification.DownloadNotifier;
import com.jallatix.manager.prefs.CacheStore;
import com.jallatix.ssl.DownloadListener;
import com.jallatix.ssl.DownloadTask;
import com.jallatix.util.CacheKeys;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App downloads of the ads. Observers get {"action": n, "pakname": pkg}: 1 started, 2 progress,
 * 3 downloaded, 4 failed, 5 installed. It shows the progress in a notification and follows
 * installs and notification clicks through NetworkReceiver.
 */
public final class DownloadManager extends Observable implements DownloadListener, Observer {
	/**
	 * Tracking codes for {#event#}. They are separate from the observer action numbers 1–5.
	 */
	public static final int EVENT_START = 11;
	public static final int EVENT_DONE = 31;
	public static final int EVENT_FAIL = 41;
	public static final int EVENT_INSTALLED = 51;

	/**
	 * Keys come from reportEvent's data first, then from the device params (time, uid, sdkv, pid).
	 * Unknown keys become empty.
	 */
	private static final String TRACK_URL = "http://track.tracker-host.example/trc/sdk/x.gif?ver=M9&event={#event#}"
			+ "&pkg={#pkg#}&token={#token#}&sltkn={#sltkn#}&agid={#agid#}&adid={#adid#}&time={#time#}&uid={#uid#}"
			+ "&sdkv={#sdkv#}&pid={#pid#}&addm=1";

	private static DownloadManager instance;
	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
			// The observer is registered once, when the single instance is created.
			NetworkReceiver.getInstance().addObserver(instance);
		}
		return instance;
	}

	/** The task of this url: the running or finished one, else one not started yet. */
	public final synchronized DownloadTask getTask(String url) {
		DownloadTask task = tasks.get(url);
		// The unstarted task is not stored. Its id is url.hashCode(), the same id download gives,
		// so notification ids match.
		return task != null ? task : new DownloadTask(url.hashCode(), url, pathFor(url), "", "");
	}

	private static String pathFor(String url) {
		return AppStorage.getInstance().getDownloadDir() + CacheKeys.keyFor(url) + ".apk";
	}

	public final synchronized void download(String url, String packageName, String appName) {
		// A new download replaces the url's earlier task in the map.
		DownloadTask task = new DownloadTask(url.hashCode(), url, pathFor(url), packageName, appName);
		tasks.put(url, task);
		task.setDownloadListener(this);
		task.start();
	}

	/** Sends a download tracking event with the ad data saved for this package's download. */
	public final void reportEvent(int event, String packageName) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("event", event);
		data.put("pkg", packageName);
		DownloadTask task = findByPackage(packageName);
		if (task != null) {
			try {
				// Ad data is saved under the url's key plus "_m9". Unparseable data sends the
				// event without those four fields.
				JSONObject saved = new JSONObject(CacheStore.getString(CacheKeys.keyFor(task.getUrl()) + "_m9"));
				for (String key : new String[] {"token", "sltkn", "agid", "adid"}) {
					data.put(key, saved.opt(key));
				}
			} catch (JSONException e) {
				// no ad data saved for this url
			}
		}
		RequestManager.enqueue(BaseTemplate.fillPlaceholders(TRACK_URL, data,
				DeviceInfoManager.getInstance().getParams(), true), null, true);
	}

	private synchronized DownloadTask findByPackage(String packageName) {
		for (DownloadTask task : tasks.values()) {
			// The first match wins. If two urls share a package, which one is found depends on
			// HashMap order.
			if (task.getPackageName().equals(packageName)) {
				return task;
			}
		}
		return null;
	}

	private synchronized DownloadTask findById(long id) {
		for (DownloadTask task : tasks.values()) {
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

	private void notifyEvent(int action, String packageName) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			json.put("pakname", packageName);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		setChanged();
		notifyObservers(json);
	}

	@Override
	public void onStatus(DownloadTask task, int status) {
		// start is the only caller, so this marks the download starting.
		DownloadNotifier.getInstance().show(task.getId(), task.getAppName(), task.getUrl());
		notifyEvent(1, task.getPackageName());
		reportEvent(EVENT_START, task.getPackageName());
	}

	@Override
	public void onProgress(Integer progress, DownloadTask task) {
		DownloadNotifier.getInstance().updateProgress(task.getId(), progress, task.getAppName());
		notifyEvent(2, task.getPackageName());
	}

	@Override
	public void onSuccess(DownloadTask task) {
		DownloadNotifier.getInstance().showCompleted(task.getId(), task.getAppName());
		notifyEvent(3, task.getPackageName());
		reportEvent(EVENT_DONE, task.getPackageName());
	}

	@Override
	public void onFailure(DownloadTask task) {
		DownloadNotifier.getInstance().showFailed(task.getId(), task.getAppName());
		notifyEvent(4, task.getPackageName());
		reportEvent(EVENT_FAIL, task.getPackageName());
	}

	@Override
	public void onError(DownloadTask task) {
		// Errors are handled exactly like failures.
		onFailure(task);
	}

	// DownloadTask reports no click, show, close or loaded events of its own.
	@Override
	public void onClick(DownloadTask task) {
	}

	@Override
	public void onShow(DownloadTask task) {
	}

	@Override
	public void onClose(DownloadTask task) {
	}

	@Override
	public void onLoaded(DownloadTask task) {
	}

	/** Installs and notification clicks, from NetworkReceiver. */
	@Override
	public void update(Observable observable, Object data) {
		JSONObject json = (JSONObject) data;
		// Actions: 1 is a package installed (key "pkgname"), 5 a click that installs a finished
		// download, 6 a click that retries.
		switch (json.optInt("action")) {
		case 1: {
			String packageName = json.optString("pkgname");
			DownloadTask task = findByPackage(packageName);
			if (task != null) {
				DownloadNotifier.getInstance().cancel(task.getId());
				notifyEvent(5, packageName);
				reportEvent(EVENT_INSTALLED, packageName);
			}
			break;
		}
		case 5: {
			DownloadTask task = findById(json.optLong("notifactionId"));
			// Installs only a completed download whose file reads as a package.
			if (task != null && task.getStatus() == DownloadTask.STATUS_DONE
					&& PackageHelper.isValidPackage(task.getPath())) {
				PackageHelper.install(task.getPackageName(), task.getPath());
			}
			break;
		}
		case 6: {
			DownloadTask task = findById(json.optLong("notifactionId"));
			if (task != null) {
				// A retry starts a fresh task from the beginning under the same url.
				download(task.getUrl(), task.getPackageName(), task.getAppName());
			}
			break;
		}
		}
	}
}
