package demo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.Ration;
import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixAdBannerListener;
import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.JallaTixAdNativeFactory;
import com.jallatix.android.JallaTixAdNativeFactoryListener;
import com.jallatix.android.JallaTixAdPoster;
import com.jallatix.android.JallaTixAdPosterListener;
import com.jallatix.android.JallaTixAdSplash;
import com.jallatix.android.JallaTixAdSplashListener;
import com.jallatix.android.JallaTixManager;

/**
 * A host app: inits the SDK, creates a splash, shows a banner, a poster once it is ready and native ads, then runs
 * both mediation adapters. Requests are spaced, since the SDK refuses two within 500 ms.
 */
public class DemoActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinearLayout layout;

	static void log(String message) {
		System.out.println("[app] " + message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		JallaTixManager.getInstance().initJallaTixManager(this, "demo-pid");

		JallaTixAdSplash splash = new JallaTixAdSplash(this, "slot-splash", layout, (byte) 0);
		splash.setJallaTixAdSplashListener(new JallaTixAdSplashListener() {
			public void onJallaTixSplashShow() { log("splash shown"); }
			public void onJallaTixSplashClose() { log("splash closed"); }
			public void onJallaTixSplashError(String message) { log("splash error " + message); }
		});

		JallaTixAdBanner banner = new JallaTixAdBanner(this, "slot-banner");
		banner.setJallaTixAdBannerListener(new JallaTixAdBannerListener() {
			public void onJallaTixBannerShow(JallaTixAdBanner b) { log("banner shown"); }
			public void onJallaTixBannerError(JallaTixAdBanner b, String message) { log("banner error " + message); }
			public void onJallaTixBannerClick(JallaTixAdBanner b) { log("banner clicked"); }
			public void onJallaTixBannerSuccess(JallaTixAdBanner b) { log("banner loaded"); }
		});
		layout.addView(banner);
		handler.postDelayed(this::loadPoster, 600);
		handler.postDelayed(this::loadNatives, 1200);
		handler.postDelayed(() -> runAdapter("6_native", "slot-native"), 1800);
		handler.postDelayed(() -> runAdapter("6_instl", "slot-poster"), 2400);
	}

	private void loadPoster() {
		final JallaTixAdPoster poster = new JallaTixAdPoster(this, "slot-poster", 0);
		poster.setJallaTixAdPosterListener(new JallaTixAdPosterListener() {
			public void onJallaTixPosterPreShow() { log("poster ready, showing it"); poster.show(); }
			public void onJallaTixPosterClick() { log("poster clicked"); }
			public void onJallaTixPosterError(String message) { log("poster error " + message); }
			public void onJallaTixPosterClose() { log("poster closed"); }
		});
	}

	private void loadNatives() {
		JallaTixAdNativeFactory factory = new JallaTixAdNativeFactory(this, "slot-native", getResources().getDisplayMetrics().widthPixels, 0);
		factory.setJallaTixAdNativeGroupListener(new JallaTixAdNativeFactoryListener() {
			public void onJallaTixNativeGroupLoadSuccess(JallaTixAdNativeFactory f) {
				for (JallaTixAdNative ad : f.getAdNatives()) {
					log("native ad '" + ad.getTitle() + "' " + ad.getAdWidth() + "x" + ad.getAdHeight());
					layout.addView(ad);
				}
			}
			public void onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory f) { log("native ads loaded"); }
			public void onJallaTixNativeGroupError(JallaTixAdNativeFactory f, String message) { log("native error " + message); }
		});
		factory.LoadAds(2);
	}

	/** The mediation SDK's part: loads the adapters and starts the one of this type. */
	private void runAdapter(String type, String slotToken) {
		AdapterRegistry registry = new AdapterRegistry();
		com.galribex.natives.adapters.JallaTixAdapter.load(registry);
		com.galribex.screen.interstitial.adapters.JallaTixAdapter.load(registry);
		Ration ration = new Ration();
		ration.rationKey = type;
		ration.adSlotId = slotToken;
		ration.key2 = "demo-pid";
		AdViewManager.setAdRationContext(type, this);
		try {
			AdViewAdapter adapter = (AdViewAdapter) registry.get(type).getDeclaredConstructor().newInstance();
			adapter.initAdapter(this, new AdViewManager(), ration);
			adapter.handle();
			handler.postDelayed(() -> adapter.showInstl(this), 1500);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
