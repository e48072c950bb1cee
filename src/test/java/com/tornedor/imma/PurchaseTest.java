/*
 * Drives ads and purchases through IMmaActivity on the GameTestBase phone. Page calls and Handler
 * messages add and remove ad views, and doMicroTransaction opens the transaction layout whose
 * buttons start payment activities for a result. Results are fed back with callOnActivityResult
 * and checked through the dialog shown; a paid one, once its dialog is confirmed, is also checked
 * through the tracking POST and the URL the web view loads. signIn comes first for paid results,
 * so the session POST is request 1 and the purchase POST request 2.
 */
package com.tornedor.imma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.boku.mobile.android.PaymentActivity;
import com.boku.mobile.api.Result;
import com.google.ads.GoogleAdView;
import com.innerActive.ads.InnerActiveAdView;
import com.paypal.android.MEP.PayPalActivity;
import com.tapjoy.offers.OffersActivity;

import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Ads, offers and Pro Points purchases, through the game screen as IMmaActivity joins them. */
public class PurchaseTest extends GameTestBase {

	@Test
	public void adsAreShownAndRemoved() throws Exception {
		IMmaActivity activity = start();
		RelativeLayout main = activity.findViewById(R.id.mainlayout);
		JavaScriptInterface page = new JavaScriptInterface(activity);
		page.enableAdd();
		page.enableAdd(); // a second page with the ad
		shadowOf(Looper.getMainLooper()).idle();
		View innerActive = main.getChildAt(main.getChildCount() - 1);
		assertTrue(innerActive instanceof InnerActiveAdView);
		// The top margin is the 800-pixel screen height minus 50, so the ad starts 50 pixels above
		// the bottom.
		assertEquals(800 - 50, ((RelativeLayout.LayoutParams) innerActive.getLayoutParams()).topMargin);
		page.disableAdd();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(innerActive.getParent());

		// The Google ad is switched by a Handler message whose data holds showGoogleAdd as "true"
		// or "false".
		send(activity, "showGoogleAdd", "true");
		View google = main.getChildAt(main.getChildCount() - 1);
		assertTrue(google instanceof GoogleAdView);
		send(activity, "showGoogleAdd", "false");
		assertNull(google.getParent());
	}

	@Test
	public void offersReloadTheGameOnReturn() throws Exception {
		IMmaActivity activity = start();
		JavaScriptInterface page = new JavaScriptInterface(activity);
		// uid is set by hand, as saveSessionKeyOld would set it.
		page.uid = "4711";
		page.launchTapjoy();
		Intent offers = shadowOf(activity).getNextStartedActivity();
		assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
		// Only the first resume after launching the offers reloads the game; a second pause and
		// resume keeps the count at 1.
		controller.pause().resume();
		assertEquals(1, shadowOf(IMmaActivity.getWebview()).getReloadInvocations());
		controller.pause().resume();
		assertEquals(1, shadowOf(IMmaActivity.getWebview()).getReloadInvocations());
	}

	@Test
	public void proPointsPurchaseScreenAndCancel() throws Exception {
		IMmaActivity activity = buy("500", "4.99", "9876_abc");
		// The key made from 9876_abc yields transaction id 9876, the part before the underscore.
		assertEquals("9876", JavaScriptInterface.transactionId);
		LinearLayout screen = activity.findViewById(R.id.transaction_layout);
		assertEquals("Buy 500 Pro Points for 4.99 USD", ((TextView) screen.getChildAt(0)).getText().toString());
		// Cancel puts the web view back into the main layout and starts no payment.
		button(screen, "Cancel").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(IMmaActivity.getWebview().getParent(), activity.findViewById(R.id.mainlayout));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// controller is set now, so this second buy reuses the activity and the screen shows the
		// new pack.
		buy("1000", "8.99", "5_x");
		assertEquals("Buy 1000 Pro Points for 8.99 USD", ((TextView) ((LinearLayout) activity
				.findViewById(R.id.transaction_layout)).getChildAt(0)).getText().toString());
	}

