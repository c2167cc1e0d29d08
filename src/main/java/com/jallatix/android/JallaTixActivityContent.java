/*
 * Activity content that passes the given Bundle straight to BaseWebActivity.
 */
package com.jallatix.android;

import android.os.Bundle;

import com.jallatix.manager.ad.BaseWebActivity;

class JallaTixActivityContent extends BaseWebActivity{

	public JallaTixActivityContent(Bundle bundle){
		super(bundle);
	}

}
