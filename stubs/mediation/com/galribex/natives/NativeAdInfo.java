/*
 * Stand-in for the mediation SDK that loads this project's adapters (not part of the ad SDK).
 */
package com.galribex.natives;

import com.galribex.util.obj.Ration;

/** A native ad as the mediation SDK hands it to the app. */
public class NativeAdInfo {
	private Ration ration;
	private Object origin;
	private String title;
	private String iconUrl;
	private String description;
	private String imageUrl;

	public void setRation(Ration ration) {
		this.ration = ration;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	public Object getOrigin() {
		return origin;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
