package com.jallatix.base.asau;

import android.os.Bundle;

/**
 * Content hosted by a component (AsauBaseActivity): the component calls the content's methods,
 * and the content reaches the component's own methods through invokeSuperMethod.
 */
public abstract class AsauBaseContent {
	protected Object mComponent;
	protected Bundle mBundle;

	public AsauBaseContent(Bundle bundle) {
		this.mBundle = bundle;
	}

	final void attach(Object component) {
		this.mComponent = component;
	}

	protected Object invokeSuperMethod(int code, Object... args) {
		return ((AsauBaseActivity) mComponent).invokeSuper(code, args);
	}
}
