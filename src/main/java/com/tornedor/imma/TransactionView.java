/*
 * Fills the activity with a purchase screen for a points pack and turns presses of the PayPal and
 * Boku buttons into payment screens started for a result, using the request codes below. Every
 * press, Cancel included, first sends the activity's handler a message carrying goBackToWebView.
 */
package com.tornedor.imma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.boku.mobile.android.PaymentActivity;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

/**
 * The Pro Points purchase screen: shows the pack and lets the player pay with PayPal or Boku.
 */
public class TransactionView implements View.OnClickListener {

	// Request codes of the two payment screens, read back in IMmaActivity.onActivityResult
	public static final int PAYPAL_PANEL_ID = 1;
	public static final int BOKU_PANEL_ID = 2;

	/**
	 * Set once a payment screen has been started; being static, it is shared by every instance.
	 */
	protected static boolean _launchedPayment = false;

	private Activity activity;
	private String price;
	private String points;
	private Button paypalButton;
	private Button bokuButton;

	public TransactionView(Activity aActivity, String aPrice, String aPoints) {
		activity = aActivity;
		price = aPrice;
		points = aPoints;
	}

	public void show(String aPrice, String aPoints) {
		price = aPrice;
		points = aPoints;
		// Each call replaces the content view, so the buttons stored below are the ones now on
		// screen, and onClick compares against them.
		activity.setContentView(R.layout.transaction);
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.transaction_layout);

		TextView pack = new TextView(activity);
		pack.setText("Buy " + points + " Pro Points for " + price + " USD");
		layout.addView(pack);

		paypalButton = addButton(layout, "PayPal");
		bokuButton = addButton(layout, "Boku");
		addButton(layout, "Cancel");
	}

	private Button addButton(LinearLayout layout, String text) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
		return button;
	}

	public void onClick(View v) {
		// The game goes back behind the payment screen; Cancel does only this
		Message aMessage = new Message();
		// The cast below requires the activity to be an IMmaActivity.
		Bundle aBundle = new Bundle();
		aBundle.putString("goBackToWebView", "true");
		aMessage.setData(aBundle);
		((IMmaActivity) activity).getHandler().sendMessage(aMessage);

		if (v == paypalButton) {
			PayPalPayment payment = new PayPalPayment();
			// price must be a decimal number such as "4.99", otherwise BigDecimal throws
			// NumberFormatException.
			payment.setSubtotal(new BigDecimal(price));
			payment.setCurrencyType("USD");
			payment.setRecipient(Constants.PAYPAL_LIVE ? Constants.PAYPAL_LIVE_RECIPIENT_ACCOUNT_ID
					: Constants.PAYPAL_SANDBOX_RECIPIENT_ACCOUNT_ID);
			payment.setMerchantName(Constants.PAYPAL_MERCHANT_NAME);
			activity.startActivityForResult(PayPal.getInstance().checkout(payment, activity), PAYPAL_PANEL_ID);
			_launchedPayment = true;
		} else if (v == bokuButton) {
			Intent bokuIntent = new Intent(activity, PaymentActivity.class);
			bokuIntent.putExtra(PaymentActivity.EXTRA_CLIENT, Constants.COMPANY_NAME);
			bokuIntent.putExtra(PaymentActivity.EXTRA_PRODUCT, Constants.APP_NAME);
			bokuIntent.putExtra(PaymentActivity.EXTRA_DESCRIPTION, points + " Pro Points");
			// Boku gets the price as display text with the currency appended, for example "4.99
			// USD".
			bokuIntent.putExtra(PaymentActivity.EXTRA_PRICE, price + " USD");
			activity.startActivityForResult(bokuIntent, BOKU_PANEL_ID);
			_launchedPayment = true;
		}
	}
}
