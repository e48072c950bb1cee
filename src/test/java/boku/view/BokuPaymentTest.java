/*
 * Drives the payment activity under Robolectric through the ViewAnimator that fills its content.
 * At first only the loading screen exists; once the loader's results are handled there are three
 * children (loading, payment page and support page), with child 1 shown. Tests call the page's
 * "BokuPanel" script object, press back or rotate, then check the loaded URLs, the shown child,
 * layout sizes and the activity's result.
 */
package boku.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.boku.mobile.android.PaymentActivity;
import com.boku.mobile.api.Result;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = BokuPaymentTest.RecordingWebView.class)
public class BokuPaymentTest {
    /**
     * Base for the asset pages: the payment markup is loaded with it as base URL, and each support
     * page is loaded as this base plus its lower-cased name and ".html".
     */
    private static final String PAGES = "file:///android_asset/boku/";

    /** Keeps every URL loaded, as ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the base shadow still keeps the last URL for
            // getLastLoadedUrl.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private ActivityController<PaymentActivity> controller;
    private PaymentActivity activity;
    private ViewAnimator animator;

    @Before
    public void startPayment() {
        // The loader's background work runs at once; its results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These four extras come back, in this order, as the arguments of the page's
        // setPurchaseDescriptionText call, and the price reappears in the tag line after Continue.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra(PaymentActivity.EXTRA_CLIENT, "Tornedor")
                .putExtra(PaymentActivity.EXTRA_PRODUCT, "MMA Pro Fighter")
                .putExtra(PaymentActivity.EXTRA_DESCRIPTION, "100 Pro Points")
                .putExtra(PaymentActivity.EXTRA_PRICE, "0.99 USD");
        controller = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        activity = controller.get();
        animator = (ViewAnimator) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void panelLoadsAndContinueEndsNotCharged() throws Exception {
        assertEquals("still loading", 1, animator.getChildCount());
        showPanel();
        WebView payment = webView(1);
        // The markup is loaded as data with PAGES as base, so its relative resources resolve
        // against the assets. The description is then sent and Continue enabled, as the first two
        // recorded URLs.
        assertTrue(shadowOf(payment).getLastLoadDataWithBaseURL().data.contains("setContinueButtonEnabled"));
        assertEquals(PAGES, shadowOf(payment).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(Arrays.asList(
                "javascript: setPurchaseDescriptionText(\"Tornedor\",\"MMA Pro Fighter\",\"100 Pro Points\",\"0.99 USD\");",
                "javascript: setContinueButtonEnabled(true);"), urls(payment));

        call("onContinue");
        // Indices 2 to 4 are the status, progress and tag line calls that follow the two setup
        // calls checked above.
        assertEquals(Arrays.asList("javascript: setPaymentStatus(\"Processing\");",
                "javascript: setPaymentProgress(\"Contacting Boku\");",
                "javascript: setPurchaseTagLineText(\"Price: 0.99 USD\");"), urls(payment).subList(2, 5));
        // In this run Continue ends as NotCharged, leaving only an error screen with the result's
        // message and an OK button.
        assertEquals("error screen only", 1, animator.getChildCount());
        assertEquals(Result.NotCharged.getMessage(), find(animator, TextView.class).getText().toString());
        Button ok = find(animator, Button.class);
        assertEquals("OK", ok.getText().toString());
        assertTrue("error screen shows", ok.isShown());
        // The activity stays open until OK is pressed, and the looper is idled after the click so
        // anything it posted has run before the result is checked.
        assertFalse(activity.isFinishing());
        ok.performClick();
        shadowOf(getMainLooper()).idle();
        assertFinished(Result.NotCharged);
        assertTrue(Result.isError(shadowOf(activity).getResultCode()));
    }

    @Test
    public void supportPagesReturnToPanelAndBackOnPanelCancels() throws Exception {
        showPanel();
        for (String page : new String[] {"Privacy", "Terms", "Contact"}) {
            call("show" + page);
            assertEquals(page, 2, animator.getDisplayedChild());
            assertEquals(PAGES + page.toLowerCase() + ".html", shadowOf(webView(2)).getLastLoadedUrl());
            back();
            assertFalse(page, activity.isFinishing());
            assertEquals(page, 1, animator.getDisplayedChild());
        }
        // The support screen's own Back button, found inside child 2, must return to the payment
        // panel just as the key does.
        call("showTerms");
        find(animator.getChildAt(2), Button.class).performClick(); // the footer's Back
        shadowOf(getMainLooper()).idle();
        assertEquals(1, animator.getDisplayedChild());

        back();
        assertFinished(Result.Cancelled);
    }

    @Test
    public void rotationRelaysOutBothPanels() {
        rotate(Configuration.ORIENTATION_LANDSCAPE); // while loading: applied once the panel shows
        showPanel();
        // Density 1: header 40, footer 27 pixels.
        assertSize(animator.getChildAt(1), 800, 480);
        // Landscape at density 1 is 800 by 480: the payment page gets 480 - 40 = 440 and the
        // support page 440 - 27 = 413.
        assertSize(webView(1), 800, 440);
        assertSize(webView(2), 800, 413);
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertSize(animator.getChildAt(2), 480, 800);
        // Portrait gives 800 - 40 = 760 for the payment page and 760 - 27 = 733 for the support
        // page.
        assertSize(webView(1), 480, 760);
        assertSize(webView(2), 480, 733);
    }

    @Test
    public void errorScreenStaysAndMessagesAfterFinishAreDropped() throws Exception {
        showPanel();
        WebView payment = webView(1);
        WebView support = webView(2);
        Object bokuPanel = shadowOf(payment).getJavascriptInterface("BokuPanel");
        call("onContinue");
        View error = animator.getChildAt(0);

        // With only the error screen left, a rotation must keep one child and leave the payment
        // view at its portrait size of 480 by 760.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(1, animator.getChildCount());
        assertSize(payment, 480, 760);

        find(error, Button.class).performClick();
        // These late calls, made after OK has been pressed, are handled on idle but must change
        // nothing: no support URL, and the same error view stays.
        invoke(bokuPanel, "showPrivacy");
        invoke(bokuPanel, "onContinue");
        shadowOf(getMainLooper()).idle();
        assertFinished(Result.NotCharged);
        assertNull("privacy dropped", shadowOf(support).getLastLoadedUrl());
        assertSame("continue dropped", error, animator.getChildAt(0));
    }

    @Test
    public void secondDescriptionOnlyUpdatesTheShownPanel() throws Exception {
        showPanel();
        view().setPurchaseDescription("Tornedor", "MMA Pro Fighter", "200 Pro Points", "1.99 USD");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, animator.getChildCount());
        assertTrue(urls(webView(1)).contains(
                "javascript: setPurchaseDescriptionText(\"Tornedor\",\"MMA Pro Fighter\",\"200 Pro Points\",\"1.99 USD\");"));
    }

    @Test
    public void errorWhileLoadingStaysShown() throws Exception {
        // An error raised while loading replaces the loading screen and must still be the only
        // child after the loader's second has passed.
        view().showErrorMessage("Failed");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("error screen only", 1, animator.getChildCount());
        assertEquals("Failed", find(animator, TextView.class).getText().toString());
    }

    @Test
    public void backWhileLoadingCancels() {
        back();
        assertFinished(Result.Cancelled);
    }

    /**
     * Advances the main looper's clock by one second so the loader's posted results are handled,
     * then requires the three screens with the payment panel displayed.
     */
    private void showPanel() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("loading, payment and support", 3, animator.getChildCount());
        assertEquals(1, animator.getDisplayedChild());
    }

    private PaymentView view() throws Exception {
        java.lang.reflect.Field view = PaymentActivity.class.getDeclaredField("view");
        view.setAccessible(true);
        return (PaymentView) view.get(activity);
    }

    private WebView webView(int panel) {
        return find(animator.getChildAt(panel), WebView.class);
    }

    private static List<String> urls(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    /** Calls a method of the page's "BokuPanel" object, as the page's script does. */
    private void call(String method) throws Exception {
        invoke(shadowOf(webView(1)).getJavascriptInterface("BokuPanel"), method);
        shadowOf(getMainLooper()).idle();
    }

    private static void invoke(Object bokuPanel, String method) throws Exception {
        bokuPanel.getClass().getMethod(method).invoke(bokuPanel);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Copies the current configuration and changes only the orientation. The assertion requires
     * the activity to handle the change itself, so the views the test holds stay the live ones.
     */
    private void rotate(int orientation) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
        assertSame("not recreated", activity, controller.get());
    }

    private void assertFinished(Result result) {
        assertTrue(activity.isFinishing());
        assertEquals(result.getCode(), shadowOf(activity).getResultCode());
        assertEquals(result.getMessage(), shadowOf(activity).getResultIntent().getStringExtra(PaymentActivity.EXTRA_MESSAGE));
    }

    private static void assertSize(View view, int width, int height) {
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    /** The first view of a type, depth first (the view itself included), or null. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop condition stops at once for a view that is not a group, so such a view yields
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
