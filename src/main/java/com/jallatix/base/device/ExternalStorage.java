/*
 * Reports whether external storage is mounted: only the MEDIA_MOUNTED state gives true, and every
 * other state gives false.
 */
package com.jallatix.base.device;

import android.os.Environment;

public final class ExternalStorage {
	public static boolean isExternalStorageMounted() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return mExternalStorageAvailable;
	}
}
