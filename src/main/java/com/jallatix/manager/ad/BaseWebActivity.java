/*
 * Hosts a BrowserWebView from WebViewManager's registry inside a full-screen activity. onCreate
 * reads the operation type from the intent and acts only for "webview": it looks up the builder by
 * the "webview_id" extra, detaches its view from any old parent, sets the orientation from the
 * view's layer mode, and places the view in a new FrameLayout sized from its bounds.
 * onConfigurationChanged recomputes the same layout while the view still sits in that frame.
 * onPause and onBackPressed touch the view only in webview mode.
 */
package com.jallatix.manager.ad;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.jallatix.base.asau.AsauBaseActivityContent;
import com.jallatix.base.toolbar.BrowserWebView;

public abstract class BaseWebActivity extends AsauBaseActivityContent {

	public BaseWebActivity(Bundle bundle) {
		super(bundle);
	}

	public static final String EXTRA_OPERATION_TYPE = "operation_type";

	public static final String TYPE_WEBVIEW = "webview";

	protected String mOpType;

	protected String mWebViewId;
	protected BrowserWebView mWebView;

	protected FrameLayout mLayoutContent;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The no-title feature has to be requested before setContentView, which comes later in
		// this method; Android rejects feature requests once content has been added.
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_HARDWARE_ACCELERATED exists only from API 11 (Honeycomb), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// This is null when the extra is absent. The equals call below is made on the constant, so
		// null is handled, and any type other than "webview" leaves the activity without content
		// from this method.
		mOpType = getIntent().getStringExtra(EXTRA_OPERATION_TYPE);

		if (TYPE_WEBVIEW.equals(mOpType)) {
			mWebViewId = getIntent().getStringExtra("webview_id");

			// An id that is missing from the registry (never created, or already released)
			// finishes the activity before any content view is set.
			BrowserWebView.Builder item = WebViewManager.getEntry(mWebViewId);
			if (item == null) {
				finish();
				return;
			}

			mWebView = item.getView();
			mWebView.setActivity(getActivity());

			// A View may have only one parent. Without this detach, addView below would throw if
			// the view were still attached elsewhere, such as a dialog or an earlier activity.
			if (mWebView.getParent() != null)
				((ViewGroup) mWebView.getParent()).removeView(mWebView);

			// 1: portrait, 2: landscape, anything else: let the system decide
			switch (mWebView.getLayerMode()) {
			case 1: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}

			case 2: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}

			default: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			}
			}

			mLayoutContent = new FrameLayout(getActivity());
			setContentView(mLayoutContent);

			LayoutParams layoutPhone = null;

			// The bounds are used as-is in portrait. In other orientations width and height are
			// swapped and the margins kept. For example, rect (10,20)-(310,520) gives 300x500 at
			// left 10, top 20 in portrait, and 500x300 at the same margins in landscape.
			Rect rect = mWebView.getViewBounds();
			if (rect != null) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutPhone = new android.widget.FrameLayout.LayoutParams(
							rect.width(), rect.height());
					layoutPhone.leftMargin = rect.left;
					layoutPhone.topMargin = rect.top;
				} else {
					layoutPhone = new android.widget.FrameLayout.LayoutParams(
							rect.height(), rect.width());
					layoutPhone.leftMargin = rect.left;
					layoutPhone.topMargin = rect.top;
				}
			} else {
				// With no bounds the view fills the whole content frame with no margins.
				layoutPhone = new android.widget.FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}

			mLayoutContent.addView(mWebView, layoutPhone);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (mLayoutContent == null || mWebView == null)
			return;

		// The view may have been moved to another parent since onCreate; only the copy inside this
		// activity's frame is resized.
		if (!mLayoutContent.equals(mWebView.getParent()))
			return;

		Rect rect = mWebView.getViewBounds();

		// The cast holds because onCreate added the view with FrameLayout.LayoutParams.
		LayoutParams layoutParams = (LayoutParams) mWebView.getLayoutParams();
		if (rect != null) {
			// The new configuration's orientation decides here, with the same width/height swap
			// rule as in onCreate.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutParams.width = rect.width();
				layoutParams.height = rect.height();
				layoutParams.leftMargin = rect.left;
				layoutParams.topMargin = rect.top;
			} else {
				layoutParams.width = rect.height();
				layoutParams.height = rect.width();
				layoutParams.leftMargin = rect.left;
				layoutParams.topMargin = rect.top;
			}
		} else {
			layoutParams.width = LayoutParams.FILL_PARENT;
			layoutParams.height = LayoutParams.FILL_PARENT;
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
		}

		mLayoutContent.updateViewLayout(mWebView, layoutParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Any full-screen custom view shown through the chrome client is hidden before the
		// activity pauses.
		if (TYPE_WEBVIEW.equals(mOpType) && mWebView != null) {
			mWebView.getChromeClient().onHideCustomView();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history. When no history is left in webview mode, the
		// registry entry keyed by the initial url is released and super is not called. In any
		// other case the default back handling runs.
		if (TYPE_WEBVIEW.equals(mOpType) && mWebView != null
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		} else if (mWebView != null && TYPE_WEBVIEW.equals(mOpType)) {
			WebViewManager.release(mWebView.getInitialUrl());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
