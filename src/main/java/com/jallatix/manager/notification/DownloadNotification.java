/*
 * Builds and updates a single download notification that shows the app name, progress and a click
 * action. The constructor looks up system view ids by reflection and fills the notification's
 * content view; each show or update method then edits that view, the icon, the flags and the click
 * intent in place. Callers must post the notification again for changes to show.
 */
package com.jallatix.manager.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.jallatix.sdk.Config;
import com.jallatix.base.StringUtils;
import com.jallatix.base.app.AppContext;

import java.lang.reflect.Field;
import java.util.UUID;

public final class DownloadNotification {
	private final String CLICK_ACTION = "com.adsage.sdk.dlplugin.notification_click_action";
	private final String ERROR_CLICK_ACTION = "com.adsage.sdk.dlplugin.notification_error_click_action";
	private final String NO_FINISH_CLICK_ACTION = "com.adsage.sdk.dlplugin.notification_nofinishclick_action";
	private final String HUNDRED_CLICK_ACTION = "com.adsage.sdk.dlplugin.notification_hundred_click_action";

	private Notification notification;
	private long notificationId;
	private Context context = AppContext.getContext();
	/**
	 * Indexes: 0 icon, 1 title, 2 text1, 4 text2, 5 info, 6 time, 7 progress; slot 3 stays 0. A
	 * value of 0 means the id was not found, hence the > 0 checks.
	 */
	private int[] progressViewIds;

	private String url;

	public DownloadNotification(long notificationId, String soName, String url) {
		this.notification = new Notification();
		this.notificationId = notificationId; 
		this.url = url;
		Intent intent = new Intent(context, this.getClass());
		Bundle bundle = new Bundle();
		intent.putExtra("ExtraData", bundle);
		// A random request code gives this PendingIntent its own identity instead of reusing a
		// matching one.
		PendingIntent pendingIntent = PendingIntent.getService(context, UUID
				.randomUUID().hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.icon = android.R.drawable.stat_sys_download;
		
		// Empty names get a default label; longer ones are truncated to 30 characters.
		if (StringUtils.isEmpty(soName)) {
			soName = "应用正在下载...";
		} else {
			soName = StringUtils.truncate(soName, 30);
		}
		
		notification.when = System.currentTimeMillis();
		notification.setLatestEventInfo(context, soName, null, pendingIntent);
		// Sets a ticker only if setLatestEventInfo did not set one.
		if (notification.tickerText == null)
			notification.tickerText = new StringBuilder("【")
					.append(soName).append("】开始下载").toString();
		RemoteViews contentView = notification.contentView;
		progressViewIds = findProgressViewIds();
		if (progressViewIds[0] > 0) {
			contentView.setViewVisibility(progressViewIds[0], View.VISIBLE);
			contentView.setImageViewResource(progressViewIds[0], android.R.drawable.stat_sys_download_done);
		}
		
		if (progressViewIds[1] > 0)
			contentView.setTextViewText(progressViewIds[1], soName);
		
		// From Honeycomb on, the layout hides one fixed view and shows the one that setProgressBar
		// targets, starting as indeterminate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 隐藏文字行，显示进度条
			contentView.setViewVisibility(0x01020014, View.GONE);
			contentView.setViewVisibility(0x0102000D, View.VISIBLE);
			if (progressViewIds[7] > 0) {
				contentView.setProgressBar(0x0102000D, 100, 0, true);
				contentView.setViewVisibility(progressViewIds[7], View.VISIBLE);
			}
		} else {
			// Older versions have no progress bar, so progress appears as a percentage after the
			// title.
			if (progressViewIds[1] > 0)
				contentView.setTextViewText(progressViewIds[1], soName + " 0%");
		}
	}

	public final void showPaused(String soName) {
		RemoteViews contentView = notification.contentView;
		if (StringUtils.isEmpty(soName)) {
			soName = "应用正在下载...";
		} else {
			soName = StringUtils.truncate(soName, 30);
		}
		if (progressViewIds[1] > 0)
			contentView.setTextViewText(progressViewIds[1], soName + "(暂停中)");
	}

	public final void showCompleted(String soName) {
		RemoteViews contentView = notification.contentView;
		if (StringUtils.isEmpty(soName)) {
			soName = "应用";
		} else {
			soName = StringUtils.truncate(soName, 30);
		}

		if (progressViewIds[1] > 0)
			contentView.setTextViewText(progressViewIds[1], soName + "下载完成");

		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.contentView.setProgressBar(0x0102000D, 100, 100, false);

		Bundle bundle = new Bundle();
		// The extras key is spelled "notifactionId"; receivers must read that exact key.
		bundle.putLong("notifactionId", notificationId);
		bundle.putString("url", url);

		Intent intent = new Intent(CLICK_ACTION);
		intent.putExtras(bundle);

		// The request code comes from the id, so FLAG_UPDATE_CURRENT replaces the extras of an
		// earlier intent for the same id and action.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView.setOnClickPendingIntent(
				notification.contentView.getLayoutId(), pendingIntent);
		notification.contentIntent = pendingIntent;
		
