// Plain stand-in for PayPal's checkout screen: billing answers unpaid, so it ends at once with
// PayPal's failure result (2) and an error saying that no payment was made.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	static final String EXTRA_PAYMENT = "com.paypal.android.PAYMENT";
	private static final int RESULT_FAILURE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("com.paypal.android.ERROR_ID", "STAND_IN_UNPAID");
		data.putExtra("com.paypal.android.ERROR_MESSAGE", "No payment was made: this PayPal stand-in charges nothing ("
				+ getIntent().getStringExtra(EXTRA_PAYMENT) + ").");
		setResult(RESULT_FAILURE, data);
		finish();
	}
}
