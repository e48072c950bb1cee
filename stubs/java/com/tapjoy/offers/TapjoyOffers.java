// Plain stand-in for the Tapjoy SDK's offer wall: opens the stand-in's offers screen.
package com.tapjoy.offers;

import android.content.Context;
import android.content.Intent;

public class TapjoyOffers {

	static final String EXTRA_USER_ID = "com.tapjoy.offers.user-id";

	private static TapjoyOffers instance;

	public static TapjoyOffers getTapjoyOffersInstance() {
		if (instance == null)
			instance = new TapjoyOffers();
		return instance;
	}

	public void showOffers(Context context, String userId) {
		context.startActivity(new Intent(context, OffersActivity.class).putExtra(EXTRA_USER_ID, userId));
	}
}
