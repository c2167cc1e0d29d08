package com.jallatix.manager;

import android.content.Context;

import com.jallatix.base.app.AppContext;

/**
 * A manager bound to the SDK's context; init runs once the context is taken.
 */
public abstract class BaseManager {
	protected Context hostContext;

	protected BaseManager() {
		hostContext = AppContext.getContext();
		// init runs inside the base constructor, so subclass field initializers have not run yet.
		init();
	}

	protected void init() {
	}

	protected void reset() {
	}
}
