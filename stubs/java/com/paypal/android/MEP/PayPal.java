// Plain stand-in for PayPal's Mobile Express Checkout library (billing can't be had here):
// its checkout screen charges nothing and answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal instance;

	public static PayPal initWithAppID(Context context, String appId, int server) {
		instance = new PayPal();
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	// The stand-in's checkout screen shows no text and takes no address.
	public void setLang(String lang) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class).putExtra(PayPalActivity.EXTRA_PAYMENT, payment.toString());
	}
}
