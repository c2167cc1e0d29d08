/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 * Only the members the adapters call, plus what a host needs to use them.
 */
package com.galribex;

import java.util.HashMap;

/** Adapter classes by network key, such as "6_native". */
public class AdapterRegistry {
	private final HashMap<String, Class<?>> adapters = new HashMap<String, Class<?>>();

	public void register(String key, Class<?> adapterClass) {
		adapters.put(key, adapterClass);
	}

	public Class<?> get(String key) {
		return adapters.get(key);
	}
}
