package com.jallatix.manager.job;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The M0 track: its values go as a JSON body to the tracking endpoint, saved for a resend when the
 * endpoint cannot be reached.
 */
public final class TrackParams {
	static final String TRACK_URL = "http://track.metrics.example/trc/sdk/x.gif";

	private final JSONObject values = new JSONObject();

	public final void put(String key, Object value) {
		try {
			values.put(key, value);
		} catch (JSONException e) {
			// JSONObject.put rejects non-finite numbers such as NaN. That surfaces here as an
			// unchecked error.
			throw new IllegalArgumentException(e);
		}
	}

	public final void send() {
		// One retry. If it still cannot get through, the body is saved for a resend.
		new PostRequest(TRACK_URL, values.toString(), 1, true).enqueue();
	}
}
