/*
 * Exposes string-argument methods that let the app's web page play bundled sounds, keep a session
 * key in private preferences, open other activities, clear cookies, toggle ad views and start a
 * purchase. The Activity passed to the constructor is kept in a static field, so the most recently
 * built instance's Activity serves every instance. Ad toggling and the transaction view do not
 * touch views directly: they post Bundle-flagged Messages to the IMmaActivity handler. The
 * protected methods that do change the layout are meant to run from that handler. A purchase runs
 * in order: doMicroTransaction stores price, points and transaction id, enableTransactionView
 * shows them, and triggerPayPalInit starts the payment library once per process.
 */
package com.tornedor.imma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.innerActive.ads.InnerActiveAdView;
import com.paypal.android.MEP.PayPal;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.ads.TapjoyAds;
import com.tapjoy.offers.TapjoyOffers;

import org.apache.commons.codec.binary.Base64;

public class JavaScriptInterface {

	private RelativeLayout.LayoutParams iaParams;
	private GoogleAdView adView;
	private AdSenseSpec adSenseSpec;
	private InnerActiveAdView innerActiveAdView;
	private static Activity activity;
	private static ProgressDialog myProgressDialog;
	private TransactionView transactionView;
	public String uid;
	protected static String fb_id;
	public static MediaPlayer player;

	protected boolean _launchedPayment = false;
	public static String price;
	public static String points;

	public static boolean isTapjoyLaunched = false;
	public static String transactionId = "-1";

	protected static boolean paypalLaunched = false;
	private boolean _paypalLibraryInit = false;
	public static PayPal ppObj;

	public JavaScriptInterface(Activity aActivity) {
		activity = aActivity;
	}

	/**
	 * Replaces any sound from playSoundOnce or playSoundInLoop: the shared static player is
	 * stopped and released before a new one is created, so only one of these plays at a time. Id
	 * "1" or "2" picks the raw resource, and a non-numeric id throws NumberFormatException.
	 */
	public void playSoundOnce(String aIdSoundFile) {
		int aNumSoundFile = Integer.parseInt(aIdSoundFile);
		int aResId = -1;
		switch (aNumSoundFile) {
		case 1:
			aResId = R.raw.sound_file_1;
			break;
		case 2:
			aResId = R.raw.sound_file_2;
			break;
		}

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

		player = MediaPlayer.create(activity, aResId);
		player.start();
	}

	/**
	 * Same as playSoundOnce, except the new player loops until the next call to either method
	 * stops and releases it.
	 */
	public void playSoundInLoop(String aIdSoundFile) {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.playSoundInLoop");
		int aNumSoundFile = Integer.parseInt(aIdSoundFile);
		int aResId = -1;
		switch (aNumSoundFile) {
		case 1:
			aResId = R.raw.sound_file_1;
			break;
		case 2:
			aResId = R.raw.sound_file_2;
			break;
		}

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		player = MediaPlayer.create(activity, aResId);
		player.setLooping(true);
		player.start();
	}