	@Test
	public void payPalUnpaidFailsAndPaidIsTracked() throws Exception {
		IntentForResult checkout = pay("PayPal");
		IMmaActivity activity = controller.get();
		assertEquals(TransactionView.PAYPAL_PANEL_ID, checkout.requestCode);
		Activity payPal = Robolectric.buildActivity(PayPalActivity.class, checkout.intent).setup().get();
		// The payment activity finishes at once here. Its result is passed back by hand and, with
		// no payment, gives Transaction Failed.
		assertTrue(payPal.isFinishing());
		shadowOf(activity).callOnActivityResult(checkout.requestCode, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
		assertEquals("Transaction Failed", shadowOf(dialog()).getTitle().toString());
		assertTrue(message(dialog()).startsWith("No payment was made"));

		signIn(activity);
		Intent paid = new Intent().putExtra("com.paypal.android.TRANSACTION_ID", "PP-1");
		shadowOf(activity).callOnActivityResult(TransactionView.PAYPAL_PANEL_ID, Activity.RESULT_OK, paid);
		assertTrue(message(dialog()).contains("PayPal Transaction ID: PP-1"));
		// Confirming sends the tracking POST with payment type 4 and the pack's amount and price,
		// then loads the buy URL built from 500, 4.99 and id 9876.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> requests.size() == 3);
		assertTrue(requests.get(2).startsWith("POST http://tracking.example/payment/track_mobile_purchase {"));
		assertTrue(requests.get(2).contains("\"payment_type\":4,\"transaction_id\":\"PP-1\",\"amount\":500,\"price\":\"4.99\""));
		assertEquals("http://play.example/ring_girls/buypropoints/500/4.99/9876?iphone_request",
				shadowOf(IMmaActivity.getWebview()).getLastLoadedUrl());
	}

	@Test
	public void bokuResults() throws Exception {
		IntentForResult boku = pay("Boku");
		IMmaActivity activity = controller.get();
		assertEquals(TransactionView.BOKU_PANEL_ID, boku.requestCode);
		assertEquals("500 Pro Points", boku.intent.getStringExtra(PaymentActivity.EXTRA_DESCRIPTION));
		assertEquals(PaymentActivity.class.getName(), boku.intent.getComponent().getClassName());

		// A cancelled result shows no dialog at all.
		shadowOf(activity).callOnActivityResult(boku.requestCode, Result.Cancelled.getCode(), new Intent());
		assertNull(dialog());
		Intent unpaid = new Intent().putExtra(PaymentActivity.EXTRA_MESSAGE, Result.NotCharged.getMessage());
		shadowOf(activity).callOnActivityResult(boku.requestCode, Result.NotCharged.getCode(), unpaid);
		assertEquals("Transaction Failed", shadowOf(dialog()).getTitle().toString());
		assertEquals(Result.NotCharged.getMessage(), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		signIn(activity);
		Intent paid = new Intent().putExtra(PaymentActivity.EXTRA_TRANSACTION_ID, "B-7");
		shadowOf(activity).callOnActivityResult(boku.requestCode, Result.OK.getCode(), paid);
		assertTrue(message(dialog()).contains("Boku Transaction ID: B-7"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> requests.size() == 3);
		// This path reports payment type 2 and loads the same buy URL.
		assertTrue(requests.get(2).contains("\"payment_type\":2,\"transaction_id\":\"B-7\""));
		assertEquals("http://play.example/ring_girls/buypropoints/500/4.99/9876?iphone_request",
				shadowOf(IMmaActivity.getWebview()).getLastLoadedUrl());
	}

	/** The page buys a pack with a key made as the game makes it: the reversed string, Base64. */
	private IMmaActivity buy(String points, String price, String idAndRest) throws Exception {
		// Starts the game only if no activity exists yet, so several buys in one test share one
		// activity.
		IMmaActivity activity = controller == null ? start() : controller.get();
		// For 9876_abc the encoded string is the Base64 of cba_6789.
		String key = Base64.getEncoder().encodeToString(new StringBuilder(idAndRest).reverse().toString().getBytes());
		new JavaScriptInterface(activity).doMicroTransaction(points, price, key);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Buys the 500 pack and presses a payment button: the payment screen that the app asks for. */
	private IntentForResult pay(String button) throws Exception {
		IMmaActivity activity = buy("500", "4.99", "9876_abc");
		button(activity.findViewById(R.id.transaction_layout), button).performClick();
		// Gives the intent and request code that the pressed button used.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** A Facebook user whose session start has reached the tracking server. */
	private void signIn(IMmaActivity activity) throws InterruptedException {
		new JavaScriptInterface(activity).saveSessionKey("abc-1234");
		new JavaScriptInterface(activity).saveUserID("1234");
		// Requests 0 and 1 are the network check and the session start POST.
		await(() -> requests.size() == 2);
	}

	private static void send(IMmaActivity activity, String key, String value) {
		Bundle data = new Bundle();
		data.putString(key, value);
		Message message = new Message();
		message.setData(data);
		// The message carries its key and value in the data bundle, and idle delivers it.
		activity.getHandler().sendMessage(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button(LinearLayout screen, String text) {
		// Only direct children are searched, matching the whole text; no match fails the test.
		for (int i = 0; i < screen.getChildCount(); i++) {
			View child = screen.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals(text))
				return (Button) child;
		}
		throw new AssertionError("no button " + text);
	}
}
