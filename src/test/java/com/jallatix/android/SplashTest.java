package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashReportsNoAdsAfterTwoSeconds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		JallaTixAdSplash splash = new JallaTixAdSplash(activity, "slot-splash", new View(activity), (byte) 0);
		splash.setJallaTixAdSplashListener(new JallaTixAdSplashListener() {
			public void onJallaTixSplashShow() {
				events.add("show");
			}

			public void onJallaTixSplashClose() {
				events.add("close");
			}

			public void onJallaTixSplashError(String message) {
				events.add("error " + message);
			}
		});

		// At 1900 ms nothing may have been reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals("[]", events.toString());
		// These 100 ms reach 2 s. Exactly one error event must arrive then, with no show or close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[error no ads]", events.toString());
	}
}