	/**
	 * Uses its own local player instead of the shared one, so effects can overlap each other and
	 * the current background sound. Each player releases itself in its completion listener.
	 */
	public void playSoundEffect(String aIdSoundFile) {
		int aNumSoundFile = Integer.parseInt(aIdSoundFile);
		int aResId = -1;
		switch (aNumSoundFile) {
		case 1:
			aResId = R.raw.sound_file_1;
			break;
		case 2:
			aResId = R.raw.sound_file_2;
			break;
		}
		MediaPlayer mp = MediaPlayer.create(activity, aResId);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer aPlayer) {
				aPlayer.release();
			}
		});
		mp.start();
	}

	/**
	 * Opens the configured URL in an external viewer and then finishes this Activity, leaving the
	 * app's screen.
	 */
	public void launchFBMMAInDevice() {
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(IMmaWebViewClient.mmaFBURL));
		activity.startActivity(myIntent);
		activity.finish();
	}

	public void saveSessionKey(String aSessionKey) {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("sessionKey = <hidden>");
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sessionKey", aSessionKey);
		editor.commit();
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("sessionKey saved");
	}

	/**
	 * Besides storing the key, takes the uid from the second "-"-separated field: "abc-123-x"
	 * gives uid "123". A key with no "-" throws ArrayIndexOutOfBoundsException after the key has
	 * already been committed.
	 */
	public void saveSessionKeyOld(String aSessionKey) {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("sessionKey = <hidden>");
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sessionKey", aSessionKey);
		editor.commit();
		String[] aSessionKeys = aSessionKey.split("-");
		uid = aSessionKeys[1];
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("uid = " + uid);
	}

	/**
	 * Acts only when the stored key contains "-". getSessionKey returns "" when nothing is stored,
	 * so the call is skipped until a key like that has been saved.
	 */
	public void saveUserID(String aUserID) {
		String aSessionKey = getSessionKey();
		if (aSessionKey != null && aSessionKey.contains("-")) {
			fb_id = aUserID;
			uid = aUserID;
			if (Constants.PRINT_DEBUG_MSG)
				System.out.println("saveUserID::fb_id = " + uid);
			FederalInterface.startUserSessionInFed();
		}
	}

	/**
	 * String.replace removes every " iPhone" occurrence, and the setting is written back only when
	 * the agent actually contained it.
	 */
	public static void resetUserAgent() {
		String aUserAgentString = IMmaActivity.getWebview().getSettings().getUserAgentString();
		if (aUserAgentString.contains(" iPhone")) {
			aUserAgentString = aUserAgentString.replace(" iPhone", "");
			IMmaActivity.getWebview().getSettings().setUserAgentString(aUserAgentString);
		}
	}

	public String getSessionKey() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.getSessionKey");
		// Reads the same preference file and key that saveSessionKey writes. It defaults to "" and
		// never returns null.
		String sessionKey = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("sessionKey", "");
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("sessionKey = <hidden>");
		return sessionKey;
	}

	public void launchFeedForm(String i_feedURL) {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.launchFeedForm");
		// The static flag blocks a second FBFeedActivity while one is marked as open. It is not
		// cleared here, so reopening depends on it being reset elsewhere.
		if (!FBFeedActivity.isFBFeedLaunched) {
			FBFeedActivity.isFBFeedLaunched = true;
			if (Constants.PRINT_DEBUG_MSG)
				System.out.println("IMmaWebViewClient.launchFeedForm.. launched");
			Intent feedIntent = new Intent(activity, FBFeedActivity.class);
			feedIntent.putExtra("feed-url", i_feedURL);
			activity.startActivity(feedIntent);
		}

	}

	public void clearCache() {
		// Creates the sync manager before CookieManager is used, as older Android releases
		// require. Session cookies are then cleared, followed by all remaining cookies.
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
	}

	/**
	 * The "showInnerActiveAdd" value "true" (or "false" in disableAdd) travels through the
	 * activity's handler, so the layout change runs on the handler's thread rather than the
	 * caller's.
	 */
	public void enableAdd() {
		Message aMessage = new Message();
		Bundle aBundle = new Bundle();
		aBundle.putString("showInnerActiveAdd", "true");
		aMessage.setData(aBundle);
		((IMmaActivity) activity).getHandler().sendMessage(aMessage);
	}

	public void disableAdd() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.disableAdd");
		Message aMessage = new Message();
		Bundle aBundle = new Bundle();
		aBundle.putString("showInnerActiveAdd", "false");
		aMessage.setData(aBundle);
		((IMmaActivity) activity).getHandler().sendMessage(aMessage);
	}

	protected void setGoogleAdd() {
		initGoogleAdd();
		// Each call builds a new ad view and adds it to the main layout. resetGoogleAdd removes
		// only the view stored by the latest call.
		RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainlayout);
		mainLayout.addView(adView);
	}

	private void initGoogleAdd() {
		adView = new GoogleAdView(activity);
		adSenseSpec = new AdSenseSpec("ca-mb-app-pub-nnnnnnnnnnnnnnnn").setCompanyName("Company Name")
				.setAppName("App Name").setKeywords("hotels+san+francisco").setChannel("6562723305")
				.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setAdTestEnabled(true);
		adView.showAds(adSenseSpec);
	}

	protected void resetGoogleAdd() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.resetGoogleAdd");
		RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainlayout);
		mainLayout.removeView(adView);
	}

	public void setInnerActiveAdd() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.setInnerActiveAdd");
		// The view is created only on first use and added only while it has no parent. Repeated
		// calls just make it visible again instead of adding it twice.
		if (innerActiveAdView == null)
			initInnerActiveAdd();
		RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainlayout);
		if (innerActiveAdView.getParent() == null)
			mainLayout.addView(innerActiveAdView, iaParams);
		innerActiveAdView.setVisibility(View.VISIBLE);
	}

	public void resetInnerActiveAdd() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.resetInnerActiveAdd");
		// Detaches the view but keeps the object, so setInnerActiveAdd reuses it together with its
		// layout params.
		if (innerActiveAdView != null) {
			RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainlayout);
			mainLayout.removeView(innerActiveAdView);
		}
	}

	private void initInnerActiveAdd() {
		innerActiveAdView = new InnerActiveAdView(activity);
		// Sets the ad view's refresh interval to 120.
		innerActiveAdView.setRefreshInterval(120);

		iaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The margin below is measured from the top. On a display 800 pixels high, the ad's top
		// edge sits at 750.
		iaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// place the ad 50 pixels above the bottom of the screen
		iaParams.topMargin = activity.getWindowManager().getDefaultDisplay().getHeight() - 50;
	}

	public void launchTapjoy() {
		if (Constants.PRINT_DEBUG_MSG) {
			System.out.println("JavaScriptInterface.launchTapjoy");
			System.out.println("uid = " + uid);
		}
		TapjoyConnect.getTapjoyConnectInstance(activity);
		TapjoyAds.getTapjoyAdsInstance(activity);

		System.out.println("done.");
		// The flag is set before the offers screen opens, and this class never clears it. Offers
		// are tied to the current uid, which may still be null if no user id has been saved.
		isTapjoyLaunched = true;
		TapjoyOffers.getTapjoyOffersInstance().showOffers(activity, uid);
	}

	public void doMicroTransaction(String i_points, String i_price, String i_transactionKey) {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.doMicroTransaction");
		points = i_points;
		price = i_price;
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("transactionKey = " + i_transactionKey);
		transactionId = "-1";

		// the key is a reversed, Base64-encoded string whose first "_"-separated part is the transaction id
		Base64 base64 = new Base64();
		// Worked example: if the key decodes to "xyz_21", reversing gives "12_zyx" and the id
		// becomes "12". A decoded string with no "_" yields the whole reversed string.
		byte[] decoded_bytes = base64.decode(i_transactionKey.getBytes());
		String decoded_string = new String(decoded_bytes);
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("decoded_string = " + decoded_string);
		String origialString = new StringBuffer(decoded_string).reverse().toString();
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("origialString = " + origialString);
		String[] split = origialString.split("_");
		transactionId = split[0];
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("transactionId = " + transactionId);
		// The stored price and points are read later by enableTransactionView, so they must be set
		// before this message is sent.
		showTransactionView();
	}

	private void showTransactionView() {
		Message aMessage = new Message();
		Bundle aBundle = new Bundle();
		aBundle.putString("showTransactionView", "true");
		aMessage.setData(aBundle);
		((IMmaActivity) activity).getHandler().sendMessage(aMessage);
	}

	protected void enableTransactionView() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.enableTransactionView");
		// The view is built once with the first price and points. Each later call passes the
		// current values to show().
		if (transactionView == null)
			transactionView = new TransactionView(activity, price, points);
		transactionView.show(price, points);
	}

	public void triggerPayPalInit() {
		// The static guard is never reset here, so PayPal setup runs once per process on a
		// background thread, and later calls do nothing.
		if (!paypalLaunched) {
			paypalLaunched = true;
			if (Constants.PRINT_DEBUG_MSG)
				System.out.println("points = " + points);
			if (Constants.PRINT_DEBUG_MSG)
				System.out.println("price = " + price);
			Thread t = new Thread() {
				@Override
				public void run() {
					initPayPal();
				}
			};
			t.start();
		}
	}

	public void initPayPal() {
		if (Constants.PRINT_DEBUG_MSG)
			System.out.println("JavaScriptInterface.initPayPal");
		// The first call initialises the library with the app id. After that the existing
		// singleton is fetched and reconfigured with the same language and shipping settings.
		if (ppObj == null) {
			ppObj = PayPal.initWithAppID(activity.getBaseContext(), "YOUR_PAYPAL_APP_ID", 1);
		} else {
			ppObj = PayPal.getInstance();
		}
		ppObj.setLang("en_US"); // Sets the language for the library.
		ppObj.setShippingEnabled(false); // Disables sending an address for shipping
		_paypalLibraryInit = true;
	}

}
