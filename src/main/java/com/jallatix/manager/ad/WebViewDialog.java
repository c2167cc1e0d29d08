/*
 * Shows a BrowserWebView filling a themed dialog. onCreate detaches the view from any old parent,
 * puts it in a full-size FrameLayout, and registers a configuration-change receiver on the
 * application context that resets the view to fill the frame. dismiss unregisters that receiver.
 * The back key is passed to a listener instead of Dialog's default handling.
 */
package com.jallatix.manager.ad;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.jallatix.base.toolbar.BrowserWebView;

public final class WebViewDialog extends Dialog {

	private WebView webView;
	private BackPressListener listener;

	public WebViewDialog(Context context, BrowserWebView view, int themeId, BackPressListener listener) {
		super(context, themeId);
		this.webView = view;
		this.listener = listener;
	}
	
	private FrameLayout layout;

	@Override
	protected final void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		
		if (webView.getParent() != null)
			((ViewGroup) webView.getParent()).removeView(webView);

		LayoutParams layoutPhone = null;
		layoutPhone = new android.widget.FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutPhone.leftMargin = 0;
		layoutPhone.topMargin = 0;
		layout = new FrameLayout(getContext());
		setContentView(layout);
		if (webView.getParent() != null)
			((ViewGroup) webView.getParent()).removeView(webView);
		layout.addView(webView, layoutPhone);
		// The receiver is registered on the application context, so it is not tied to the dialog's
		// context; dismiss is its matching unregister.
		getContext().getApplicationContext().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

	}

	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (layout == null || webView == null)
				return;
			// The reset is skipped once the view has moved to another parent. That also keeps the
			// FrameLayout.LayoutParams cast below valid.
			if (!layout.equals(webView.getParent()))
				return;
			LayoutParams layoutParams = (LayoutParams) webView
					.getLayoutParams();

			layoutParams.width = LayoutParams.FILL_PARENT;
			layoutParams.height = LayoutParams.FILL_PARENT;
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;

			layout.updateViewLayout(webView, layoutParams);
		}
	};
	
	@Override
	public final void dismiss() {

		super.dismiss();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example on dismiss without onCreate or on a second dismiss; the catch ignores that.
		try {
			getContext().getApplicationContext().unregisterReceiver(configReceiver);
		} catch (Exception e) {
		}
	}
	
	/**
	 * This replaces Dialog's back handling, so back never dismisses the dialog on its own; with a
	 * null listener back does nothing.
	 */
	public final void onBackPressed() {
		if (listener != null)
			listener.onBack();
	}
	
	public interface BackPressListener {
		void onBack();
	}

}
