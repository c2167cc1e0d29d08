/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 */
package com.galribex.util.obj;

/** One network's share of a mediated slot: its key, the network's slot id and app key. */
public class Ration {
	public String rationKey;
	public String adSlotId;
	public String key2;
}
