/*
 * Reports session starts and purchases to a tracking server. Each public call starts its own
 * thread, which reads the device id, the numeric Facebook id held in JavaScriptInterface.fb_id and
 * the current time in whole seconds. It signs the fields by joining them with the game secret key
 * and taking an MD5 hex digest, then POSTs the fields and that hash as a JSON object. The reply is
 * only printed. baseContext must be set before either call.
 */
package com.tornedor.imma;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to track user game action to federal.
 */
public class FederalInterface {

	protected static Context baseContext = null;
	
	// Secret key for facebook game.
	private static String FACEBOOK_GAME_SECRET_KEY = "YOUR_GAME_SECRET_KEY";
	
	// Mobile Game Id
	private static String FEDERAL_GAME_ID = "MMA_Android";		

	// Currency type - 3 = propoints for MMA Profighter
	private static int MMA_PROPOINTS_CURRENCY_ID = 3;

	private static String FEDERAL_DEV_SERVER_TRACK_START_URL = "http://tracking-dev.example/account/track_start_mobile_session";
	private static String FEDERAL_STAGE_SERVER_TRACK_START_URL = "http://tracking-stage.example/account/track_start_mobile_session";
	private static String FEDERAL_LIVE_SERVER_TRACK_START_URL = "http://tracking.example/account/track_start_mobile_session";
	private static String FEDERAL_CURRENT_SERVER_TRACK_START_URL =
		Constants.IMMA_URL.equals ("http://game.example/") ?
			FEDERAL_LIVE_SERVER_TRACK_START_URL : FEDERAL_DEV_SERVER_TRACK_START_URL;

	private static String FEDERAL_DEV_SERVER_TRACK_PURCHASE_URL = "http://tracking-dev.example/payment/track_mobile_purchase";
	private static String FEDERAL_LIVE_SERVER_TRACK_PURCHASE_URL = "http://tracking.example/payment/track_mobile_purchase";
  	private static String FEDERAL_CURRENT_SERVER_TRACK_PURCHASE_URL =
		Constants.IMMA_URL.equals ("http://game.example/") ?
			FEDERAL_LIVE_SERVER_TRACK_PURCHASE_URL : FEDERAL_DEV_SERVER_TRACK_PURCHASE_URL;

    private static String PREFS_NAME = "com.tornedor.imma.fed.session.info";

	public static void startUserSessionInFed() {
		Thread fedCommunicationThread = new Thread() {
			@Override
			public void run() { startSessionInFed(); }
		};
		fedCommunicationThread.start();
	}

