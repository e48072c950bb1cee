/*
 * Builds a fading ViewAnimator that shows a loading view while a background ContentLoader prepares
 * the payment and support panels, then swaps in the panels once enough parts have arrived. Screen
 * changes go through a ViewHandler on the context's main looper. Loaded parts, the purchase
 * description and several contract calls post numbered messages. The handler counts parts, applies
 * the stored description script, shows the panel and switches between the payment, support and
 * error screens. The state field records the current screen and gates orientation, back-key and
 * panel-showing logic, while caller values reach the web page only as sanitized string arguments
 * inside javascript: URLs.
 */
package boku.view;

import android.content.Context;
import android.content.res.Configuration;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.boku.mobile.api.Result;

import device.DeviceInfo;
import logging.Logger;
import loading.LoadingView;

import java.lang.ref.WeakReference;

public abstract class PaymentView implements PaymentViewContract {
	/**
	 * Used by every method that splices caller text into a javascript: URL, so each value goes
	 * through sanitize before it sits between the quotes of a script call.
	 */
	private static final UrlQuerySanitizer.IllegalCharacterValueSanitizer valueSanitizer = new UrlQuerySanitizer.IllegalCharacterValueSanitizer(1013);
	/**
	 * Held weakly so the view does not keep the context alive; both the constructor and the error
	 * screen dereference it.
	 */
	private WeakReference<Context> contextRef;
    // Current screen: 1 payment panel, 2 privacy, 3 terms, 4 contact, 5 error, 6 still loading
    private int state = 6;
    private Orientation orientation;
    private ViewAnimator animator;
    private LayoutMetrics layoutMetrics;
    private DisplayMetrics displayMetrics;

    private LinearLayout paymentPanel;
    private LinearLayout supportPanel;
    private WebView paymentWebView;
    private WebView supportWebView;

    /**
     * Bound to the main looper, so every panel change done in ViewHandler runs on that looper's
     * thread, whichever thread posted the message.
     */
    private Handler handler;
    /**
     * Cancelled with interruption when message 2 is handled.
     */
    private AsyncTask<String, String, String> loader;

    /**
     * Complete javascript: URL built by setPurchaseDescription; it stays null until that method
     * runs and is loaded into the payment web view by message 8.
     */
    private String purchaseDescription;

    /**
     * Raised by handled messages of codes 0, 7, 10, 11, 12 and 13; every increment past the fifth
     * posts message 8 again.
     */
    private int loadedCount;

    /**
     * Initialise the View
     */
    public PaymentView(WeakReference<Context> activityRef, DisplayMetrics displayMetrics) {
        this.contextRef = activityRef;
        this.displayMetrics = displayMetrics;
        loadedCount = 0;

        // The weak reference must still hold a context here, since every view below is built with
        // it.
        Context context = contextRef.get();

        animator = new ViewAnimator(context);
        animator.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        animator.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

        // The handler keeps only a weak reference to this view, so pending messages do not hold it
        // in memory.
        handler = new ViewHandler(context.getMainLooper(), new WeakReference<PaymentView>(this));

        // The loading view is child 0 and stays the only child until message 9 adds the panels at
        // indexes 1 and 2.
        View loadingView = new LoadingView(context).getView();
        animator.addView(loadingView);

        DeviceInfo device = new DeviceInfo(Integer.valueOf(Build.VERSION.SDK));
        // The smaller pixel dimension is passed before the larger one, so the values do not depend
        // on the current rotation: a 1920 by 1080 and a 1080 by 1920 display both pass 1080 then
        // 1920.
        layoutMetrics = LayoutMetrics.create(device.getDisplayHelper().resolve(displayMetrics),
                displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels,
                displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.heightPixels: displayMetrics.widthPixels);

        // A square display counts as portrait because equal sides pass the <= test.
        orientation = displayMetrics.widthPixels <= displayMetrics.heightPixels ? Orientation.PORTRAIT : Orientation.LANDSCAPE;

        // The loader is handed the handler and the starting orientation, then started with a
        // single empty string argument.
        loader = new ContentLoader(contextRef, handler, orientation, layoutMetrics);
        loader.execute("");
    }
    
    @Override
    public final View getView() {
        return animator;
    }

    /**
     * Update the view with the provided payment status
     *
     * @param status the payment status displayed to the user
     */
    @Override
    public final void setPaymentStatus2(PaymentStatus status) {
        Logger.log("Boku View", "Changing Payment status to " + status.getValue());
        // paymentWebView is only assigned when message 12 is handled, so this and the other direct
        // script calls need that part to have arrived first; the call runs directly on the
        // caller's thread rather than through the handler.
        paymentWebView.loadUrl("javascript: setPaymentStatus(\"" + valueSanitizer.sanitize(status.getValue()) + "\");");
    }

