/*
 * A lazily created singleton manager that records the app's internal files directory and the
 * external storage root in init, then builds directory paths from them. Every path ends with "/".
 * Before init runs the roots are null, so the paths start with "null".
 */
package com.jallatix.manager.cache2;

import android.os.Environment;

import com.jallatix.manager.BaseManager;

public final class AppStorage extends BaseManager {

	private static AppStorage instance = null;

	private AppStorage() {

	}

	private static final Object lock = new Object();

	/**
	 * Creation is checked twice around the lock, so concurrent first calls still share one
	 * instance.
	 */
	public static AppStorage getInstance() {

		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new AppStorage();
			}
		}

		if (instance != null)
			return instance;
		else
			return null;
	}
	
	private static String coreRoot = null;
	private static String externalRoot = null;

	@Override
	protected final void init() {
		// hostContext is inherited from BaseManager. For example, a root of "/data/data/pkg/files"
		// makes getCoreCacheDir return "/data/data/pkg/files/MSageCore/Cache/".
		coreRoot = hostContext.getFilesDir().getAbsolutePath();
		externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getCoreDir() {
		return coreRoot + "/MSageCore" + "/";
	}
	
	private static String getExternalCoreDir() {
		return externalRoot + "/MSageCore" + "/";
	}
	
	public static String getTrackDir() {
		return coreRoot + "/Track" + "/";
	}
	
	/**
	 * 广告外存路径
	 */
	public final String getExternalCacheDir() {
		return getExternalCoreDir() + "Cache/";
	}
	
	/**
	 * 广告内存路径
	 */
	public final String getCoreCacheDir() {
		return getCoreDir() + "Cache/";
	}
	
	/**
	 * 下载路径
	 */
	public final String getDownloadDir() {
		return getExternalCoreDir() + "dl/";
	}

}
