package com.jallatix.base.toolbar;

public interface CloseHandler {

	/** @param openId the id the web view was opened under */
	void onClose(String openId);
}