    /**
     * Update the view with the provided payment progress
     *
     * @param aProgess the payment progress displayed to the user
     */
    @Override
    public final void setPaymentProgress2(PaymentProgress aProgess) {
        Logger.log("Boku View", "Changing Payment progress to " + aProgess.getValue());
        // The progress value is sanitized and passed as the single string argument of
        // setPaymentProgress, the same way the status setter works.
        paymentWebView.loadUrl("javascript: setPaymentProgress(\"" + valueSanitizer.sanitize(aProgess.getValue()) + "\");");
    }

    /**
     * Set the text displayed in the 'Purchase Description'. The script is applied
     * once the payment panel has finished loading.
     *
     * @param aClientName  the client name
     * @param aProductName the product name
     * @param aProductDesc the product description
     * @param aPriceInfo   the price information
     */
    @Override
    public final void setPurchaseDescription(String aClientName, String aProductName, String aProductDesc, String aPriceInfo) {
        StringBuilder descBuilder = new StringBuilder();
        // For values the sanitizer leaves unchanged, the arguments Shop, Game, Pack and 1.00 give
        // javascript: setPurchaseDescriptionText("Shop","Game","Pack","1.00");
        descBuilder.append("javascript: setPurchaseDescriptionText(")
            .append("\"")
            .append(valueSanitizer.sanitize(aClientName)).append("\",\"")
            .append(valueSanitizer.sanitize(aProductName)).append("\",\"")
            .append(valueSanitizer.sanitize(aProductDesc)).append("\",\"")            
            .append(valueSanitizer.sanitize(aPriceInfo)).append("\");");

        this.purchaseDescription = descBuilder.toString();
        Logger.log("Boku View", purchaseDescription);

        // Message 7 counts as one of the loaded parts, so message 8 applies the stored script only
        // once this call and the other parts have been counted. Calling this again later raises
        // the count and posts 8 again, which reloads the newest description.
        handler.obtainMessage(7).sendToTarget();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Only ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT change anything; any other value
        // leaves both the orientation field and the layouts as they are.
        applyOrientation(newConfig.orientation);
    }

