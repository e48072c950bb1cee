// Plain stand-in for the Tapjoy SDK's offers screen: the stand-in has no offers to show.
package com.tapjoy.offers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OffersActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("No offers for user " + getIntent().getStringExtra(TapjoyOffers.EXTRA_USER_ID));
		setContentView(text);
	}
}
