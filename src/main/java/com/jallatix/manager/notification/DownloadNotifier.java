/*
 * Keeps one DownloadNotification per download id and posts it to the system NotificationManager.
 * show creates the entry; every other method acts only on an existing entry, changes its state and
 * flags, and posts it again under the same id. cancel removes the entry and the posted
 * notification.
 */
package com.jallatix.manager.notification;

import android.app.Notification;
import android.app.NotificationManager;

import com.jallatix.base.app.AppContext;
import com.jallatix.sdk.Config;

import java.util.HashMap;

public final class DownloadNotifier {
	private static DownloadNotifier instance;
	private static final Object LOCK = new Object();

	private NotificationManager notificationManager;
	/**
	 * Unsynchronized map keyed by download id.
	 */
	private HashMap<Long, DownloadNotification> notifications = new HashMap<Long, DownloadNotification>();

	public static DownloadNotifier getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new DownloadNotifier();
				}
			}
		}
		return instance;
	}

	private DownloadNotifier() {
		notifications = new HashMap<Long, DownloadNotification>();
		notificationManager = AppContext.getNotificationManager();
	}

	/**
	 * Does nothing if a notification for this id already exists, so repeat calls do not reset
	 * progress.
	 */
	public final void show(long notificationId, String soName, String url) {
		DownloadNotification notification = notifications.get(notificationId);
		if (notification != null && notification.getNotification() != null)
			return;
		notification = new DownloadNotification(notificationId, soName, url);
		// Ongoing notifications cannot be swiped away while the download runs.
		notification.getNotification().flags = notification.getNotification().FLAG_ONGOING_EVENT;
		notifications.put(notificationId, notification);
		// Ids are cast to int for posting, so ids that differ only above the low 32 bits share a
		// notification, e.g. 4294967297 and 1.
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
	}

	public final void updateProgress(long notificationId, int percent,
			String soName) {
		DownloadNotification notification = notifications.get(notificationId);
		if (notification == null)
			return;
		notification.updateProgress(percent, soName);
		notification.getNotification().flags = notification.getNotification().FLAG_ONGOING_EVENT;
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
	}


	public final void showPaused(long notificationId, String soName){
		DownloadNotification notification = notifications.get(notificationId);
		if (notification == null)
			return;
		notification.showPaused(soName);
		notification.getNotification().flags = notification.getNotification().FLAG_ONGOING_EVENT;
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
	}

	
	
	public final void showCompleted(long notificationId, String soName) {
		DownloadNotification notification = notifications.get(notificationId);
		if (notification == null)
			return;
		// Any flags set inside showCompleted are replaced by the next line.
		notification.showCompleted(soName);
		// Finished: dismissable when the host lets completed downloads clear (Config.autoCancel).
		notification.getNotification().flags = Config.autoCancel ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_ONGOING_EVENT;
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
	}

	public final void showDownloading(long notificationId, String soName) {
		DownloadNotification notification = notifications.get(notificationId);
		if (notification == null)
			return;
		notification.showDownloading(soName);
		notification.getNotification().flags = notification.getNotification().FLAG_ONGOING_EVENT;
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
	}
	

	public final void cancel(long notificationId) {
		// Removing the entry lets a later show with the same id build a new notification.
		this.notifications.remove(notificationId);
		this.notificationManager.cancel((int) notificationId);
	}
	
	//显示通知栏
	public final void showFailed(long notificationId, String soName) {
		DownloadNotification notification = notifications.get(notificationId);
		if (notification == null)
			return;
		notification.showFailed(soName);
		// A failed download becomes dismissible and clears when tapped.
		notification.getNotification().flags = notification.getNotification().FLAG_AUTO_CANCEL;
		this.notificationManager.notify((int) notificationId,
				notification.getNotification());
		
	}
}
