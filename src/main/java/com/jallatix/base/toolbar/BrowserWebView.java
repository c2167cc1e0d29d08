/*
 * An embedded WebView that adds its own progress bar and toolbar as child views and keeps them
 * pinned to the visible area while the page scrolls. Toolbar taps become actions: navigation,
 * opening the page in an external browser, sharing, or closing. The nested Builder stores bounds,
 * content size, listeners, toolbar items and an initial URL before any view exists. build()
 * creates the view, applies the stored settings to it and only then loads the URL; setters called
 * after build() forward straight to the view. close() tears the view down and, for the activity
 * types, finishes the activity given through setActivity.
 */
package com.jallatix.base.toolbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jallatix.base.DebugConfig;

public final class BrowserWebView extends WebView {
	/**
	 * Held as Object, but Builder.close casts it to Activity for TYPE_ACTIVITY_WEB and
	 * TYPE_ACTIVITY_ALL, so for those types it must be an Activity or null.
	 */
	protected Object activity;
	private CloseHandler closeHandler;
	protected ProgressBar progressBar;
	protected ToolBar toolBar;
	/**
	 * Read only in drawChild, when a child with id 888888 is drawn; nothing in this class creates
	 * or adds it.
	 */
	protected Button actionButton;

	public final void setCloseHandler(CloseHandler closeHandler) {
		this.closeHandler = closeHandler;
	}

	/**
	 * Stores the URL and type but loads nothing; loading happens through Builder.setInitialUrl.
	 * From API 19 on, remote content debugging follows DebugConfig.ErrorLogger.enabled.
	 */
	public BrowserWebView(Context context, String url, int type) {
		super(context);
		this.initialUrl = url;
		this.type = type;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.setWebContentsDebuggingEnabled(DebugConfig.ErrorLogger.enabled);
		}

		final WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		{ // 数据库缓存
			// One private app directory backs both the database store and the geolocation store,
			// so both persist under the same path.
			String databasePath = this.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
			settings.setDatabasePath(databasePath);
			settings.setGeolocationDatabasePath(databasePath);
		}
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		WebSettingsHelper.configure(settings);
		WebSettingsHelper.configure(settings, true);
		this.setAnimationCacheEnabled(true);
		this.setHorizontalScrollBarEnabled(true);
		this.setVerticalScrollBarEnabled(true);
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setInitialScale(100);
		// Both clients go through the overridden setters below, which keep references so
		// getChromeClient can return them later.
		this.setWebChromeClient(new BrowserChromeClient());
		this.setWebViewClient(new BrowserWebViewClient());
		// Starts fully transparent; Builder.build later overwrites this with its stored background
		// colour.
		this.setBackgroundColor(Color.parseColor("#00000000"));

