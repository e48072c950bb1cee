package boku.view;

import android.content.res.Configuration;
import android.view.View;

import com.boku.mobile.api.Result;

/**
 * What a payment view offers its hosting activity, and the two callbacks the hosting
 * activity's subclass implements.
 */
public interface PaymentViewContract {
    /**
     * @return the view to show as the activity's content
     */
    View getView();

    /**
     * Show the payment status on the payment panel.
     */
    void setPaymentStatus2(PaymentStatus status);

    /**
     * Show the payment progress on the payment panel.
     */
    void setPaymentProgress2(PaymentProgress progress);

    /**
     * Set the purchase description shown on the payment panel.
     */
    void setPurchaseDescription(String clientName, String productName, String productDesc, String priceInfo);

    /**
     * Re-lay out the panels for a new configuration.
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * @return false if the view handled the key itself, true if the activity should
     *         (for the back key: leave the payment)
     */
    boolean handleBackKey(int keyCode);

    /**
     * Replace the panels with an error screen showing the message.
     */
    void showErrorMessage(String errorString);

    /**
     * Replace the panels with an error screen showing the result's message.
     */
    void showError(Result result);

    /**
     * Show the tag line on the payment panel.
     */
    void setTagLine(String tagLine);

    /**
     * Called when the user presses Continue on the payment panel.
     */
    void onContinue();

    /**
     * Called when the view has finished, after the error screen's button was pressed.
     */
    void onFinish();
}
