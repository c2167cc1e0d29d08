package com.jallatix.android;

import android.content.Context;

import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.base.task.TaskScheduler;
import com.jallatix.manager.adconfig.ConfigLoader;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.ConfigUrlBuilder;
import com.jallatix.manager.cleanup.CacheCleaner;
import com.jallatix.manager.job.CachedRequestTask;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The SDK's init: keeps the context, saves pid and audit key, fetches the remote config, checks for
 * a newer core and schedules the cache cleaner and the resend of saved tracking requests.
 */
public final class JallaTixManager {
	private static JallaTixManager instance;
	private Context context;

	public static synchronized JallaTixManager getInstance() {
		if (instance == null) {
			instance = new JallaTixManager();
		}
		return instance;
	}

	/** The SDK's context once initialised, null before. */
	public Context isInitialized() {
		return context;
	}

	public void initJallaTixManager(Context context, String pid) {
		initJallaTixManager(context, pid, null);
	}

	public void initJallaTixManager(Context context, String pid, String auditKey) {
		TokenVerifier.init(context);
		ConfigReader.savePid(context, pid);
		if (auditKey != null) {
			ConfigReader.saveAuditKey(context, auditKey);
		}
		final Context appContext = context.getApplicationContext();
		ConfigLoader.getInstance().request(new ConfigUrlBuilder().buildConfigBody(), new DownloadCallback() {
			@Override
			public void onSuccess(HttpRequest request, JSONObject config) {
				ConfigReader.saveConfig(appContext, config.toString());
			}

			@Override
			public void onFailure(HttpRequest request, Exception e, String response) {
				ErrorLogger.log(JallaTixManager.class, "config request failed", e);
			}

			@Override
			public void onBadResponse(HttpRequest request, int code, HttpURLConnection conn) {
				ErrorLogger.log(JallaTixManager.class, "config request: " + code);
			}
		});
		JallaTixCoreManager.getInstance().checkUpdate(context);
		TaskScheduler.getInstance().schedule(new CacheCleaner());
		TaskScheduler.getInstance().schedule(new CachedRequestTask());
		this.context = appContext;
	}
}
