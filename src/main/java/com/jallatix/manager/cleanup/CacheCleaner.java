/*
 * Scheduled task that deletes cache files older than three days, recursing into subfolders of the
 * external cache directory and the core cache directory. The external one is cleaned only when
 * external storage is mounted and its root is writable.
 */
package com.jallatix.manager.cleanup;

import android.os.Environment;

import com.jallatix.base.task.ScheduledTask;
import com.jallatix.manager.cache2.AppStorage;

import java.io.File;

public final class CacheCleaner extends ScheduledTask {
	private long maxAgeMillis;
	public CacheCleaner() {
		initialDelay = 60L;
		repeatCount = 1;
		// 3 days = 3 × 24 × 3600 × 1000 = 259,200,000 ms; the L suffix makes the final product a
		// long.
		maxAgeMillis = 3 * 24 * 3600 * 1000L;
	}

	@Override
	public final void run() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			if(file.canWrite()){
				deleteExpiredFiles(new File(AppStorage.getInstance().getExternalCacheDir()), System.currentTimeMillis());
			}
		}
		deleteExpiredFiles(new File(AppStorage.getInstance().getCoreCacheDir()), System.currentTimeMillis());
		// Runs after cleanup so the base task's own run logic follows the deletions.
		super.run();
	}

	/**
	 * Files whose age is at least maxAgeMillis are deleted; directories are recursed into but
	 * never removed themselves.
	 */
	private void deleteExpiredFiles(File folder, long currentTimestamp) {
		if (!folder.exists())
			return;

		File[] files;
		if ((files = folder.listFiles()) != null && files.length > 0) {
			for (File file : files) {
				if (file.isFile() && (currentTimestamp - file.lastModified() >= maxAgeMillis))
					file.delete();
				else if (file.isDirectory())
					this.deleteExpiredFiles(file, currentTimestamp);
			}
		}
	}
}
