// Plain stand-in for the Tapjoy SDK's ads (none can be had here).
package com.tapjoy.ads;

import android.content.Context;

public class TapjoyAds {

	private static TapjoyAds instance;

	public static TapjoyAds getTapjoyAdsInstance(Context context) {
		if (instance == null)
			instance = new TapjoyAds();
		return instance;
	}
}
