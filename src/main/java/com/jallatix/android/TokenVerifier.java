package com.jallatix.android;

import android.content.Context;
import android.text.TextUtils;

import com.jallatix.base.app.AppContext;

/**
 * First step of every core: keeps the SDK's context and checks the slot token.
 */
final class TokenVerifier {

	static void init(Context context) {
		AppContext.setContext(context);
	}

	/**
	 * A token is valid when it is not empty; the display type is not part of the check.
	 */
	static boolean isTokenValid(String slotToken, int displayType) {
		return !TextUtils.isEmpty(slotToken);
	}
}
