/*
 * Fills a URL template with the caller's values and the device parameters, then queues the result
 * as a GET request with no callback. For URLs containing "vcode", when the map holds "sltkn", it
 * first adds a "vcode" signature. The signature is the MD5 hex of sltkn, the device uid, token and
 * the literal "uid". The constructor schedules a single run after a delay of 15 with a one-day
 * period.
 */
package com.jallatix.manager.job;

import com.jallatix.base.task.ScheduledTask;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public final class SignedSender extends ScheduledTask {
	public SignedSender() {
		this.initialDelay = 15;
		this.period = 1000 * 60 * 60 * 24; // one day
		this.repeatCount = 1;
	}

	public static void send(String url, HashMap<String, Object> hashMap) {
		if (url.contains("vcode")) {
			if (hashMap.containsKey("sltkn")) {
				// Once "sltkn" is present, "token" must also be non-null, because its toString
				// would otherwise throw.
				hashMap.put(
						"vcode",
						md5Hex(hashMap.get("sltkn").toString()
								+ DeviceInfoManager.getInstance().getParam(
										"uid")
								+ hashMap.get("token").toString() + "uid"));
			}
		}
		RequestManager.getInstance().enqueue(
				BaseTemplate.fillPlaceholders(url, hashMap, DeviceInfoManager.getInstance()
						.getParams(), true), null, true);

	}

	private static String md5Hex(String string) {
		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		byte[] hash;
		try {
			hash = digester.digest(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// The padding makes each byte produce two digits, so 0x0A becomes "0a". A 16-byte
			// digest always yields 32 characters.
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}
}
