package com.jallatix.base.asau;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * An Activity whose behaviour lives in a content object (initContent): it forwards its lifecycle to
 * the content and runs its own Activity method for each code the content sends back.
 */
public abstract class AsauBaseActivity extends Activity {
	private AsauBaseActivityContent content;

	public abstract Object initContent(Bundle bundle);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		content = (AsauBaseActivityContent) initContent(getIntent().getExtras());
		content.attach(this);
		content.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		content.onResume();
	}

	@Override
	protected void onPause() {
		content.onPause();
	}

	@Override
	protected void onDestroy() {
		content.onDestroy();
	}

	@Override
	public void onBackPressed() {
		content.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		content.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		content.onActivityResult(requestCode, resultCode, data);
	}

	/** Runs the Activity's own method for a code that the content sends. */
	final Object invokeSuper(int code, Object[] args) {
		switch (code) {
		case 10:
			super.onCreate((Bundle) args[0]);
			return null;
		case 30:
			super.onResume();
			return null;
		case 40:
			super.onPause();
			return null;
		case 60:
			super.onDestroy();
			return null;
		case 120:
			finish();
			return null;
		case 265:
			setRequestedOrientation((Integer) args[0]);
			return null;
		case 320:
			setContentView((View) args[0]);
			return null;
		case 575:
			super.onConfigurationChanged((Configuration) args[0]);
			return null;
		case 585:
			super.onBackPressed();
			return null;
		case 615:
			super.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
			return null;
		case 690:
			return getWindow();
		case 725:
			return getIntent();
		default:
			throw new UnsupportedOperationException("method code " + code);
		}
	}
}
