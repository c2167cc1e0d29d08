/*
 * Replays tracking requests that were saved as files in the storage track directory, then removes
 * each one once the server accepts it. Each run compares every file's age with one timestamp and
 * deletes files older than three days without sending them. A name containing "_get.dat" holds a
 * URL, which is sent as a GET. A name containing "_post.dat" holds a body, which is posted to a
 * fixed endpoint. A file is deleted only on success, so failed sends stay on disk for the next
 * run.
 */
package com.jallatix.manager.job;

import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.file.FileUtils;
import com.jallatix.base.task.ScheduledTask;
import com.jallatix.manager.cache2.AppStorage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class CachedRequestTask extends ScheduledTask {

	public CachedRequestTask() {
		this.initialDelay = 30;
		this.repeatCount = 1;
	}

	@Override
	public void run() {
		final File cache = new File(AppStorage.getInstance().getTrackDir());
		// Read once so that every file is measured against the same moment.
		long lastModify = System.currentTimeMillis();
		// 检查cache文件夹中缓存的请求文件
		if (cache.exists() && cache.isDirectory()) {
			final File[] files = cache.listFiles();
			for (final File datFile : files) {
				// The limit is 259,200,000 ms and fits in an int. A file modified four days ago is
				// 345,600,000 ms old, so it is deleted.
				if ((lastModify - datFile.lastModified()) > 1000 * 60 * 60 * 24 * 3) {
					// last modified time over 3 days
					datFile.delete();
					continue;
				}
				String fileName = datFile.getName();
				if (fileName.contains("_get.dat")) {
					try {
						RequestManager.getInstance().enqueueRetry(
								FileUtils.readFile(datFile),
								new DownloadCallback() {
									@Override
									public void onSuccess(HttpRequest request,
											JSONObject json) {
										// Deleting only here keeps failed or rejected requests for
										// a later retry.
										FileUtils
												.deleteRecursively(datFile);
									}

									@Override
									public void onFailure(HttpRequest request,
											Exception e, String response) {
									}

									@Override
									public void onBadResponse(
											HttpRequest request, int code,
											HttpURLConnection conn) {
									}
								}, 0, false);
					} catch (IOException e) {
						// A file that cannot be read is left untouched and retried on the next
						// run.
						e.printStackTrace();
					}
				} else if (fileName.contains("_post.dat")) {
					try {
						RequestManager.getInstance().post(
								"http://track.metrics.example/trc/sdk/x.gif",
								FileUtils.readFile(datFile),
								new DownloadCallback() {

									@Override
									public void onSuccess(HttpRequest request,
											JSONObject json) {
										FileUtils
												.deleteRecursively(datFile);
									}

									@Override
									public void onFailure(HttpRequest request,
											Exception e, String response) {
									}

									@Override
									public void onBadResponse(
											HttpRequest request, int code,
											HttpURLConnection conn) {
									}
								}, 0, false);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
