// Plain stand-in for the Boku SDK: its payment screen. It shows the project's
// boku.view.PaymentView with the purchase from the extras, charges nothing on Continue and
// ends with a com.boku.mobile.api.Result code and message. No billing, no network.
package com.boku.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import boku.view.PaymentProgress;
import boku.view.PaymentStatus;
import boku.view.PaymentView;

import com.boku.mobile.api.Result;

import java.lang.ref.WeakReference;

/**
 * The payment screen, started for result with the four purchase extras.
 */
public class PaymentActivity extends Activity {
    public static final String EXTRA_CLIENT = "com.boku.mobile.android.client";
    public static final String EXTRA_PRODUCT = "com.boku.mobile.android.product";
    public static final String EXTRA_DESCRIPTION = "com.boku.mobile.android.description";
    public static final String EXTRA_PRICE = "com.boku.mobile.android.price";
    /** Result extra: the result's message. */
    public static final String EXTRA_MESSAGE = "com.boku.mobile.android.message";
    /** Result extra: the transaction id, empty as nothing is ever paid. */
    public static final String EXTRA_TRANSACTION_ID = "com.boku.mobile.android.transaction-id";

    private PaymentView view;
    private Result result = Result.Cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new Panel();
        setContentView(view.getView());
        Intent intent = getIntent();
        view.setPurchaseDescription(intent.getStringExtra(EXTRA_CLIENT), intent.getStringExtra(EXTRA_PRODUCT),
                intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_PRICE));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view.onConfigurationChanged(newConfig);
    }

    /**
     * The back key returns from a support page to the panel; anywhere else it ends the payment: cancelled, or failed once Continue was refused.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (view.handleBackKey(keyCode)) {
            finishWith(result);
        }
        return true;
    }

    private void finishWith(Result aResult) {
        Intent data = new Intent();
        data.putExtra(EXTRA_MESSAGE, aResult.getMessage());
        data.putExtra(EXTRA_TRANSACTION_ID, "");
        setResult(aResult.getCode(), data);
        finish();
    }

    /**
     * The payment view; billing always answers unpaid.
     */
    private final class Panel extends PaymentView {
        Panel() {
            super(new WeakReference<Context>(PaymentActivity.this), getResources().getDisplayMetrics());
        }

        @Override
        public void onContinue() {
            setPaymentStatus2(PaymentStatus.PROCESSING);
            setPaymentProgress2(PaymentProgress.CONTACTING_BOKU);
            setTagLine("Price: " + getIntent().getStringExtra(EXTRA_PRICE));
            // The stand-in's billing charges nothing.
            result = Result.NotCharged;
            showError(result);
        }

        @Override
        public void onFinish() {
            finishWith(result);
        }
    }
}
