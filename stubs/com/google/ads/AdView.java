/*
 * Plain stand-in for AdMob's ad view (com.google.ads), an ad service this build cannot reach: an
 * empty view that takes the ad's place in layouts and loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context pContext, AttributeSet pAttributes) {
		super(pContext, pAttributes);
	}

	public void loadAd(AdRequest pRequest) {
		Log.i("AdView", "ad requested");
	}
}
