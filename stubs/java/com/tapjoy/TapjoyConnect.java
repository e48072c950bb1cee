// Plain stand-in for the Tapjoy SDK's connection to its offer service (none can be had here).
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	public static TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null)
			instance = new TapjoyConnect();
		return instance;
	}
}
