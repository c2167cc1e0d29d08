/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 */
package com.galribex.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Holds the host's context per slot key and records what the adapters report. */
public class AdViewManager {
	private static final HashMap<String, Context> contexts = new HashMap<String, Context>();

	/** Reported events, such as "onAdReturned:key", in order. */
	public final List<String> events = new ArrayList<String>();
	/** The native ads of the last onAdReturned. */
	public List<?> nativeAds;

	public static void setAdRationContext(String key, Context context) {
		contexts.put(key, context);
	}

	public static Context getAdRationContext(String key) {
		return contexts.get(key);
	}

	public void report(String event, String key) {
		events.add(event + ":" + key);
		System.out.println("[mediation] " + event + " " + key);
	}
}
