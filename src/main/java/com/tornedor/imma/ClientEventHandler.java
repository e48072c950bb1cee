/*
 * Handles text events raised from the game's web view: an event starting with "changeUser" logs
 * the user out by deleting every WebView cookie and blanking the stored session key, then loads
 * the URL carried after "redirectUrl=" into the main activity's WebView. init must run first,
 * since the logout step needs the saved context for cookies and preferences.
 */
package com.tornedor.imma;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Helper class to get the WebView client callback events and
 * do the appropriate processing.
 */
public class ClientEventHandler {
	private static Context currentContext = null;
	public static MediaPlayer player;
	
	public static void init(Context context) {
		currentContext = context;
	}
      
	public static void handleEvent(String eventName) {
		if (eventName.startsWith("changeUser")) {
			changeUser(eventName);
		}
    }

	private static void changeUser (String eventName) {
		String redirectUrl = eventName.split ("redirectUrl=")[1];
		if (Constants.PRINT_DEBUG_MSG) System.out.println ("redirectUrl = " + redirectUrl);

		CookieSyncManager.createInstance(currentContext);
        CookieManager cookieManager = CookieManager.getInstance ();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        SharedPreferences settings = currentContext.getSharedPreferences (Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit ();
		// commit writes synchronously, so the blank key is stored before the redirect page starts
		// loading.
		editor.putString ("sessionKey", "");
		editor.commit ();

        IMmaActivity.getWebview().loadUrl (redirectUrl);
	}

}
