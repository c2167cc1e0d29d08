/*
 * Builds a horizontal strip of image buttons. Their icons are copied from the app's assets into
 * its files folder on construction and loaded from there. setButtons rebuilds the strip with a
 * toggle button first, then one button for each recognised name in the order given. One click
 * listener serves all buttons: the toggle hides or shows the other buttons with slide animations
 * and reports "switch", and every other button reports its own action name to the ToolBarListener.
 */
package com.jallatix.base.toolbar;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jallatix.base.IoUtils;
import com.jallatix.base.log.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 工具条
 */
public final class ToolBar extends LinearLayout {
	/**
	 * True while the optional buttons are hidden. It starts false with them visible; the first
	 * toggle runs the hide branch and then flips the flag to true.
	 */
	private boolean expanded;
	/**
	 * Each slot fills the bar's height and takes an equal share of its width through weight 1.
	 */
	private LayoutParams buttonParams;
	/**
	 * Every button is a fixed square centred in its slot.
	 */
	private android.widget.FrameLayout.LayoutParams frameParams;
	private ImageButton toggleButton;
	private ImageButton closeButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ImageButton refreshButton;
	private ImageButton shareButton;
	private ImageButton browserButton;
	private ToolBarListener listener;

	public ToolBar(Context context) {
		super(context);

		this.expanded = false;

		// 36 density-independent pixels converted to pixels and truncated: density 1.5 gives 54
		// and density 2.0 gives 72.
		int size = (int) (36.0F * this.getResources().getDisplayMetrics().density);

		this.frameParams = new FrameLayout.LayoutParams(size, size);
		this.frameParams.gravity = Gravity.CENTER;
		this.buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.buttonParams.weight = 1.0F;
		this.buttonParams.gravity = Gravity.CENTER;

		// Runs on every construction but only copies icons that are not yet present.
		installIcons(context);
	}

	/**
	 * Copies the icons shipped in the SDK's assets (toolbaricon/) to the files folder that
	 * setButtons reads, once.
	 */
	private static void installIcons(Context context) {
		// Icons go into a toolbaricon folder under the app's private files directory, the same
		// path that setButtons builds.
		File dir = new File(context.getFilesDir(), "toolbaricon");
		try {
			String[] names = context.getAssets().list("toolbaricon");
			dir.mkdirs();
			for (String name : names) {
				File target = new File(dir, name);
				// A file that already exists is kept as it is, so a changed asset is not copied
				// over an older copy.
				if (!target.exists()) {
					// Copies byte for byte in 4096-byte chunks. An IOException stops the remaining
					// copies and is only logged.
					InputStream in = context.getAssets().open("toolbaricon/" + name);
					OutputStream out = new FileOutputStream(target);
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					IoUtils.closeQuietly(in);
					IoUtils.closeQuietly(out);
				}
			}
		} catch (IOException e) {
			ErrorLogger.log(ToolBar.class, e);
		}
	}

