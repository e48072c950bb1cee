/*
 * Loads the payment page's HTML from the app's assets on a background thread. Back on the UI
 * thread, it builds two panels sized to the screen and orientation: a payment panel whose WebView
 * shows that page, and a support panel with an empty WebView and a Back button. All results and
 * user actions travel as messages to one Handler: 0 when the read ends, 10 to 13 for the built
 * views, 14 for Back, and 1, 3, 4 and 5 from the page's BokuPanel object.
 */
package boku.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Reads the payment page from the app's assets and builds the payment and support panels,
 * handing them to the view's handler as messages 0, 10, 11, 12 and 13.
 */
public class ContentLoader extends AsyncTask<String, String, String> {
    private static final String BASE_URL = "file:///android_asset/boku/";

    /**
     * The context is held weakly; once it is gone, the read is skipped and no panels are built.
     */
    private final WeakReference<Context> contextRef;
    private final Handler handler;
    private final Orientation orientation;
    private final LayoutMetrics layoutMetrics;

    public ContentLoader(WeakReference<Context> contextRef, Handler handler, Orientation orientation, LayoutMetrics layoutMetrics) {
        this.contextRef = contextRef;
        this.handler = handler;
        this.orientation = orientation;
        this.layoutMetrics = layoutMetrics;
    }

    /**
     * Reads the payment page, then sends message 0.
     */
    @Override
    protected String doInBackground(String... params) {
        String page = "";
        Context context = contextRef.get();
        if (context != null) {
            try {
                InputStream in = context.getAssets().open("boku/payment.html");
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    // The whole file is collected as bytes and decoded once, so a UTF-8 character
                    // split across two 4096-byte reads still decodes correctly.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    page = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Logger.log("Boku View", "Payment page not read: " + e);
            }
        }
        // Message 0 is sent whether or not the read worked; on failure the page stays empty and
        // the payment panel loads an empty document.
        handler.obtainMessage(0).sendToTarget();
        return page;
    }

    /**
     * Builds both panels on the UI thread and sends them as messages 10 to 13.
     */
    @Override
    protected void onPostExecute(String page) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        boolean portrait = orientation == Orientation.PORTRAIT;
        // In portrait the width is the short side. For example, with sides 480 and 800, header 60
        // and footer 40, the payment WebView is 480x740, the support WebView 480x700 and Back
        // 480x40; in landscape the payment WebView is 800x420.
        int width = portrait ? layoutMetrics.getShortSide() : layoutMetrics.getLongSide();
        int height = portrait ? layoutMetrics.getLongSide() : layoutMetrics.getShortSide();
        int header = layoutMetrics.getHeaderHeight();
        int footer = layoutMetrics.getFooterHeight();

        WebView paymentWebView = new WebView(context);
        paymentWebView.getSettings().setJavaScriptEnabled(true);
        paymentWebView.addJavascriptInterface(new PanelBridge(handler), "BokuPanel");
        // Using the asset folder as the base URL lets relative links in the page resolve to files
        // beside it.
        paymentWebView.loadDataWithBaseURL(BASE_URL, page, "text/html", "utf-8", null);

        LinearLayout paymentPanel = new LinearLayout(context);
        paymentPanel.setOrientation(LinearLayout.VERTICAL);
        paymentPanel.addView(createHeader(context), new LinearLayout.LayoutParams(width, header));
        paymentPanel.addView(paymentWebView, new LinearLayout.LayoutParams(width, height - header));
        paymentPanel.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        WebView supportWebView = new WebView(context);

        Button back = new Button(context);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.obtainMessage(14).sendToTarget();
            }
        });

        LinearLayout supportPanel = new LinearLayout(context);
        supportPanel.setOrientation(LinearLayout.VERTICAL);
        supportPanel.addView(createHeader(context), new LinearLayout.LayoutParams(width, header));
        supportPanel.addView(supportWebView, new LinearLayout.LayoutParams(width, height - header - footer));
        supportPanel.addView(back, new LinearLayout.LayoutParams(width, footer));
        supportPanel.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // These are sent in this order from one thread, so the handler receives both panels before
        // their web views.
        handler.obtainMessage(10, paymentPanel).sendToTarget();
        handler.obtainMessage(11, supportPanel).sendToTarget();
        handler.obtainMessage(12, paymentWebView).sendToTarget();
        handler.obtainMessage(13, supportWebView).sendToTarget();
    }

    private static View createHeader(Context context) {
        TextView header = new TextView(context);
        header.setText("Boku");
        header.setGravity(Gravity.CENTER);
        return header;
    }

    /**
     * The payment page's "BokuPanel" object: sends Continue and the support pages to the
     * view's handler.
     */
    public static final class PanelBridge {
        private final Handler handler;

        PanelBridge(Handler handler) {
            this.handler = handler;
        }

        /**
         * The page calls bridge methods on a thread other than the UI thread, and each method only
         * sends a message, so the handler's thread does the work; the support methods send their
         * page's asset URL as the message object.
         */
        @JavascriptInterface
        public void onContinue() {
            handler.obtainMessage(1).sendToTarget();
        }

        @JavascriptInterface
        public void showPrivacy() {
            handler.obtainMessage(3, BASE_URL + "privacy.html").sendToTarget();
        }

        @JavascriptInterface
        public void showTerms() {
            handler.obtainMessage(4, BASE_URL + "terms.html").sendToTarget();
        }

        @JavascriptInterface
        public void showContact() {
            handler.obtainMessage(5, BASE_URL + "contact.html").sendToTarget();
        }
    }
}