		// Removes script interfaces that some WebView builds register by default, so page script
		// cannot call into them.
		this.removeJavascriptInterface("searchBoxJavaBridge_");
		this.removeJavascriptInterface("accessibility");
		this.removeJavascriptInterface("accessibilityTraversal");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		}
	}

	protected WebChromeClient chromeClient;

	@Override
	public final void setWebChromeClient(WebChromeClient client) {
		this.chromeClient = client;
		super.setWebChromeClient(client);
	}

	protected WebViewClient viewClient;

	@Override
	public final void setWebViewClient(WebViewClient client) {
		this.viewClient = client;
		super.setWebViewClient(client);
	}

	public final WebChromeClient getChromeClient() {
		return this.chromeClient;
	}

	protected int type = Builder.TYPE_SERVICE;

	public final int getType() {
		return this.type;
	}

	public final void setActivity(Object activity) {
		this.activity = activity;
	}

	public final Object getActivity() {
		return this.activity;
	}

	protected String initialUrl;

	public final String getInitialUrl() {
		return this.initialUrl;
	}

	/**
	 * The default 3 falls into the default branch of setScrollMode, matching the constructor's
	 * choice of both scroll bars.
	 */
	protected int scrollMode = 3;

	/**
	 * 0 hides both bars, 1 shows only the horizontal bar, 2 shows only the vertical bar, and any
	 * other value shows both.
	 */
	public final void setScrollMode(int scrollMode) {
		this.scrollMode = scrollMode;

		switch (scrollMode) {
			case 0:
				this.setHorizontalScrollBarEnabled(false);
				this.setVerticalScrollBarEnabled(false);
				break;
			case 1:
				this.setVerticalScrollBarEnabled(false);
				this.setHorizontalScrollBarEnabled(true);
				break;
			case 2:
				this.setVerticalScrollBarEnabled(true);
				this.setHorizontalScrollBarEnabled(false);
				break;
			default:
				this.setHorizontalScrollBarEnabled(true);
				this.setVerticalScrollBarEnabled(true);
				break;
		}
	}

	private PageListener pageListener;

	public final void setPageListener(PageListener l) {
		this.pageListener = l;
	}

	/**
	 * The webView and url arguments are not passed on; the listener only learns that a page
	 * finished. BrowserWebViewClient.onPageFinished calls this.
	 */
	public final void notifyPageFinished(WebView webView, String url) {
		if (this.pageListener != null) {
			this.pageListener.onFinished();
		}
	}

	public final void notifyBridgeCall(String method, String jsonString) {
		if (this.pageListener != null) {
			this.pageListener.onBridgeCall(method, jsonString);
		}
	}

	protected int layerMode = BrowserWebView.LAYER_MODE_DIRECT;

	public final void setLayerMode(int mode) {
		if (this.layerMode != mode) {
			this.layerMode = mode;
		}
	}

	public final int getLayerMode() {
		return this.layerMode;
	}

	protected Rect contentBounds = new Rect();

	/**
	 * Always anchors the rectangle at 0,0; for example setContentSize(800, 1200) gives right 800
	 * and bottom 1200.
	 */
	public final void setContentSize(int width, int height) {
		this.contentBounds.top = this.contentBounds.left = 0;
		this.contentBounds.right = width;
		this.contentBounds.bottom = height;
	}

	protected Rect viewBounds = new Rect();

	/**
	 * Takes top before left. Does nothing when the bounds are unchanged. Under an AbsoluteLayout
	 * both position and size go into the params; other params get only the size, because generic
	 * params carry no position. Example: (10, 20, 300, 400) stores left 20, top 10, right 320,
	 * bottom 410. Params are changed in place, so the new bounds show when the parent next lays
	 * out.
	 */
	public final void setViewBounds(int top, int left, int width, int height) {
		if (this.viewBounds.left != left || this.viewBounds.top != top || this.viewBounds.width() != width
				|| this.viewBounds.height() != height) {

			this.viewBounds.left = left;
			this.viewBounds.top = top;
			this.viewBounds.right = left + width;
			this.viewBounds.bottom = top + height;

			if (this.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
				if (params != null) {
					params.width = (int) width;
					params.height = (int) height;
					params.x = (int) left;
					params.y = (int) top;
				}
			} else {
				ViewGroup.LayoutParams params = this.getLayoutParams();
				if (params != null) {
					params.width = (int) width;
					params.height = (int) height;
				}
			}
		}
	}

	/**
	 * Returns the live Rect, so a caller that changes it changes this view's stored bounds.
	 */
	public final Rect getViewBounds() {
		return this.viewBounds;
	}

	/**
	 * The bar is created once and reused on later true calls; false removes it and drops the
	 * reference so the next true makes a new one. It is 8dp tall with -2dp horizontal padding,
	 * e.g. at density 2 that is 16px tall with -4px padding. Id 888887 lets drawChild recognise
	 * it.
	 */
	public final void setProgressBarVisible(boolean visible) {
		if (visible && this.progressBar == null) {
			this.progressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
			DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
			int offset = Math.round(-2 * dm.density);
			int height = Math.round(8 * dm.density);
			this.progressBar.setId(888887);
			this.progressBar.setPadding(offset, 0, offset, 0);
			this.addView(this.progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		} else if (!visible) {
			if (this.progressBar != null) {
				this.removeView(this.progressBar);
				this.progressBar = null;
			}
		}
	}

	/**
	 * Null or empty items remove the toolbar from the view but keep the instance. Otherwise the
	 * toolbar is created once, with its listener and 10dp padding, then placed at 0,0 across the
	 * full width. It is updated in place if already attached, or added if not.
	 */
	public final void setToolbarItems(String[] items) {
		if (items == null || items.length <= 0) {
			this.removeView(BrowserWebView.this.toolBar);
		} else {
			if (toolBar == null) {
				this.toolBar = new ToolBar(this.getContext());
				this.toolBar.setId(888889);
				this.toolBar.setListener(new ToolBar.ToolBarListener() {

					@Override
					public void onAction(String action) {
						if ("browser".equals(action)) {
							String url = BrowserWebView.this.getUrl();
							if (!TextUtils.isEmpty(url)) {
								if (!url.contains("http://") && !url.contains("https://")) {
									url = "http://" + url;
								}

								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Required because getContext() may not be an Activity, and
								// starting an activity from a non-Activity context needs a new
								// task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(uri);
								intent.setComponent(new ComponentName("com.android.browser",
										"com.android.browser.BrowserActivity"));
								try {
									BrowserWebView.this.getContext().startActivity(intent);
								} catch (ActivityNotFoundException e1) {
									try {
										intent.setComponent(null);
										BrowserWebView.this.getContext().startActivity(intent);
									} catch (ActivityNotFoundException e2) {
									}
								}
							}
						} else if ("close".equals(action)) {
							// Passes the URL the view was created with, not the page currently
							// shown.
							if (BrowserWebView.this.closeHandler != null) {
								BrowserWebView.this.closeHandler.onClose(BrowserWebView.this.initialUrl);
							}
						} else if ("next".equals(action)) {
							if (BrowserWebView.this.canGoForward()) {
								BrowserWebView.this.goForward();
							}
						} else if ("previous".equals(action)) {
							if (BrowserWebView.this.canGoBack()) {
								BrowserWebView.this.goBack();
							}
						} else if ("refresh".equals(action)) {
							BrowserWebView.this.reload();
						} else if ("share".equals(action)) {
							// Shares the current URL as plain text through a chooser; if no app
							// can take it, the exception is ignored.
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, BrowserWebView.this.getUrl());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								BrowserWebView.this.getContext().startActivity(
										Intent.createChooser(intent, "\u9352\u55d5\u97e9"));
							} catch (ActivityNotFoundException e) {
							}
						} else if ("switch".equals(action)) {

						}
					}
				});
				int margin = (int) (10 * this.getResources().getDisplayMetrics().density);
				this.toolBar.setPadding(margin, margin, margin, margin);
			}

			// On first use the toolbar has no params, so new AbsoluteLayout params are made; on
			// later calls the existing ones are reset in place.
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.toolBar.getLayoutParams();
			if (params != null) {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.x = 0;
				params.y = 0;
			} else {
				params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
			}
			if (this.toolBar.getParent() != null) {
				this.updateViewLayout(this.toolBar, params);
			} else {
				this.addView(this.toolBar, params);
			}
		}

		// Runs on both branches, so after removal the kept toolbar also receives the null or empty
		// items.
		if (this.toolBar != null) {
			this.toolBar.setButtons(items);
		}
	}

	protected Rect tempRect = new Rect();

	// Keeps the overlay children pinned to the visible area while the page scrolls
	@Override
	protected final boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Each offset is the scroll position minus the child's current edge, so afterwards the
		// child's left and top equal scrollX and scrollY. For example, scrollY 500 with top 0
		// moves the child down by 500. Children with other ids draw unchanged.
		switch (child.getId()) {
			case 888887:
				this.progressBar.offsetLeftAndRight(this.getScrollX() - this.progressBar.getLeft());
				this.progressBar.offsetTopAndBottom(this.getScrollY() - this.progressBar.getTop());
				break;
			case 888888:
				this.actionButton.offsetLeftAndRight(this.getScrollX() - this.actionButton.getLeft());
				this.actionButton.offsetTopAndBottom(this.getScrollY() - this.actionButton.getTop());
				break;
			case 888889:
				this.toolBar.offsetLeftAndRight(this.getScrollX() - this.toolBar.getLeft());
				this.toolBar.offsetTopAndBottom(this.getScrollY() - this.toolBar.getTop());
				break;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requests a redraw on every measure pass.
		this.invalidate();

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static final int LAYER_MODE_DIRECT = 0;

	/**
	 * Settings given before build() are stored and applied there; setters called after build()
	 * also push to the live view.
	 */
	public static final class Builder {
		public static final int TYPE_SERVICE = 0;

		public static final int TYPE_ACTIVITY_WEB = 1;

		public static final int TYPE_ACTIVITY_ALL = 3;

		private BrowserWebView view;

		public final BrowserWebView getView() {
			return this.view;
		}

		/**
		 * TYPE_SERVICE views are stopped, destroyed and dropped right away. For the activity types
		 * this happens only while the stored activity is non-null and not finishing, and then the
		 * activity is finished; otherwise the view is kept. Other type values, such as 2, do
		 * nothing.
		 */
		public final void close() {
			if (this.view != null) {
				switch (this.view.getType()) {
					case Builder.TYPE_SERVICE:
						this.view.stopLoading();
						this.view.destroy();
						this.view = null;
						break;
					case Builder.TYPE_ACTIVITY_ALL:
					case Builder.TYPE_ACTIVITY_WEB:
						Activity activity = (Activity) this.view.getActivity();
						if (activity != null && !activity.isFinishing()) {
							this.view.stopLoading();
							this.view.destroy();
							this.view = null;
							activity.finish();
						}
						break;
				}
			}
		}

		private int type;

		public Builder(String url, int type) {
			this.url = url;
			this.type = type;
		}

		private Rect viewBounds = new Rect();

		public final Builder setViewBounds(int top, int left, int width, int height) {
			if (this.viewBounds.left != 0 || this.viewBounds.top != 0 || this.viewBounds.width() != width
					|| this.viewBounds.height() != height) {

				this.viewBounds.left = 0;
				this.viewBounds.top = 0;
				this.viewBounds.right = width;
				this.viewBounds.bottom = height;

				if (this.view != null) {
					this.view.setViewBounds(this.viewBounds.top, this.viewBounds.left, this.viewBounds.width(),
							this.viewBounds.height());
				}
			}
			return this;
		}

		private Rect spareRect = new Rect();
		private Rect contentBounds = new Rect();

		/**
		 * Forwards only when the size differs from the stored one; starting from the empty rect,
		 * setContentSize(0, 0) changes nothing.
		 */
		public final void setContentSize(int width, int height) {
			if (width != this.contentBounds.width() || height != this.contentBounds.height()) {
				this.contentBounds.top = this.contentBounds.left = 0;
				this.contentBounds.right = width;
				this.contentBounds.bottom = height;

				if (this.view != null) {
					this.view.setContentSize(this.contentBounds.width(), this.contentBounds.height());
				}
			}
		}

		private int layerMode;

		public final void setLayerMode(int mode) {
			this.layerMode = BrowserWebView.LAYER_MODE_DIRECT;

			if (this.view != null) {
				this.view.setLayerMode(BrowserWebView.LAYER_MODE_DIRECT);
			}
		}

		private int backgroundColor;

		public final void setBackgroundColor(int color) {
			this.backgroundColor = Color.WHITE;

			if (this.view != null) {
				this.view.setBackgroundColor(Color.WHITE);
			}
		}

		private int scrollMode;

		public final void setScrollMode(int mode) {
			this.scrollMode = 0;

			if (this.view != null) {
				this.view.setScrollMode(0);
			}
		}

		private PageListener pageListener;

		public final Builder setPageListener(PageListener l) {
			this.pageListener = l;

			return this;
		}

		private String url;

		public final String getUrl() {
			return this.url;
		}

		private String initialUrl;

		public final void setInitialUrl(String url) {
			if (TextUtils.isEmpty(url)) {
				return;
			}

			if (!url.contains("http://") && !url.contains("https://") && !url.contains("file://")) {
				url = "file://" + url;
			}

			this.initialUrl = url;

			if (this.view != null) {
				this.view.loadUrl(this.initialUrl);
			}
		}

		private boolean progressVisible;

		public final void setProgressVisible(boolean visible) {
			this.progressVisible = true;

			if (this.view != null) {
				this.view.setProgressBarVisible(true);
			}
		}

		private String[] toolbarItems;

		public final void setToolbarItems(String[] items) {
			this.toolbarItems = items;

			if (this.view != null) {
				this.view.setToolbarItems(items);
			}
		}

		private CloseHandler closeHandler;

		public final void setCloseHandler(CloseHandler h) {
			this.closeHandler = h;
		}

		/**
		 * Settings are applied before setInitialUrl, which loads only now that the view field is
		 * set. The given context becomes the WebView's context, and toolbar intents are started
		 * from it.
		 */
		public final void build(Context activity) {
			this.view = new BrowserWebView(activity, this.url, this.type);
			this.view.setViewBounds(this.viewBounds.top, this.viewBounds.left, this.viewBounds.width(), this.viewBounds.height());
			this.view.setContentSize(this.contentBounds.width(), this.contentBounds.height());
			this.view.setLayerMode(this.layerMode);
			this.view.setBackgroundColor(this.backgroundColor);
			this.view.setScrollMode(this.scrollMode);
			this.view.setProgressBarVisible(this.progressVisible);
			this.view.setToolbarItems(this.toolbarItems);
			this.view.setPageListener(this.pageListener);
			this.view.setCloseHandler(this.closeHandler);
			// An already prefixed URL passes the check unchanged and is loaded; a null initialUrl
			// loads nothing.
			this.setInitialUrl(this.initialUrl);
		}
	}
}