    /**
     * Change View orientation by reapplying the layouts of the subviews
     *
     * @param newOrientation the configuration orientation that the view is changing to
     */
    protected final void applyOrientation(int newOrientation) {

        Logger.log("Boku View", "Configuration Change");

        // On the error screen the panels have been removed from the animator, so no layout is
        // touched and the orientation field is not updated either.
        if(state != 5) {
            LinearLayout.LayoutParams linearLayoutParams;
            FrameLayout.LayoutParams frameLayoutParams;

            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = Orientation.LANDSCAPE;

                // While still loading, the panels are not in the animator yet, so only the
                // orientation is recorded; message 9 applies it when it adds them.
                if (state != 6) {
                    // In landscape the web views span the long side; the payment view loses the
                    // header height and the support view also loses the footer height. With a 1080
                    // by 1920 screen, header 100 and footer 80, they become 1920 by 980 and 1920
                    // by 900, and both panels become 1920 by 1080.
                    linearLayoutParams = new LinearLayout.LayoutParams(layoutMetrics.getLongSide(), layoutMetrics.getShortSide() - layoutMetrics.getHeaderHeight());
                    paymentPanel.updateViewLayout(paymentWebView, linearLayoutParams);

                    linearLayoutParams = new LinearLayout.LayoutParams(layoutMetrics.getLongSide(), layoutMetrics.getShortSide() - layoutMetrics.getHeaderHeight() - layoutMetrics.getFooterHeight());
                    supportPanel.updateViewLayout(supportWebView, linearLayoutParams);

                    frameLayoutParams = new FrameLayout.LayoutParams(layoutMetrics.getLongSide(), layoutMetrics.getShortSide());
                    animator.updateViewLayout(paymentPanel, frameLayoutParams);
                    animator.updateViewLayout(supportPanel, frameLayoutParams);
                }
            } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = Orientation.PORTRAIT;

                if (state != 6) {
                    // Portrait swaps the sides: the same numbers give web views of 1080 by 1820
                    // and 1080 by 1740 inside panels of 1080 by 1920.
                    linearLayoutParams = new LinearLayout.LayoutParams(layoutMetrics.getShortSide(), layoutMetrics.getLongSide() - layoutMetrics.getHeaderHeight());
                    paymentPanel.updateViewLayout(paymentWebView, linearLayoutParams);

                    linearLayoutParams = new LinearLayout.LayoutParams(layoutMetrics.getShortSide(), layoutMetrics.getLongSide() - layoutMetrics.getHeaderHeight() - layoutMetrics.getFooterHeight());
                    supportPanel.updateViewLayout(supportWebView, linearLayoutParams);

                    frameLayoutParams = new FrameLayout.LayoutParams(layoutMetrics.getShortSide(), layoutMetrics.getLongSide());
                    animator.updateViewLayout(paymentPanel, frameLayoutParams);
                    animator.updateViewLayout(supportPanel, frameLayoutParams);
                }
            }
        }
    }

    @Override
    public final boolean handleBackKey(int keyCode) {
    	// Returns true for any other key and on the payment panel, error and loading screens. It
    	// returns false only when the back key is pressed on a privacy, terms or contact page.
    	boolean ret = true;

    	// From a support page the back key returns to the payment panel
    	if (KeyEvent.KEYCODE_BACK == keyCode && 
    		1 != state && 
    		5 != state &&
    		6 != state) {

    		ret = false;

    		// The switch back happens later on the main thread through message 14, not before this
    		// method returns.
    		handler.obtainMessage(14).sendToTarget();
    	}

    	return ret;
    }

    /**
     * Show Error Message
     *
     * @param errorString The string which will be displayed as the error message
     */
    @Override
    public final void showErrorMessage(String errorString) {
        Logger.log("Boku View", "Display error message dialog: " + errorString);
        // Posted at the front of the queue so the error screen is handled before any messages
        // already waiting, such as pending part or panel messages.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(6, errorString));
    }
    
    @Override
    public final void showError(Result aResult) {
    	// Only the result's message text is shown.
    	showErrorMessage(aResult.getMessage());
    }

    /**
     * Sets the selected payment tagline
     * @param newTagLine String selected tag line 
     */
    @Override
    public final void setTagLine(String newTagLine) {
        Logger.log("Boku View", "Setting Tag Text: " + newTagLine);
        // The tag line is sanitized and passed as the single string argument of the script call,
        // the same way as the status and progress setters; paymentWebView must already be set.
        paymentWebView.loadUrl("javascript: setPurchaseTagLineText(\"" + valueSanitizer.sanitize(newTagLine) + "\");");
    }

    /**
     * Runs the view changes on the main thread
     */
    static final class ViewHandler extends Handler {
        /**
         * A null reference and a collected view are both only logged, so messages arriving after
         * the view is gone do nothing else.
         */
        private WeakReference<PaymentView> viewRef;

        public ViewHandler(Looper looper, WeakReference<PaymentView> viewHandlerReference) {
            super(looper);
            viewRef = viewHandlerReference;
        }

        @Override
        public final void handleMessage(Message message) {
            if (this.viewRef == null) {
                Logger.log("Boku View", "View Handler Reference Null");
            } else {
                PaymentView paymentView = this.viewRef.get();
                if (paymentView == null) {
                    Logger.log("Boku View", "View Handler Null");
                } else {
                    // Each loaded part raises the count; after the sixth the panel is configured
                    switch (message.what) {
                        case 0:
                            Logger.log("Boku View", "Finished Asset Download");
                            paymentView.loadedCount++;
                            // The test is greater than five, so the sixth counted message posts 8.
                            // For example, after codes 10, 11, 12, 13 and 0 the count is 5, and a
                            // following message 7 makes it 6.
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 1:
                            Logger.log("Boku View", "User Pressed Continue");
                            paymentView.onContinue();
                            break;
                        case 2:
                            Logger.log("Boku View", "ViewChange - Finish");
                            // Cancels the loader with interruption, then removes pending messages
                            // of every code this handler uses, 0 through 14, so nothing queued,
                            // including a delayed message 9, runs against the view after onFinish.
                            paymentView.loader.cancel(true);
                            removeMessages(2);
                            removeMessages(10);
                            removeMessages(11);
                            removeMessages(12);
                            removeMessages(13);
                            removeMessages(0);
                            removeMessages(7);
                            removeMessages(8);
                            removeMessages(9);
                            removeMessages(1);
                            removeMessages(14);
                            removeMessages(3);
                            removeMessages(4);
                            removeMessages(5);
                            removeMessages(6);
                            paymentView.animator.setBackgroundDrawable(null);
                            paymentView.onFinish();
                            break;
                        case 3: {
                            Logger.log("Boku View", "ViewChange - Privacy");
                            // Index 2 is where message 9 placed the support panel. Codes 3, 4 and
                            // 5 differ only in the state they record; each loads the URL carried
                            // in message.obj into the shared support web view.
                            paymentView.animator.setDisplayedChild(2);
                            String url = (String) message.obj;
                            paymentView.supportWebView.loadUrl(url);
                            paymentView.state = 2;
                            break;
                        }
                        case 4: {
                            Logger.log("Boku View", "ViewChange - Terms");
                            paymentView.animator.setDisplayedChild(2);
                            String url = (String) message.obj;
                            paymentView.supportWebView.loadUrl(url);
                            paymentView.state = 3;
                            break;
                        }
                        case 5: {
                            Logger.log("Boku View", "ViewChange - Contact");
                            paymentView.animator.setDisplayedChild(2);
                            String url = (String) message.obj;
                            paymentView.supportWebView.loadUrl(url);
                            paymentView.state = 4;
                            break;
                        }
                        case 6: {
                            Logger.log("Boku View", "ViewChange - Error");
                            String errorMessage = (String) message.obj;
                            // State 5 makes a later message 9, orientation changes and the back
                            // key leave this screen alone.
                            paymentView.state = 5;
                            Context context = paymentView.contextRef.get();
                            final ViewHandler viewHandler = this;
                            // The dialog's OK button posts message 2, so dismissing the error
                            // finishes the view through the same cleanup path.
                            ErrorDialog dialog = new ErrorDialog(context, errorMessage, "OK") {
                                @Override
                                public final void onButtonClick() {
                                    viewHandler.obtainMessage(2).sendToTarget();
                                }
                            };
                            // All children, including the loading view and any panels, are
                            // removed, which leaves the dialog as the only child at index 0.
                            paymentView.animator.removeAllViews();
                            paymentView.animator.addView(dialog.getView());
                            paymentView.animator.setDisplayedChild(0);
                            break;
                        }
                        case 7:
                            Logger.log("Boku View", "Setting Panel Text");
                            paymentView.loadedCount++;
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 8:
                            Logger.log("Boku View", "Panel Final Config");
                            // purchaseDescription is the script stored by setPurchaseDescription,
                            // and the continue button is enabled right after it is applied.
                            paymentView.paymentWebView.loadUrl(paymentView.purchaseDescription);
                            paymentView.paymentWebView.loadUrl("javascript: setContinueButtonEnabled(true);");
                            // Message 9 runs 1000 ms later; if message 2 is handled first, it
                            // removes this pending message and the panel is never shown.
                            sendMessageDelayed(obtainMessage(9), 1000L);
                            break;
                        case 9:
                            Logger.log("Boku View", "Payment Panel Showing");
                            // Only the first one while loading adds the panels: a later one, after
                            // another description or an error shown meanwhile, leaves the screen.
                            if (paymentView.state != 6) {
                                break;
                            }
                            // state is set to 1 before applyOrientation because that method skips
                            // the layout updates while the state is still 6.
                            paymentView.state = 1;
                            // These indexes fix the layout the other cases rely on: 0 is the
                            // loading view, 1 the payment panel and 2 the support panel.
                            paymentView.animator.addView(paymentView.paymentPanel, 1);
                            paymentView.animator.addView(paymentView.supportPanel, 2);
                            if (paymentView.orientation == Orientation.PORTRAIT) {
                                paymentView.applyOrientation(Configuration.ORIENTATION_PORTRAIT);
                            } else {
                                paymentView.applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
                            }
                            paymentView.animator.setDisplayedChild(1);
                            break;
                        case 10:
                            Logger.log("Boku View", "Adding Payment Panel");
                            // Codes 10 to 13 each store one loaded part taken from message.obj and
                            // count it the same way as codes 0 and 7.
                            paymentView.paymentPanel = (LinearLayout) message.obj;
                            paymentView.loadedCount++;
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 11:
                            Logger.log("Boku View", "Adding Support Panel");
                            paymentView.supportPanel = (LinearLayout) message.obj;
                            paymentView.loadedCount++;
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 12:
                            Logger.log("Boku View", "Adding Payment Panel View");
                            paymentView.paymentWebView = (WebView) message.obj;
                            paymentView.loadedCount++;
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 13:
                            Logger.log("Boku View", "Adding Support Panel View");
                            paymentView.supportWebView = (WebView) message.obj;
                            paymentView.loadedCount++;
                            if (paymentView.loadedCount > 5) {
                                obtainMessage(8).sendToTarget();
                            }
                            break;
                        case 14:
                            Logger.log("Boku View", "ViewChange - Payment Panel");
                            paymentView.state = 1;
                            paymentView.animator.setDisplayedChild(1);
                            // A tiny blank document replaces the support page, so the previous
                            // page is not visible when another support screen is opened.
                            paymentView.supportWebView.loadData("<html><body><div></div></body><html>", "text/html", "utf-8");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
