// Stand-in for the Google Mobile Ads SDK: a plain View that keeps the ad's place; loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Sends no request, where the SDK would fetch and show an ad.
	 */
	public void loadAd(AdRequest request)
	{
	}
}