	/**
	 * Rebuilds the whole bar. Existing views and button references are cleared first, so a button
	 * not named again stays null and its show or hide step is skipped. Unknown names are ignored.
	 * A repeated name adds another button, but the field keeps only the last one, and only that
	 * one matches in the click listener. expanded is not reset here.
	 */
	public final void setButtons(String[] items) {

		this.removeAllViews();
		this.toggleButton = null;
		this.previousButton = null;
		this.nextButton = null;
		this.closeButton = null;
		this.refreshButton = null;
		this.shareButton = null;
		this.browserButton = null;

		// Each button sits in its own FrameLayout so it keeps its fixed square size, centred
		// inside a weighted slot.
		FrameLayout frameLayout = new FrameLayout(this.getContext());
		String resourcePrefix;
		StateListDrawable stateListDrawable;

		// The toggle is always present, whatever the list holds.
		this.toggleButton = new ImageButton(this.getContext());
		resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
		stateListDrawable = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry, and the empty state set matches every state. A missing icon file makes
		// createFromPath yield null.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "actionbtn1.png"));
		stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "actionbtn2.png"));
		this.toggleButton.setBackgroundDrawable(stateListDrawable);
		this.toggleButton.setOnClickListener(clickListener);
		frameLayout.addView(this.toggleButton, this.frameParams);
		this.addView(frameLayout, this.buttonParams);

		// A null or empty list leaves only the toggle button.
		if (items != null) {
			if (items.length > 0) {
				for (String item : items) {
					// Uses close1 for the pressed state and close2 otherwise; the later names
					// follow the same pattern with the back, forward, refresh, share and safari
					// icons.
					if ("close".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.closeButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "close1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "close2.png"));
						this.closeButton.setBackgroundDrawable(stateListDrawable);
						this.closeButton.setOnClickListener(clickListener);
						frameLayout.addView(this.closeButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
					else if ("previous".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.previousButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "back1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "back2.png"));
						this.previousButton.setBackgroundDrawable(stateListDrawable);
						this.previousButton.setOnClickListener(clickListener);
						frameLayout.addView(this.previousButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
					else if ("next".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.nextButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "forward1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "forward2.png"));
						this.nextButton.setBackgroundDrawable(stateListDrawable);
						this.nextButton.setOnClickListener(clickListener);
						frameLayout.addView(this.nextButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
					else if ("refresh".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.refreshButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "refresh1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "refresh2.png"));
						this.refreshButton.setBackgroundDrawable(stateListDrawable);
						this.refreshButton.setOnClickListener(clickListener);
						frameLayout.addView(this.refreshButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
					else if ("share".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.shareButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "share1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "share2.png"));
						this.shareButton.setBackgroundDrawable(stateListDrawable);
						this.shareButton.setOnClickListener(clickListener);
						frameLayout.addView(this.shareButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
					else if ("browser".equals(item)) {
						frameLayout = new FrameLayout(this.getContext());
						this.browserButton = new ImageButton(this.getContext());
						resourcePrefix = this.getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
						stateListDrawable = new StateListDrawable();
						stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, BitmapDrawable.createFromPath(resourcePrefix + "safari1.png"));
						stateListDrawable.addState(new int[] {}, BitmapDrawable.createFromPath(resourcePrefix + "safari2.png"));
						this.browserButton.setBackgroundDrawable(stateListDrawable);
						this.browserButton.setOnClickListener(clickListener);
						frameLayout.addView(this.browserButton, this.frameParams);
						this.addView(frameLayout, this.buttonParams);
					}
				}
			}
		}
	}

	/**
	 * Dispatches by view identity against the current button fields; a click on a view that
	 * matches none of them does nothing.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		public final void onClick(View v) {
			if (v == toggleButton) {
				TranslateAnimation translateAnimation;

				// Show branch: each present button becomes visible and slides into place over 500
				// ms, accelerating.
				if (expanded) /* 显示按钮 */{
					if (previousButton != null) {
						previousButton.setVisibility(VISIBLE);
						// fromXDelta -1.0 of the parent width: previous starts one full parent
						// width to the left and ends in place, and refresh does the same.
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, -1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						previousButton.startAnimation(translateAnimation);
					}

					if (nextButton != null) {
						nextButton.setVisibility(VISIBLE);
						// next, browser and share start one parent width to the right (+1.0) and
						// end in place.
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						nextButton.startAnimation(translateAnimation);
					}

					if (closeButton != null) {
						closeButton.setVisibility(VISIBLE);
						// close slides down from one parent height above (fromYDelta -1.0).
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, -1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						closeButton.startAnimation(translateAnimation);
					}

					if (refreshButton != null) {
						refreshButton.setVisibility(View.VISIBLE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, -1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						refreshButton.startAnimation(translateAnimation);
					}

					if (browserButton != null) {
						browserButton.setVisibility(View.VISIBLE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						browserButton.startAnimation(translateAnimation);
					}

					if (shareButton != null) {
						shareButton.setVisibility(VISIBLE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						shareButton.startAnimation(translateAnimation);
					}

				}
				else /* 隐藏按钮 */{
					// Hide branch: each present button is set to GONE and given the mirror slide
					// out of place.
					if (previousButton != null) {
						previousButton.setVisibility(GONE);
						// previous and refresh move from their place to one parent width left,
						// while next, browser and share move one parent width right.
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, -1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F,
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						previousButton.startAnimation(translateAnimation);
					}

					if (nextButton != null) {
						nextButton.setVisibility(GONE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						nextButton.startAnimation(translateAnimation);
					}

					if (closeButton != null) {
						closeButton.setVisibility(GONE);
						// close moves up by one parent height (toYDelta -1.0).
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, -1.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						closeButton.startAnimation(translateAnimation);
					}

					if (refreshButton != null) {
						refreshButton.setVisibility(View.GONE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, -1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						refreshButton.startAnimation(translateAnimation);
					}

					if (browserButton != null) {
						browserButton.setVisibility(View.GONE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						browserButton.startAnimation(translateAnimation);
					}

					if (shareButton != null) {
						shareButton.setVisibility(GONE);
						translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 1.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F, 
								Animation.RELATIVE_TO_PARENT, 0.0F);
						translateAnimation.setDuration(500);
						translateAnimation.setInterpolator(new AccelerateInterpolator());
						shareButton.startAnimation(translateAnimation);
					}
				}
				// Flipped after either branch so toggles alternate; the listener hears "switch"
				// both times.
				expanded = !expanded;

				if (listener != null) {
					listener.onAction("switch");
				}
				return;
			}

			// The remaining buttons only forward their action name; the bar itself does nothing
			// else for them.
			if (v == previousButton) {
				if (listener != null) {
					listener.onAction("previous");
				}
				return;
			}

			if (v == nextButton) {
				if (listener != null) {
					listener.onAction("next");
				}
				return;
			}

			if (v == closeButton) {
				if (listener != null) {
					listener.onAction("close");
				}
				return;
			}

			if (v == refreshButton) {
				if (listener != null) {
					listener.onAction("refresh");
				}
				return;
			}

			if (v == browserButton) {
				if (listener != null) {
					listener.onAction("browser");
				}
				return;
			}

			if (v == shareButton) {
				if (listener != null) {
					listener.onAction("share");
				}
				return;
			}
		}
	};

	/**
	 * With no listener set, clicks still animate but report nothing.
	 */
	public final void setListener(ToolBarListener listener) {
		this.listener = listener;
	}
	/**
	 * 工具条接口
	 */
	public interface ToolBarListener {
		/**
		 * action is one of "switch", "previous", "next", "close", "refresh", "browser" or "share".
		 */
		public void onAction(String action);
	}

}