	private static void startSessionInFed() {
		// Values to be collected from the relevant sources
		String game_id = FEDERAL_GAME_ID;	// Mobile Game Id
		// Cast to TelephonyManager because the returned service object has the general type
		// Object; a null baseContext fails here, inside the thread, before any request.
		String ad_id = ((TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();	// Device Id
		// Integer division drops the milliseconds, e.g. 12345678 ms becomes 12345.
		long start_at = System.currentTimeMillis() / 1000; // Timestamp without milliseconds
		// Long.parseLong sits outside the try, so a null or non-numeric fb_id throws
		// NumberFormatException and ends the thread without sending anything.
		long fb_id = Long.parseLong (JavaScriptInterface.fb_id);	// FB Id of the user
		String gameSecretKey = FACEBOOK_GAME_SECRET_KEY; // Secret key for facebook game.

		if (Constants.PRINT_DEBUG_MSG) {
			System.out.println ("gameId = " + game_id);
			System.out.println ("adId = " + ad_id);
			System.out.println ("fb_id = " + fb_id);
			System.out.println ("start_at = " + start_at);
		}

		// Federal hash = game_id + fb_id + ad_id + start_at + Game Secret Key
		String federalStatsHashVal = game_id + fb_id + ad_id + start_at + gameSecretKey;
		// Fields are concatenated with no separators, in exactly this order, so the server must
		// rebuild the string the same way to check the hash; key order inside the JSON does not
		// matter.
		String hash = generateMD5 (federalStatsHashVal);

		String url = FEDERAL_CURRENT_SERVER_TRACK_START_URL;
		try {
			JSONObject obj = new JSONObject ();
			obj.put ("game_id", game_id);
			obj.put ("ad_id", ad_id);
			obj.put ("fb_id", fb_id);
			obj.put ("start_at", start_at);
			obj.put ("hash", hash);

			String postData = obj.toString ();
			makeConnection (url, postData);
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	}

	/**
	 * The parameters are final so the anonymous thread can capture them.
	 */
	public static void trackPurchaseInFed(final int amount, final String price,
										  final int paymentType, final String transactionId) {
		Thread fedCommunicationThread = new Thread() {
			@Override
			public void run() {
				trackPurchase (amount, price, paymentType, transactionId);
			}
		};
		fedCommunicationThread.start();
	}

	private static void trackPurchase(int amount, String price,
			int paymentType, String transactionId) {

		// Values to be collected from the relevant sources
		String game_id = FEDERAL_GAME_ID;	// Mobile Game Id
		String ad_id = ((TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();	// Device Id
		long fb_id = Long.parseLong (JavaScriptInterface.fb_id);	// FB Id of the user
		int currency_id = MMA_PROPOINTS_CURRENCY_ID;		
		long created_at = System.currentTimeMillis() / 1000; // Timestamp without milliseconds
		String gameSecretKey = FACEBOOK_GAME_SECRET_KEY; // Secret key for facebook game.

		// Federal hash = game_id + fb_id + ad_id + currency_id + payment_type + transaction_id + amount + price + created_at + GameSecretKey.
		String purchaseHashVal = game_id + fb_id + ad_id + currency_id + paymentType + transactionId +
								amount + price + created_at + gameSecretKey;
		// price goes in as the caller's string, so "1.99" and "1.990" give different hashes;
		// amount and paymentType are appended as decimal integers.
		String hash = generateMD5 (purchaseHashVal);

		String url = FEDERAL_CURRENT_SERVER_TRACK_PURCHASE_URL;
		try {
			JSONObject obj = new JSONObject ();
			obj.put ("game_id", game_id);
			obj.put ("ad_id", ad_id);
			obj.put ("fb_id", fb_id);
			obj.put ("currency_id", currency_id);
			obj.put ("payment_type", paymentType);
			obj.put ("transaction_id", transactionId);
			obj.put ("amount", amount);
			obj.put ("price", price);
			obj.put ("created_at", created_at);
			obj.put ("hash", hash);

			String postData = obj.toString ();
			makeConnection (url, postData);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	private static String generateMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] bytes;  
			try {  
			     bytes = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {  
					  // Falls back to the platform default charset, which matters only for
					  // non-ASCII input.
					  bytes = str.getBytes();
			}

			byte[] digest = md.digest(bytes);

			StringBuilder sb = new StringBuilder();
			for(byte b : digest) {
				// Each byte becomes two lowercase hex digits, high nibble first, giving 32
				// characters for the 16-byte digest; byte 0x0A yields "0a", where
				// Integer.toHexString(b) alone would give "a" and would sign-extend negative bytes
				// to "ffffff..".
				sb.append(Integer.toHexString((b & 0xF0) >>> 4));
				sb.append(Integer.toHexString(b & 0x0F));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform is required to provide MD5, so this path is not expected to run.
			throw new RuntimeException(ex);
		}
	}

	private static void makeConnection(final String recipientURL, final String data)
		throws IOException, JSONException {

		if (Constants.PRINT_DEBUG_MSG) {
			System.out.println ("data = "+ data);
			System.out.println ("url = " + recipientURL);
		}

		URL url = new URL(recipientURL);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoInput (true);
		conn.setDoOutput(true);
		conn.setUseCaches (false);
		conn.setRequestMethod("POST");

		conn.addRequestProperty ("Content-Type", "application/json");
		conn.addRequestProperty ("Accept", "application/json");

		conn.connect ();
		// The body is written with the platform default charset; failures here propagate to the
		// catch blocks of the callers, which print the stack trace.
		OutputStream os = conn.getOutputStream ();
		try {
			os.write (data.getBytes ());
			os.flush();
		} finally {
			os.close ();
		}

		// Reading the reply completes the exchange before the connection is released.
		String response = getResponse (conn);
		conn.disconnect ();

		// Printed whether or not PRINT_DEBUG_MSG is set; an empty value means the body could not
		// be read.
		System.out.println ("response = " + response);
	}

	// Reads the whole response body; returns an empty string on failure.
	private static String getResponse (HttpURLConnection conn) {
		InputStream is = null;
		try {
			is = conn.getInputStream ();
			StringBuffer sb = new StringBuffer ();
			int ch;
			while (true) {
				// Bytes are read one at a time and each is cast to a char, so a multi-byte UTF-8
				// character comes out as several separate chars.
				if ((ch = is.read ()) == -1)
					break;
				sb.append ((char)ch);
			}
			return sb.toString ();
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		finally {
			if (is != null) {
				try {
					is.close ();
				}
				catch (Exception e) {}
			}
		}
		return "";
	}
}