		//下载完成之后自动消除通知栏
		if(Config.autoCancel) {
			// Assignment replaces all flags instead of adding to them.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
	}

	public final void showDownloading(String soName) {
		RemoteViews contentView = notification.contentView;
		if (StringUtils.isEmpty(soName)) {
			soName = "应用";
		} else {
			soName = StringUtils.truncate(soName, 30);
		}

		if (progressViewIds[1] > 0)
			contentView.setTextViewText(progressViewIds[1], soName + "正在下载...");
	}
	
	//显示下载失败
	final void showFailed(String soName) {
		RemoteViews contentView = notification.contentView;

		Bundle bundle = new Bundle();
		bundle.putLong("notifactionId", notificationId);
		bundle.putString("url", url);
		
		Intent intent = new Intent(ERROR_CLICK_ACTION);
		intent.putExtras(bundle);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (StringUtils.isEmpty(soName)) {
			soName = "应用";
		} else {
			soName = StringUtils.truncate(soName, 30);
		}


		if (progressViewIds[1] > 0)
			contentView.setTextViewText(progressViewIds[1], soName + "下载失败!");
		notification.contentView.setOnClickPendingIntent(
		notification.contentView.getLayoutId(), pendingIntent);
		notification.contentIntent = pendingIntent;
	}

	/**
	 * 
	 * @param percent
	 *            0 - 100
	 */
	public final void updateProgress(final int percent, String soName) {
		// Before Honeycomb only the title text changes, to "name percent%", and the click intent
		// is left as it was.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (progressViewIds[1] > 0)
				notification.contentView.setTextViewText(progressViewIds[1],
						soName + " " + percent + "%");
			return;
		}
		RemoteViews contentView = notification.contentView;
		notification.contentView.setProgressBar(0x0102000D, 100, percent, false);
		// At 100 the done icon and HUNDRED_CLICK_ACTION are used; any other value keeps the
		// download icon and NO_FINISH_CLICK_ACTION.
		if (percent == 100) {
			
			notification.icon = android.R.drawable.stat_sys_download_done;

			Bundle bundle = new Bundle();
			bundle.putLong("notifactionId", notificationId);
			bundle.putString("url", url);
			
			Intent intent = new Intent(HUNDRED_CLICK_ACTION);
			intent.putExtras(bundle);
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.contentView.setOnClickPendingIntent(
					notification.contentView.getLayoutId(), pendingIntent);
			notification.contentIntent = pendingIntent;
			
			//下载完成之后自动消除通知栏
			if(Config.autoCancel) {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
		} else {
			notification.icon = android.R.drawable.stat_sys_download;

			Bundle bundle = new Bundle();
			bundle.putLong("notifactionId", notificationId);
			bundle.putString("url", url);
			
			Intent intent = new Intent(NO_FINISH_CLICK_ACTION);
			intent.putExtras(bundle);
			
			
			if (StringUtils.isEmpty(soName)) {
				soName = "应用";
			} else {
				soName = StringUtils.truncate(soName, 30);
			}


			if (progressViewIds[1] > 0)
				contentView.setTextViewText(progressViewIds[1], soName + "正在下载...");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setOnClickPendingIntent(
					notification.contentView.getLayoutId(), pendingIntent);
			notification.contentIntent = pendingIntent;
		}
	}

	public final Notification getNotification() {
		return this.notification;
	}

	/**
	 * Reads public int fields of the platform's internal R.id class by name. getInt ignores its
	 * argument for static fields. Names not found leave 0 in their slot.
	 */
	private static int[] findProgressViewIds() {
		Class<?> clazz = null;
		try {
			clazz = Class.forName("com.android.internal.R$id");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Field[] fields = clazz.getFields();
		int[] value = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		int i = 0;
		for (int k = fields.length; i < k; i++) {
			Field field = fields[i];
			String name = field.getName();

			int id = 0;
			try {
				id = field.getInt(name);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			if (name.equals("icon")) {
				value[0] = id;
			}
			if (name.equals("title")) {
				value[1] = id;
			}

			if (name.equals("text1")) {
				value[2] = id;
			}

			if (name.equals("text2")) {
				value[4] = id;
			}

			if (name.equals("info")) {
				value[5] = id;
			}

			if (name.equals("time")) {
				value[6] = id;
			}

			if (name.equals("progress")) {
				value[7] = id;
			}
		}
		return value;
	}

}
