/*
 * Picks the content object for this activity: when AdCoreController enables the activity core,
 * JallaTixActivityContent is loaded by name from the configured jar and built with the Bundle;
 * otherwise, or if loading throws, the bundled class is used.
 */
package com.jallatix.android;

import android.os.Bundle;

import com.jallatix.base.asau.AsauBaseActivity;
import com.jallatix.base.asau.AsauClass;
import com.jallatix.base.log.ErrorLogger;

public class JallaTixActivity extends AsauBaseActivity {
	@Override
	public Object initContent(Bundle bundle) {
		if(AdCoreController.getInstance(JallaTixActivity.this).isActivityCoreEnabled()){
			try {
				AsauClass asauClass = AsauClass.getInstance(this, SdkConfig.getInstance(this).getJarPath());
				return asauClass.getExternalClass("com.jallatix.android.JallaTixActivityContent")
						.newInstance(new Class[]{Bundle.class}, new Object[]{bundle});
			} catch (Exception e) {
				ErrorLogger.log(this.getClass(), e);
			}
			return new JallaTixActivityContent(bundle);
		}else{
			return new JallaTixActivityContent(bundle);	
		}

	}

}
