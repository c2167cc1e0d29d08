/*
 * Computes lowercase hex MD5 digests of files and reads the hash of an APK archive's first
 * signature. File digests all go through the one MessageDigest created in the static block, and
 * toHex turns the raw digest bytes into text.
 */
package com.jallatix.base.security;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.jallatix.base.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要相关
 */
public final class DigestUtil {
	
	/**
	 * Maps each 4-bit value from 0 to 15 to its lowercase hex character.
	 */
	protected static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	protected static MessageDigest messageDigest = null;
	
	static {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws IOException when the file cannot be opened or read.
	 */
	public static String getFileMd5(String file) throws IOException {
		return digestFile(new File(file));
	}
	
	// One digest serves every call, so calls take turns and each starts from a clean state.
	private static synchronized String digestFile(File f) throws IOException {
		InputStream fis;
		messageDigest.reset();
		fis = new FileInputStream(f);
		DigestInputStream dis = new DigestInputStream(fis, messageDigest);
		try {
			/* Process the bytes */
			byte[] buffer = new byte[256*1024];

			while (dis.read(buffer) > 0);

			// The stream has fed every byte read into the shared digest; digest() below finishes
			// the hash and also resets the digest.
			messageDigest = dis.getMessageDigest();
		} finally {
			/* Close the input stream */
			dis.close();
			fis.close();
		}
		byte[] digest = messageDigest.digest();
		return toHex(digest, 0, digest.length);
	}
	
	/**
	 * Writes two characters per byte, high nibble first, and masking with 0xf0 and 0x0f drops the
	 * sign extension: (byte)0xA7, which is -89, becomes 'a' then '7'.
	 */
	private static String toHex(byte[] data, int start, int len) {
		StringBuffer sb = new StringBuffer(2 * len);
		for (int i = start, n = start + len; i < n; i++) {
			char c0 = hexDigits[(data[i] & 0xf0) >> 4];
			char c1 = hexDigits[(data[i] & 0x0f)];
			sb.append(c0);
			sb.append(c1);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the hashCode of the first signature read from the archive, or 0 when no package info
	 * or no signatures come back; the 0 result does not tell these cases apart.
	 */
	public static int getSignatureHash(String apkFilePath){
		PackageManager pm = AppContext.getContext().getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
		if(packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
			Signature[] signatures = packageInfo.signatures;
			return signatures[0].hashCode();
		}
		return 0;
	}
}
