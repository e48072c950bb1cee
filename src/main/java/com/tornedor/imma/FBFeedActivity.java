/*
 * Shows a feed page, whose address arrives in the "feed-url" intent extra, in a WebView sized to
 * the whole display and built in code rather than from a layout. When the page navigates to
 * "fbconnect:success", the activity clears isFBFeedLaunched and finishes. The static activity and
 * url fields expose the running instance and its address to other classes. Every key press is
 * swallowed, so Back cannot close the screen.
 */
package com.tornedor.imma;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class FBFeedActivity extends Activity {
	public static String url = null;
	public static Activity activity = null;

	private static Window window;

	WebView feedFormView;

	private static String fbFeedSuccessURL = "fbconnect:success";
	protected static boolean isFBFeedLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setWebView();
	}

	private void setWebView() {
		url = getIntent().getStringExtra("feed-url");
		if (Constants.PRINT_DEBUG_MSG) {
			System.out.println("FBFeedActivity.setWebView");
			System.out.println("URLUtil.isValidUrl(url) = " + URLUtil.isValidUrl(url));
		}

		feedFormView = new WebView(this);
		feedFormView.setHorizontalScrollBarEnabled(false);
		feedFormView.setVerticalScrollBarEnabled(false);
		feedFormView.getSettings().setJavaScriptEnabled(true);
		feedFormView.setFocusable(true);
		feedFormView.requestFocus();

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The display's pixel height and width replace the WRAP_CONTENT values, making the view
		// fill the screen.
		layParams.height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		layParams.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		addContentView(feedFormView, layParams);
		feedFormView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only an exact match counts; the same address with anything appended does not
				// close the screen.
				if (url.equals(fbFeedSuccessURL)) {
					isFBFeedLaunched = false;
					finish();
				}

				// Returning false lets the WebView load each URL itself, the success URL included,
				// while finish takes effect.
				return false;
			}
		});

		feedFormView.loadUrl(url);
	}

    @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
           // Consuming every key, Back included, leaves the success URL as the way this screen
           // closes itself.
           return true;
    }
}
