package com.tornedor.imma;

/**
 * Contains the Constants like Url, Paypal information, ad settings etc.
 */
public class Constants {
    
    // Enables debug output
    public static boolean PRINT_DEBUG_MSG = true;

    ////////// START :APP/VERSION/PAYPAL SPECIFIC CHANGES //////////
  
	// Server-url of the game
	public static final String IMMA_URL = "http://game.example/";  

	public static final boolean PAYPAL_LIVE = true;

	public static final String PAYPAL_SANDBOX_RECIPIENT_ACCOUNT_ID = "seller@sandbox.example";
	public static final String PAYPAL_LIVE_RECIPIENT_ACCOUNT_ID = "payments@vendor.example";

	// The app id for the paypal sandbox and production apps.
	public static final String PAYPAL_SANDBOX_APP_ID = "YOUR_PAYPAL_SANDBOX_APP_ID";
	public static final String PAYPAL_LIVE_APP_ID = "YOUR_PAYPAL_LIVE_APP_ID";

	// Paypal merchant name.
    public static String PAYPAL_MERCHANT_NAME = "Example Games Inc.";

	// APP_NAME = Game name
	public static final String APP_NAME = "App Name";
  
	// Company name
	public static final  String COMPANY_NAME = "Company Name";
  
	// App version
	public static String APP_VERSION = "1.0.12";

	// Admob channel id
	public static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";

	// Admob - To request the particular set of ads for a particular game
	public static final String KEYWORDS = "hotels+san+francisco";

	// Admob client id
	public static final String CLIENT_ID = "ca-mb-app-pub-nnnnnnnnnnnnnnnn";

	////////// END :APP/VERSION/PAYPAL SPECIFIC CHANGES //////////


	public static final String PREFS_NAME = "MyPrefsFile";
}
