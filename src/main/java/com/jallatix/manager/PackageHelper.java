package com.jallatix.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.jallatix.base.app.AppContext;
import com.jallatix.manager.download.DownloadManager;
import com.jallatix.ssl.DownloadTask;

import java.io.File;

/**
 * State of a download ad's app and the steps after its download.
 */
public final class PackageHelper {
	public static final int STATUS_TO_DOWNLOAD = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DOWNLOADED = 3;
	public static final int STATUS_INSTALLED = 4;

	private static Context context;

	public static void init() {
		context = AppContext.getContext();
	}

	public static int checkStatus(String packageName, String url) {
		// Refreshes context; isInstalled reads it.
		init();
		if (isInstalled(packageName)) {
			return STATUS_INSTALLED;
		}
		// getTask never returns null: an unknown url gets an unstarted task with the path that
		// download would use.
		DownloadTask task = DownloadManager.getInstance().getTask(url);
		if (task.getStatus() == DownloadTask.STATUS_DOWNLOADING) {
			return STATUS_DOWNLOADING;
		}
		// A file left at that path from an earlier run still counts as downloaded.
		return new File(task.getPath()).isFile() ? STATUS_DOWNLOADED : STATUS_TO_DOWNLOAD;
	}

	private static boolean isInstalled(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// Flags 0: this only checks that the package exists.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether the file is an APK that the system can read. */
	public static boolean isValidPackage(String file) {
		// Null when the file is missing or cannot be parsed as a package.
		return AppContext.getContext().getPackageManager().getPackageArchiveInfo(file, 0) != null;
	}

	/** Opens the system installer for the downloaded APK. */
	public static void install(String packageName, String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
		// Needed because the activity is started from an application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}

	/** The installed case: the app itself is opened instead of a download. */
	public static void cleanup(String packageName) {
		// Uses the context set by init. Nothing opens if the package has no launcher activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
