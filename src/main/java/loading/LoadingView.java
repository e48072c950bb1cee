/*
 * Builds, once per instance, a vertical layout that centres a progress bar above a loading text.
 * getView() returns that same view on every call.
 */
package loading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The screen shown while the payment panel loads.
 */
public final class LoadingView {
    private final LinearLayout view;

    public LoadingView(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        // Added first, so the spinner sits above the text.
        view.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("Loading\u2026");
        view.addView(text);
    }

    public View getView() {
        return view;
    }
}
